/*
 * Cancelling the dialog sets the activity's skipExistingFiles flag. A cancel is followed by a
 * dismiss, which wakes the waiting import thread through SameFileDismissListener.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

/** Back on the "same file" question: the existing file is kept. */
class SameFileCancelListener implements DialogInterface.OnCancelListener {

	final ReadAndImportActivity activity;

	SameFileCancelListener(ReadAndImportActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.skipExistingFiles = true;
	}
}
