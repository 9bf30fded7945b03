/*
 * Dialog button listener for the detail page that does nothing itself; an AlertDialog button still
 * dismisses its dialog.
 */
package com.syvorio.wowreader.bookonline.view;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {

    final DetailPageViewBase detailPage;

    DialogDismissListener(DetailPageViewBase detailPage) {
        this.detailPage = detailPage;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // nothing
    }

}
