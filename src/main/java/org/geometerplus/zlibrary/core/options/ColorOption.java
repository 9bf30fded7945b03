/*
 * An RGB colour setting stored as the decimal text of its 0xRRGGBB int; it is read once and
 * cached, written only on change, and the default is kept as an absent key.
 */
package org.geometerplus.zlibrary.core.options;

import org.geometerplus.zlibrary.core.util.RgbColor;

public final class ColorOption extends Option {
	private final RgbColor defaultValue;
	private RgbColor value;

	public ColorOption(String group, String name, RgbColor defaultValue) {
		super(group, name);
		this.defaultValue = defaultValue;
	}

	public RgbColor getValue() {
		if (value == null) {
			value = defaultValue;
			try {
				// Stored text that does not parse leaves the default in place; for example, stored
				// "16711680" becomes red 255, green 0, blue 0.
				value = new RgbColor(Integer.parseInt(getConfigValue(String.valueOf(defaultValue.getIntValue()))));
			} catch (NumberFormatException e) {
			}
		}
		return value;
	}

	public void setValue(RgbColor value) {
		if (value == null || value.equals(getValue())) {
			return;
		}
		this.value = value;
		if (value.equals(defaultValue)) {
			unsetConfigValue();
		} else {
			setConfigValue(String.valueOf(value.getIntValue()));
		}
	}
}
