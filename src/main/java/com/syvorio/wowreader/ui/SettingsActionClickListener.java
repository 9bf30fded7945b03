/*
 * Click handler for a settings-screen view that ends the settings by calling the activity's
 * finishSetting.
 */
package com.syvorio.wowreader.ui;

import android.view.View;

class SettingsActionClickListener implements View.OnClickListener{
    
	final SettingActivity activity;
    
    SettingsActionClickListener(SettingActivity activity){
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finishSetting();
	}

}
