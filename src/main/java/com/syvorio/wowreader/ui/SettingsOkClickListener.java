/*
 * Click handler that marks the settings activity's result as OK, then posts message 11 to the
 * activity's handler, which acts on it later.
 */
package com.syvorio.wowreader.ui;

import android.app.Activity;
import android.view.View;

class SettingsOkClickListener implements View.OnClickListener{
    
	final SettingActivity activity;
    
    SettingsOkClickListener(SettingActivity activity){
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.setResult(Activity.RESULT_OK);
		activity.mHandler.sendEmptyMessage(11);	
	}
	
	

}
