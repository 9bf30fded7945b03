/*
 * Background thread that calls the book adapter's refresh with the given book path and position
 * and then posts message 302 to the shelf activity's handler, logging its name and arguments.
 */
package com.syvorio.wowreader.ui;

import android.util.Log;

class ShelfBookPositionThread extends Thread {

	final ShelfActivityHolder owner;
	final String bookPath; 
	final int position; 

	ShelfBookPositionThread(ShelfActivityHolder a, String s, int i) {
		owner = a;
		this.bookPath = s;
		this.position = i; 
	}

	@Override
	public void run()
	{
		Log.d("wowReader.MovableBookShelvesActivity", this.getName() + "[" + this.bookPath + "][" + this.position + "]");
		owner.activity.shelfView.getBookAdapter().refresh(this.bookPath, this.position);
		owner.activity.mHandler.sendEmptyMessage(302);
		Log.d("wowReader.MovableBookShelvesActivity", this.getName() + "[end]");
	}

}
