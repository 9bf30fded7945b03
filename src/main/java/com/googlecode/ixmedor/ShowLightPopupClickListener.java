/*
 * Light button handler that asks the top toolbar to open its brightness popup anchored on the
 * clicked view.
 */
package com.googlecode.ixmedor;

import android.view.View;

class ShowLightPopupClickListener implements View.OnClickListener {
    ShowLightPopupClickListener(PageTopToolControls toolControls) {
        this.toolControls = toolControls;
    }

    final PageTopToolControls toolControls             ;

    @Override
    public void onClick(View view) {
        toolControls.showLightPopup(view);

    }
}
