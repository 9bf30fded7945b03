/*
 * Click handler bound to a SettingActivity that ignores the click; it only stores the activity it
 * was given.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

class SettingActivityNoOpListener implements DialogInterface.OnClickListener {
	
	final SettingActivity settingActivity;
	
	SettingActivityNoOpListener(SettingActivity paramSettingActivity) {
		this.settingActivity = paramSettingActivity;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
	}
	
}
