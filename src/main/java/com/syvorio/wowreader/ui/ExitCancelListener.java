package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

class ExitCancelListener implements DialogInterface.OnClickListener {
	
	final SettingDialogHandler dialog;
	
	ExitCancelListener(SettingDialogHandler dialog) {
		this.dialog = dialog;
	}

	/**
	 * An empty handler, so this choice takes no action of its own.
	 */
	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
	}
	
}
