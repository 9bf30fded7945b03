/*
 * Background thread that, depending on whether the library reports it needs a rebuild, reloads all
 * books or clears the library, then notifies the shelf activity's handler.
 */
package com.syvorio.wowreader.ui;

import android.util.Log;

class ShelfClearBooksThread extends Thread {

	final ShelfActivityHolder owner; 
	
	ShelfClearBooksThread(ShelfActivityHolder a)
	{
		owner = a;
	}
	
	
	@Override
	public void run()
	{		
		// isNeedsRebuild() is called separately for this log and for the branch, so the two can
		// differ if the flag changes between the calls.
		Log.v("wowReader.MovableBookShelvesActivity", "[REMOVED]BEGIN CLEAR BOOK![" + org.geometerplus.library.Library.getInstance().isNeedsRebuild() + "]");
		// Depending on isNeedsRebuild(), either reloads the full list or clears it. Message 203 follows either
		// way.
		if( org.geometerplus.library.Library.getInstance().isNeedsRebuild() ) {
			org.geometerplus.library.Library.getInstance().getAllBooks(true);
		}else {
			org.geometerplus.library.Library.getInstance().clear();
		}
		Log.v("wowReader.MovableBookShelvesActivity", "[REMOVED]AFTER CLEAR BOOK!");
		
		owner.activity.mHandler.sendEmptyMessage(203);

	}

}
