/*
 * Ignores the click and only stores the SettingHandler it was built with.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

class ClearCacheCancelListener implements DialogInterface.OnClickListener {
	
	final SettingHandler dialog;
	
	ClearCacheCancelListener(SettingHandler dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
	}
}
