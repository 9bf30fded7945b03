/*
 * Runs on its own thread so the full library rebuild stays off the UI thread, and it hands control
 * back by posting 103 to the activity's handler.
 */
package com.syvorio.wowreader.ui;

import android.util.Log;

/**
 * First scan of the books folder, when the storage state is settled before the shelf finished
 * starting: the library is built anew, then the start-up chain goes on with 103.
 */
class StorageScanThread extends Thread {

	final MovableBookShelvesActivity activity;
	/** As given by the storage state: whether the storage was chosen without asking. */
	final boolean silentChange;

	StorageScanThread(MovableBookShelvesActivity activity, boolean silentChange) {
		this.activity = activity;
		this.silentChange = silentChange;
	}

	@Override
	public void run() {
		Log.v("wowReader.MovableBookShelvesActivity", "BEGIN SCAN STORAGE![" + silentChange + "]");
		// A failed rebuild is only logged and bookList keeps its old value; 103 is still sent, so
		// start-up does not stall on the failure.
		try {
			activity.bookList = org.geometerplus.library.Library.getInstance().getAllBooks(true);
		} catch (Exception e) {
			Log.e("wowReader.MovableBookShelvesActivity", "exception happens:" + e);
		}
		activity.mHandler.sendEmptyMessage(103);
	}
}
