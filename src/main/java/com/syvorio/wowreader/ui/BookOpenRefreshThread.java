/*
 * Reloads the current directory on a worker thread, then posts message 101 so the handler redraws
 * the list and sets the title.
 */
package com.syvorio.wowreader.ui;

class BookOpenRefreshThread extends Thread {

	final BookOpenActivity activity;

	BookOpenRefreshThread(BookOpenActivity act) {
		super();
		activity = act;

	}

	@Override
	public void run() {
		activity.loadCurrentDirectory();
		activity.mHandler.sendEmptyMessage(101);

	}
}
