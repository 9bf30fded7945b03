/*
 * Takes and applies the path the same way as the start-up confirm listener, but instead of
 * messaging the handler it clears the dialog reference and calls recheckStorage directly.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;
import android.widget.RadioGroup;

/**
 * OK of the storage choice shown when a volume came or went: the chosen volume becomes the active
 * one and the shelf handles the new storage state.
 */
class StorageSelectListener implements DialogInterface.OnClickListener {

	final MovableBookShelvesActivity activity;
	final RadioGroup group;

	StorageSelectListener(MovableBookShelvesActivity activity, RadioGroup group) {
		this.activity = activity;
		this.group = group;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		final String path = activity.getSelectedStoragePath(group);
		// With nothing selected, the active volume stays, yet the recheck still runs.
		if (path != null) {
			activity.storageManager.selectStorage(path);
		}
		activity.storageDialog = null;
		// Unchecked again, so that the new volume's books are loaded.
		activity.storageChecked = false;
		activity.recheckStorage();
	}
}
