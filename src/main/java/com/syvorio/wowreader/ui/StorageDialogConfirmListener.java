/*
 * Applies the volume picked in the start-up dialog and then resumes start-up. The path is read
 * from the radio group and handed to the storage manager, the dialog reference is cleared, and
 * message 102 with arg1 set to 1 goes to the activity's handler.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;
import android.os.Message;
import android.widget.RadioGroup;

/**
 * OK of the storage choice shown while the shelf starts: the chosen volume becomes the active one
 * and the start-up goes on with loading its books.
 */
class StorageDialogConfirmListener implements DialogInterface.OnClickListener {

	final MovableBookShelvesActivity activity;
	final RadioGroup group;

	StorageDialogConfirmListener(MovableBookShelvesActivity activity, RadioGroup group) {
		this.activity = activity;
		this.group = group;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		final String path = activity.getSelectedStoragePath(group);
		// With nothing selected, the active volume stays as it was, but start-up still resumes.
		if (path != null) {
			activity.storageManager.selectStorage(path);
		}
		activity.storageDialog = null;
		final Message msg = activity.mHandler.obtainMessage(102);
		msg.arg1 = 1;
		activity.mHandler.sendMessage(msg);
	}
}
