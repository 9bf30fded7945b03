/*
 * When the dialog is cancelled, sets skipExisting on the owning BookOpenActivity to true and logs
 * the cancel.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;
import android.util.Log;

class BookOpenCancelListener implements DialogInterface.OnCancelListener {
	
	final BookOpenActivity activity; 
	
	BookOpenCancelListener(BookOpenActivity a) {
		activity = a;
	}
	
	@Override
	public void onCancel(DialogInterface arg0)
	{
		Log.v("wowReader.BookOpenActivity", "onCancel");
		activity.skipExisting = true;
	}
	
}
