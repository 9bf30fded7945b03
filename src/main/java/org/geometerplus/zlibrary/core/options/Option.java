/*
 * Base of the typed settings: each subclass caches its own value and goes through these three
 * helpers, which pass group and name to Config, where they form the stored key "group:name".
 */
package org.geometerplus.zlibrary.core.options;

/**
 * A named persistent setting; the value is kept as text and cached after the first read.
 */
public abstract class Option {
	private final String group;
	private final String name;

	protected Option(String group, String name) {
		this.group = group;
		this.name = name;
	}

	protected final String getConfigValue(String defaultValue) {
		return Config.getValue(group, name, defaultValue);
	}

	protected final void setConfigValue(String value) {
		Config.setValue(group, name, value);
	}

	protected final void unsetConfigValue() {
		Config.unsetValue(group, name);
	}
}
