/*
 * Does nothing on click; it only stores the SettingHandler passed to its constructor.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

class ExitCancelListener implements DialogInterface.OnClickListener {
	
	final SettingHandler dialog;
	
	ExitCancelListener(SettingHandler dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
	}
	
}
