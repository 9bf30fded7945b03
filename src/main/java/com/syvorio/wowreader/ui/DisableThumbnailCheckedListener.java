/*
 * Writes each checkbox change straight to the "settings" preferences with commit; there is no
 * confirmation and no comparison with the old value.
 */
package com.syvorio.wowreader.ui;

import android.widget.CompoundButton;

/** Saves whether the online pages load book thumbnails (read there under the same key). */
class DisableThumbnailCheckedListener implements CompoundButton.OnCheckedChangeListener {

	final SettingActivity activity;

	DisableThumbnailCheckedListener(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		activity.getSharedPreferences("settings", 0).edit()
				.putBoolean("settings_disable_load_thumbnail", isChecked).commit();
	}
}
