/*
 * Sets the activity's skipExistingFiles flag to false when its dialog button is clicked; the
 * FlagOn listener sets it back to true.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

class ReadAndImportFlagOffClickListener implements DialogInterface.OnClickListener {
	final ReadAndImportActivity activity;
	ReadAndImportFlagOffClickListener(ReadAndImportActivity act)
	{
		activity = act;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.skipExistingFiles = false;
	}
}
