/*
 * Dialog click listener whose onClick does nothing; it keeps a reference to BookOpenActivity but
 * never reads it.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

class BookOpenNoOpClickListener implements DialogInterface.OnClickListener {
	
	final BookOpenActivity activity; 
	
	BookOpenNoOpClickListener(BookOpenActivity a) {
		activity = a;
	}
	
	@Override
	public void onClick(DialogInterface arg0, int which)
	{

	}
}
