/*
 * An int setting read once from the option store and cached; the store is written only when the
 * value changes, and the default is kept by removing the key.
 */
package org.geometerplus.zlibrary.core.options;

public final class IntegerOption extends Option {
	private final int defaultValue;
	private boolean loaded;
	private int value;

	public IntegerOption(String group, String name, int defaultValue) {
		super(group, name);
		this.defaultValue = defaultValue;
	}

	public int getValue() {
		if (!loaded) {
			value = defaultValue;
			try {
				// Stored text that is not an integer keeps the default, and loaded is still set,
				// so it is not parsed again.
				value = Integer.parseInt(getConfigValue(String.valueOf(defaultValue)));
			} catch (NumberFormatException e) {
			}
			loaded = true;
		}
		return value;
	}

	public void setValue(int value) {
		if (value == getValue()) {
			return;
		}
		this.value = value;
		if (value == defaultValue) {
			unsetConfigValue();
		} else {
			setConfigValue(String.valueOf(value));
		}
	}
}
