package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

/**
 * Dialog click handler with an empty body.
 */
class BookOpenDismissListener2 implements
		DialogInterface.OnClickListener {

	final BookOpenActivity activity;
	
	BookOpenDismissListener2(BookOpenActivity a) {
		activity = a;
	}
	
	@Override
	public void onClick(DialogInterface arg0, int which) {
		
	}

}
