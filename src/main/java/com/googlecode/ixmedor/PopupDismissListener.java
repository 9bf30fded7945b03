/*
 * Clears the toolbar's popupShowing flag when the light popup is dismissed; the popup and panel
 * references are left as they are.
 */
package com.googlecode.ixmedor;

import com.syvorio.paging.ActionSheetPopup;

class PopupDismissListener implements ActionSheetPopup.DismissListener {
    final PageTopToolControls toolControls                    ;
    PopupDismissListener(PageTopToolControls toolControls) {this.toolControls = toolControls;}

    @Override
    public void onDismiss(ActionSheetPopup popup) {
        toolControls.popupShowing = false;
    }
}
