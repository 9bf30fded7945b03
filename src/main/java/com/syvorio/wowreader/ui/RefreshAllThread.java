/*
 * Runs getAllBooks(true) off the UI thread and stores the result in the activity's bookList.
 * Message 105 is sent even when the load throws an exception, so the dialog closes and the old
 * list stays.
 */
package com.syvorio.wowreader.ui;

import android.util.Log;

/**
 * Builds the library anew from the books folder, then lets the shelf show it (105 also closes
 * the refresh dialog).
 */
class RefreshAllThread extends Thread {

	final MovableBookShelvesActivity activity;

	RefreshAllThread(MovableBookShelvesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			activity.bookList = org.geometerplus.library.Library.getInstance().getAllBooks(true);
		} catch (Exception e) {
			Log.e("wowReader.MovableBookShelvesActivity", "exception happens:" + e);
		}
		activity.mHandler.sendEmptyMessage(105);
	}
}
