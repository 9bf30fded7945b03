/*
 * A true/false setting read lazily from the option store and written back only when it changes;
 * the default is never stored, and its key is removed instead.
 */
package org.geometerplus.zlibrary.core.options;

public final class BooleanOption extends Option {
	private final boolean defaultValue;
	private boolean loaded;
	private boolean value;

	public BooleanOption(String group, String name, boolean defaultValue) {
		super(group, name);
		this.defaultValue = defaultValue;
	}

	public boolean getValue() {
		if (!loaded) {
			// Any stored text other than "true", including unreadable text, reads as false.
			value = "true".equals(getConfigValue(defaultValue ? "true" : "false"));
			loaded = true;
		}
		return value;
	}

	public void setValue(boolean value) {
		if (value == getValue()) {
			return;
		}
		this.value = value;
		if (value == defaultValue) {
			unsetConfigValue();
		} else {
			setConfigValue(value ? "true" : "false");
		}
	}
}
