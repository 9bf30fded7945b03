/*
 * Runs when the update dialog is cancelled: it logs the event, then cancels the service's update
 * unless the activity's forceUpdate flag is set or no service exists.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;
import android.util.Log;

class CancelUpdateListener implements DialogInterface.OnCancelListener {
    
	final MovableBookShelvesActivity activity;
    
    CancelUpdateListener(MovableBookShelvesActivity activity){
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Log.v("wowReader.MovableBookShelvesActivity", "cancel update...");
		if(!activity.forceUpdate && activity.bookService != null) {
		    activity.bookService.cancelUpdate();
		}
	}

}
