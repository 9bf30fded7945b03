/*
 * Dialog button handler that deletes the detail page's item through the activity's book source and
 * then navigates the page up. The which argument is ignored, so every button wired to it deletes.
 */
package com.syvorio.wowreader.bookonline.view;

import android.content.DialogInterface;

class ConfirmDialogClickListener implements android.content.DialogInterface.OnClickListener {
	final DetailPageViewBase page;
	
	ConfirmDialogClickListener(DetailPageViewBase page){
		this.page = page;
	}

    @Override
    public void onClick(DialogInterface dialog, int which) {
    	page.activity.getBookSource().delete(page.detailItem, page.activity);
        page.navigateUp();
    }
}
