/*
 * Background thread that passes includeHidden to getAllBooks, stores the result in the shelf
 * activity's bookList, then posts message 103.
 */
package com.syvorio.wowreader.ui;

import android.util.Log;

class ShelfLoadThread extends Thread
{
	
	final ShelfActivityHolder owner;
	final boolean includeHidden; 
	
	ShelfLoadThread(ShelfActivityHolder a, boolean b)
	{
		owner = a;
		includeHidden = b;
	}
	
	
	@Override
	public void run()
	{
		Log.v("wowReader.MovableBookShelvesActivity", "BEGIN INIT ALL BOOK![" + this.includeHidden + "]");
		try {
			owner.activity.bookList = org.geometerplus.library.Library.getInstance().getAllBooks(this.includeHidden);
		}catch( Exception e ) {
			Log.e("wowReader.MovableBookShelvesActivity", "exception happens:" + e);
		}

		Log.v("wowReader.MovableBookShelvesActivity", "AFTER INIT ALL BOOK!");

		owner.activity.mHandler.sendEmptyMessage(103);

	}

}
