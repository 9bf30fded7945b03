/*
 * Accepts font files ending in .ttf or .otf in any letter case, and rejects hidden names that
 * start with a dot.
 */
package org.geometerplus.zlibrary.ui.android.view;

import java.io.File;
import java.io.FilenameFilter;

final class FontFileFilter implements FilenameFilter {
	
	@Override
	public boolean accept(File dir, String name) {
		if (name.startsWith(".")) {
			return false;
		}
		name = name.toLowerCase();
		return name.endsWith(".ttf") || name.endsWith(".otf");
	}
	
}
