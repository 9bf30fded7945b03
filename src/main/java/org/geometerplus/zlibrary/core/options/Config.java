/*
 * Maps each option's group and name to a string in a private shared-preferences file; until init
 * runs, every read returns the given default and every write or removal is dropped.
 */
package org.geometerplus.zlibrary.core.options;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Storage of the reader options: one shared-preferences file, keys "group:name".
 */
public final class Config {
	private static SharedPreferences preferences;

	public static void init(Context context) {
		preferences = context.getSharedPreferences("options", Context.MODE_PRIVATE);
	}

	static String getValue(String group, String name, String defaultValue) {
		return preferences != null ? preferences.getString(group + ":" + name, defaultValue) : defaultValue;
	}

	static void setValue(String group, String name, String value) {
		if (preferences != null) {
			// commit writes synchronously, so the value is stored by the time the call returns.
			preferences.edit().putString(group + ":" + name, value).commit();
		}
	}

	static void unsetValue(String group, String name) {
		if (preferences != null) {
			preferences.edit().remove(group + ":" + name).commit();
		}
	}
}
