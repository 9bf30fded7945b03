/*
 * Background thread that loads all books into the shelf activity's bookList, setting pendingSwitch
 * around the load; if pendingSwitch is already true it skips loading but still sends message 105.
 */
package com.syvorio.wowreader.ui;

import android.util.Log;

class ShelfInitAllBooksThread extends Thread {

	final ShelfActivityHolder owner; 
	
	ShelfInitAllBooksThread(ShelfActivityHolder a)
	{
		owner = a;
	}
	
	
	@Override
	public void run()
	{
		Log.v("wowReader.MovableBookShelvesActivity", "MSG_INIT_ALL_BOOKS!");
		boolean initIfNeeded = false;
		
		if( !owner.activity.pendingSwitch ) {
			owner.activity.pendingSwitch = true;
			owner.activity.bookList = org.geometerplus.library.Library.getInstance().getAllBooks(initIfNeeded);
			owner.activity.pendingSwitch = false; 
		}
		owner.activity.mHandler.sendEmptyMessage(105);
	}

}
