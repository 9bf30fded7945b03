/*
 * When a dialog is dismissed, wakes every thread waiting on the activity's copyLock so that a
 * worker blocked on that monitor can go on.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;
import android.util.Log;

class BookOpenDismissListener implements DialogInterface.OnDismissListener {

	final BookOpenActivity activity;
	
	BookOpenDismissListener(BookOpenActivity act)
	{
		activity = act;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Log.v("wowReader.BookOpenActivity", "onDismiss: notifyAll");
		// notifyAll has to run while this thread holds the lock's monitor; otherwise it throws
		// IllegalMonitorStateException.
		synchronized (activity.copyLock) {
			activity.copyLock.notifyAll();
		}

	}
}
