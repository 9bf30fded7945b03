/*
 * Only clears the manager's lightShown flag; canShowLight, which ControlPanelHandler sets, is left
 * as it is.
 */
package org.geometerplus.android.fbreader;

import com.syvorio.paging.ActionSheetPopup;

/** The brightness panel closed. */
class LightPanelDismissListener implements ActionSheetPopup.DismissListener {
	final ControlPanelManager manager;

	LightPanelDismissListener(ControlPanelManager manager) {
		this.manager = manager;
	}

	public void onDismiss(ActionSheetPopup popup) {
		manager.lightShown = false;
	}
}
