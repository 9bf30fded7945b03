/*
 * Scans the fonts folder once, or again on request, into a case-insensitive map from family name
 * to a four-slot array of face files, indexed by style: 0 regular, 1 bold, 2 italic, 3 bold
 * italic. realFontFamilyName matches a name against the built-in families first, then the map's
 * keys. fillFamiliesList lists the built-in families before the scanned ones.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.graphics.Typeface;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.geometerplus.app.AppPaths;

/**
 * The font families: Android's built-in ones and the .ttf/.otf files of the "fonts" folder of
 * the application directory. A file "Name-Bold.ttf" is the bold face of family "Name"; each
 * family maps to four files (regular, bold, italic, bold italic; missing faces are null).
 */
public final class FontManager {
	private static final String[] BUILT_IN = { "sans-serif", "serif", "monospace" };
	private static Map fontMap;

	private FontManager() {
	}

	public static synchronized Map getFontMap(boolean forceReload) {
		if (fontMap == null || forceReload) {
			// Keys are case-insensitive, so files "Name-Bold" and "name-Italic" share one family,
			// which keeps the spelling of the first key added.
			final TreeMap map = new TreeMap(String.CASE_INSENSITIVE_ORDER);
			final File[] files = new File(AppPaths.getAppDirPath(), "fonts").listFiles(new FontFileFilter());
			if (files != null) {
				for (File file : files) {
					String name = file.getName();
					// Drops the extension at the last dot, so "Name-Bold.ttf" becomes "Name-Bold".
					name = name.substring(0, name.lastIndexOf('.'));
					int style = 0;
					final String lower = name.toLowerCase();
					if (lower.endsWith("-bolditalic") || lower.endsWith("-boldoblique")) {
						style = 3;
					} else if (lower.endsWith("-bold")) {
						style = 1;
					} else if (lower.endsWith("-italic") || lower.endsWith("-oblique")) {
						style = 2;
					}
					// The last hyphen part is cut only when a style suffix or "-regular" was found
					// and the hyphen is not the first character; "Name-Regular" and "Name-Bold"
					// both go to "Name", while "Sans-Serif" stays whole.
					final String family = name.indexOf('-') > 0 && (style != 0 || lower.endsWith("-regular"))
						? name.substring(0, name.lastIndexOf('-')) : name;
					File[] faces = (File[])map.get(family);
					if (faces == null) {
						faces = new File[4];
						map.put(family, faces);
					}
					// When two files share a family and style, the one listed later wins.
					faces[style] = file;
				}
			}
			fontMap = map;
		}
		return fontMap;
	}

	public static Typeface createTypeface(File file) {
		return Typeface.createFromFile(file);
	}

	/** The family name as known here (letter case of the font files), or the name itself. */
	public static String realFontFamilyName(String name) {
		for (String builtIn : BUILT_IN) {
			if (builtIn.equalsIgnoreCase(name)) {
				return builtIn;
			}
		}
		for (Object family : getFontMap(false).keySet()) {
			if (((String)family).equalsIgnoreCase(name)) {
				return (String)family;
			}
		}
		return name;
	}

	/** Adds the built-in families, then the font folder's ones in name order. */
	public static void fillFamiliesList(ArrayList families, boolean forceReload) {
		for (String builtIn : BUILT_IN) {
			families.add(builtIn);
		}
		final ArrayList found = new ArrayList(getFontMap(forceReload).keySet());
		Collections.sort(found, String.CASE_INSENSITIVE_ORDER);
		families.addAll(found);
	}
}
