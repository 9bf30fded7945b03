/*
 * Clears fontShown first, then calls updatePageLayout so the page takes the font picked while the
 * panel was open.
 */
package org.geometerplus.android.fbreader;

import com.syvorio.paging.ActionSheetPopup;

/** The font panel closed: the page is laid out again with the font chosen. */
class FontPanelDismissListener implements ActionSheetPopup.DismissListener {
	final ControlPanelManager manager;

	FontPanelDismissListener(ControlPanelManager manager) {
		this.manager = manager;
	}

	public void onDismiss(ActionSheetPopup popup) {
		manager.fontShown = false;
		manager.updatePageLayout();
	}
}
