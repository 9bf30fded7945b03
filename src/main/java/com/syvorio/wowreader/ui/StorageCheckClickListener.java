/*
 * Dialog button handler that starts a book update only if the caller found enough storage. The
 * storage verdict is fixed when the listener is built, so each check needs a new listener.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

import com.syvorio.wowreader.R;

class StorageCheckClickListener implements DialogInterface.OnClickListener {
    
	final MovableBookShelvesActivity activity;
	final boolean hasStorageSpace;
    StorageCheckClickListener(MovableBookShelvesActivity activity, boolean hasStorageSpace){
		this.activity = activity;
		this.hasStorageSpace = hasStorageSpace;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Without space, only a warning toast is shown. With space but no service, nothing happens
		// at all.
		if (!hasStorageSpace) {
			activity.showToast(R.string.update_no_enough_internal_storage_space);
			return;
		} else if(activity.bookService != null) {
			activity.showToast(R.string.update_toast_info);
            activity.bookService.startUpdate(activity);
		}

	}

}
