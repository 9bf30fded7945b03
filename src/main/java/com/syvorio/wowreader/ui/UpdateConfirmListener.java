/*
 * Confirm handler for the update dialog that shows the update toast and starts the update through
 * the activity's book service, and skips both when there is no service.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

import com.syvorio.wowreader.R;

class UpdateConfirmListener implements DialogInterface.OnClickListener {
    
	final MovableBookShelvesActivity activity;
    
    UpdateConfirmListener(MovableBookShelvesActivity activity){
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(activity.bookService != null) {
			activity.showToast(R.string.update_toast_info);
            activity.bookService.startUpdate(activity);
		}

	}

}
