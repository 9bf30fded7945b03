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
		Log.v("wowReader.MovableBookShelvesActivity", "[REMOVED]BEGIN CLEAR BOOK![" + org.geometerplus.a.b.e.oT().pm() + "]");
		// Depending on pm(), either reloads the full list or clears it. Message 203 follows either
		// way.
		if( org.geometerplus.a.b.e.oT().pm() ) {
			org.geometerplus.a.b.e.oT().af(true);
		}else {
			org.geometerplus.a.b.e.oT().clear();
		}
		Log.v("wowReader.MovableBookShelvesActivity", "[REMOVED]AFTER CLEAR BOOK!");
		
		owner.activity.mHandler.sendEmptyMessage(203);

	}

}
