/*
 * A text setting whose null default becomes the empty string; the first getValue reads the store
 * and caches it, and setValue ignores null, skips unchanged values and removes the key when the
 * default is set again.
 */
package org.geometerplus.zlibrary.core.options;

public final class StringOption extends Option {
	private final String defaultValue;
	private String value;

	public StringOption(String group, String name, String defaultValue) {
		super(group, name);
		this.defaultValue = defaultValue != null ? defaultValue : "";
	}

	public String getValue() {
		if (value == null) {
			value = getConfigValue(defaultValue);
		}
		return value;
	}

	public void setValue(String value) {
		if (value == null || value.equals(getValue())) {
			return;
		}
		this.value = value;
		if (value.equals(defaultValue)) {
			unsetConfigValue();
		} else {
			setConfigValue(value);
		}
	}
}
