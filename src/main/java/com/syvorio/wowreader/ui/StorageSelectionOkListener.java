/*
 * Used by the settings screen: it only records the choice and flags the library, leaving the
 * rescan itself to a later pass.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;
import android.widget.RadioGroup;

/** OK of the settings' storage choice: the chosen volume becomes the active one. */
class StorageSelectionOkListener implements DialogInterface.OnClickListener {

	final SettingActivity activity;
	final RadioGroup group;

	StorageSelectionOkListener(SettingActivity activity, RadioGroup group) {
		this.activity = activity;
		this.group = group;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		final String path = activity.getSelectedPath(group);
		// With no selection (a null path), no rebuild flag is set; the dialog reference is cleared
		// in both cases.
		if (path != null) {
			activity.storageManager.selectStorage(path);
			// the shelf rescans the new volume's books when it resumes
			org.geometerplus.library.Library.getInstance().setNeedsRebuild(true);
		}
		activity.storageSelectionDialog = null;
	}
}
