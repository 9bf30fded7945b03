/*
 * Click handler that posts message 10 to the settings screen's mHandler; SettingHandler then
 * builds the confirmation dialog.
 */
package com.syvorio.wowreader.ui;

import android.view.View;

/** The "clear all" button: asks for confirmation (message 10). */
class ClearAllClickListener implements View.OnClickListener {

	final SettingActivity activity;

	ClearAllClickListener(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.mHandler.sendEmptyMessage(10);
	}
}
