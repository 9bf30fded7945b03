/*
 * Forwards a click on its view to showImportConfirmDialog on the ReadAndImportActivity it was
 * constructed with.
 */
package com.syvorio.wowreader.ui;

import android.view.View;

class ReadAndImportClickListener implements View.OnClickListener {
	final ReadAndImportActivity activity;
	ReadAndImportClickListener (ReadAndImportActivity importActivity)
	{
		activity = importActivity;
	}
	@Override
	public void onClick(View v) {
		activity.showImportConfirmDialog();
	}
}
