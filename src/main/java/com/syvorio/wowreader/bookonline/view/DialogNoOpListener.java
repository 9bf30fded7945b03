/*
 * Dialog button listener whose onClick does nothing, so the button only closes the dialog as
 * AlertDialog buttons do by default.
 */
package com.syvorio.wowreader.bookonline.view;

import android.content.DialogInterface;

class DialogNoOpListener implements DialogInterface.OnClickListener {
    final LocalCategoryPageView owner;

    DialogNoOpListener(LocalCategoryPageView page) {
        owner = page;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.content.DialogInterface.OnClickListener#onClick(android.content
     * .DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
