/*
 * Dialog click handler that clears the shared navigation state, then finishes the activity; the
 * pressed button is ignored.
 */
package com.syvorio.wowreader.bookonline;

import android.content.DialogInterface;

class ClearAndExitListener implements DialogInterface.OnClickListener{
	final BookOnlineActivity activity;
	ClearAndExitListener(BookOnlineActivity activity){
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	    activity.navigator.clear();
		activity.finish();
	}
}
