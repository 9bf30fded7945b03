/*
 * notifyAll needs copyLock's monitor, hence the synchronized block. Every dismissal, whether by a
 * button or by a cancel, wakes all threads waiting on that lock.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

/** The "same file" question was answered: wakes the import thread waiting on copyLock. */
class SameFileDismissListener implements DialogInterface.OnDismissListener {

	final ReadAndImportActivity activity;

	SameFileDismissListener(ReadAndImportActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		synchronized (activity.copyLock) {
			activity.copyLock.notifyAll();
		}
	}
}
