package com.syvorio.wowreader.ui;

import android.util.Log;

class ShelfMountedInitThread extends Thread {

	final ShelfActivityHolder owner; 
	
	ShelfMountedInitThread(ShelfActivityHolder a)
	{
		owner = a;
	}
	
	
	@Override
	public void run()
	{		
		Log.v("wowReader.MovableBookShelvesActivity", "[MOUNTED]BEGIN INIT BOOK!");
		// Runs getRecentBooks(true) off the UI thread, then sends the same 203 as the clear thread.
		org.geometerplus.library.Library.getInstance().getRecentBooks(true);
		Log.v("wowReader.MovableBookShelvesActivity", "[MOUNTED]AFTER INIT BOOK!");
		owner.activity.mHandler.sendEmptyMessage(203);

	}

}
