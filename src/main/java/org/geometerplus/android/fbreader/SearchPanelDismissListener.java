/*
 * Clears the manager's searchShown flag when the search action sheet is dismissed, so the search
 * panel can be shown again.
 */
package org.geometerplus.android.fbreader;

import com.syvorio.paging.ActionSheetPopup;

/** The search panel closed. */
class SearchPanelDismissListener implements ActionSheetPopup.DismissListener {
	final ControlPanelManager manager;

	SearchPanelDismissListener(ControlPanelManager manager) {
		this.manager = manager;
	}

	public void onDismiss(ActionSheetPopup popup) {
		manager.searchShown = false;
	}
}
