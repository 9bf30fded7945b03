/*
 * Click handler of the settings screen that calls SettingActivity.selectStorage each time the view
 * is tapped.
 */
package com.syvorio.wowreader.ui;

import android.view.View;

class SelectStorageClickListener implements View.OnClickListener {

	final SettingActivity activity;

	SelectStorageClickListener(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.selectStorage();
	}
}
