/*
 * Flips the developer error-report preference on a dialog click. It reads the stored value,
 * treating a missing key as true, writes the opposite value, copies it to the activity's checkbox
 * and closes the settings dialog.
 */
package com.syvorio.wowreader.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

class DeveloperErrorReportToggleListener implements DialogInterface.OnClickListener {
	final DeveloperSettingsActivity settingsActivity;

	DeveloperErrorReportToggleListener(DeveloperSettingsActivity act) {
		settingsActivity = act;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		SharedPreferences preferences = settingsActivity.activity
				.getSharedPreferences("developer", Activity.MODE_PRIVATE);
		// With no stored key the default true is read, so the first click turns reporting off.
		boolean mOldErrorSetting = preferences.getBoolean(
				"settings_developer_error_report", true);
		// The reverted value is written first, so the checkbox listener sees no change.
		preferences.edit().putBoolean("settings_developer_error_report",
				!mOldErrorSetting).commit();
		settingsActivity.activity.developerCheckBox.setChecked(!mOldErrorSetting);
		settingsActivity.activity.settingsDialog.dismiss();
	}
}
