/*
 * Ignores the click and only holds the SettingHandler given to its constructor.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

class ClearHistoryCancelListener implements DialogInterface.OnClickListener {
	
	final SettingHandler dialog;
	
	ClearHistoryCancelListener(SettingHandler dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
	}
	
}
