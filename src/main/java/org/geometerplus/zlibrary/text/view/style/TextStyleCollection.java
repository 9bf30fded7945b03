/*
 * Provides one lazily created shared collection whose base style holds three stored options (font
 * family, font size and line spacing), all in the "Style" group with names prefixed "Base:".
 */
package org.geometerplus.zlibrary.text.view.style;

import org.geometerplus.zlibrary.core.options.IntegerOption;
import org.geometerplus.zlibrary.core.options.StringOption;

/**
 * The text style of the reader: one base style whose font family and size the user sets.
 */
public final class TextStyleCollection {
	private static TextStyleCollection instance;

	public static TextStyleCollection getInstance() {
		// Creation takes no lock, so the first call should not race another thread's.
		if (instance == null) {
			instance = new TextStyleCollection();
		}
		return instance;
	}

	private final BaseStyle baseStyle = new BaseStyle();

	public BaseStyle getBaseStyle() {
		return baseStyle;
	}

	public static final class BaseStyle {
		/**
		 * Stored under the key "Style:Base:fontFamily", because Config joins group and name with a
		 * colon.
		 */
		public final StringOption fontFamilyOption = new StringOption("Style", "Base:fontFamily", "sans-serif");
		/** In dp; the font panel keeps it within 14..28. */
		public final IntegerOption fontSizeOption = new IntegerOption("Style", "Base:fontSize", 20);
		/** Line height in percent of the font size. */
		public final IntegerOption lineSpaceOption = new IntegerOption("Style", "Base:lineSpacing", 150);
	}
}
