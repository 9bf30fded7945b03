/*
 * Does nothing when clicked; it only keeps the SettingHandler passed to its constructor.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

class ClearAllCancelListener implements DialogInterface.OnClickListener {
	
	final SettingHandler dialog;
	
	ClearAllCancelListener(SettingHandler dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
	}
	
}
