/*
 * Dialog button handler that asks the activity's book service to cancel the running update, and
 * does nothing when the activity has no service.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

class CancelUpdateClickListener implements DialogInterface.OnClickListener {
    
	final MovableBookShelvesActivity activity;
    
    CancelUpdateClickListener(MovableBookShelvesActivity activity){
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(activity.bookService != null) {
    		activity.bookService.cancelUpdate();
    	}
	}

}
