/*
 * Sets the base style's font family, then calls refresh(true, true) on the app's text view. That
 * drops the layout key so pages are recomputed in the new font, and repaints.
 */
package org.geometerplus.app.core;

import org.geometerplus.zlibrary.text.view.style.TextStyleCollection;

/** Sets the base font family and lays the text out again. */
public final class ChangeFontFamilyAction implements Runnable {
	private final BookApp app;
	private final String family;

	public ChangeFontFamilyAction(BookApp app, String family) {
		this.app = app;
		this.family = family;
	}

	public void run() {
		TextStyleCollection.getInstance().getBaseStyle().fontFamilyOption.setValue(family);
		app.getTextView().refresh(true, true);
	}
}
