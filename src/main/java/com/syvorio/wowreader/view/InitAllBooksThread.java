/*
 * Background thread that marks the library as needing a rebuild, then refreshes the shelf adapter
 * with a null keyword and mode 0. Any exception is logged, not thrown. The adapter's
 * loadingStarted flag is cleared afterwards in every case.
 */
package com.syvorio.wowreader.view;

import android.util.Log;

class InitAllBooksThread extends Thread {
	final MovableBookShelfView.BookAdapter bookView;
	
	InitAllBooksThread(MovableBookShelfView.BookAdapter bookView) {
		super();
		this.bookView = bookView;
	}

	@Override
	public void run() {
		Log.v("wowReader.MovableBookShelfView", "BEGIN INIT ALL BOOK!");
		try {
			org.geometerplus.library.Library.getInstance().setNeedsRebuild(true);
			bookView.refresh(null, 0);
		} catch (Exception e) {
			android.util.Log.e("wowReader.MovableBookShelfView", "exception happens:" + e);
		}
		// This is outside the try, so a failed load still clears the flag and a later load can
		// start.
		bookView.loadingStarted = false;
		Log.v("wowReader.MovableBookShelfView", "AFTER INIT ALL BOOK!");
	}
}
