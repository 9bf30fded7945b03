/*
 * The activity's managed dialog 0 is shown on the UI thread first. The import thread is then
 * started with this listener, through which it reaches the activity.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

/** "Yes" of the import confirmation: shows the progress and copies the book on a worker thread. */
class ImportActivityHolder implements DialogInterface.OnClickListener {

	final ReadAndImportActivity activity;

	ImportActivityHolder(ReadAndImportActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showDialog(0);
		new WakeLockImportThread(this).start();
	}
}
