package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

class ClearAllCancelListener implements DialogInterface.OnClickListener {
	
	final SettingDialogHandler dialog;
	
	ClearAllCancelListener(SettingDialogHandler dialog) {
		this.dialog = dialog;
	}

	/**
	 * An empty handler, so this choice takes no action of its own.
	 */
	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
	}
	
}
