/*
 * Sets the activity's skipExistingFiles flag to true on a dialog click. It is the counterpart of
 * the listener that sets the flag to false.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

class ReadAndImportFlagOnClickListener implements DialogInterface.OnClickListener
{
	final ReadAndImportActivity activity;
	
	ReadAndImportFlagOnClickListener(ReadAndImportActivity act)
	{
		activity = act;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	
		activity.skipExistingFiles = true;
	}

}
