/*
 * Dialog click handler with an empty body, so pressing its button only lets the dialog close in
 * the default way.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

class NoOpDialogClickListener implements DialogInterface.OnClickListener{
	
	final ReadAndImportActivity activity;
	
	NoOpDialogClickListener(ReadAndImportActivity act)
	{
		activity = act;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

}
