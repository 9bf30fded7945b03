/*
 * Holds the BookOpenActivity it was built with; a click has no effect beyond the dialog's own
 * handling of the button.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

/**
 * Dialog click handler with an empty body.
 */
class BookOpenImportInfoClickListener implements
		DialogInterface.OnClickListener {

	final BookOpenActivity activity;
	
	BookOpenImportInfoClickListener(BookOpenActivity a) {
		activity = a;
	}
	
	@Override
	public void onClick(DialogInterface arg0, int which) {
		
	}

}
