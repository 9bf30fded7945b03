/*
 * Handles a dialog's cancel event by doing nothing, so cancelling has only the dialog's default
 * effect.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

class NoOpCancelListener implements DialogInterface.OnCancelListener {

	final ReadAndImportActivity activity;
    NoOpCancelListener (ReadAndImportActivity activity) {
        this.activity = activity;
    }
	@Override
	public void onCancel(DialogInterface dialog) {
	}

}
