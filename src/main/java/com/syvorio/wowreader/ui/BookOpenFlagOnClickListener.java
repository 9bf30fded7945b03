/*
 * Dialog button handler that sets the activity's skipExisting flag to true; nothing in this
 * listener sets it back to false.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

class BookOpenFlagOnClickListener implements DialogInterface.OnClickListener{
	
	final BookOpenActivity activity;
	
	BookOpenFlagOnClickListener(BookOpenActivity act)
	{
		activity = act;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	
		activity.skipExisting = true;
	}

}
