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
		// Defaults to true when the key has never been written.
		boolean mOldErrorSetting = preferences.getBoolean(
				"settings_developer_error_report", true);
		settingsActivity.activity.errorReportCheckBox.setChecked(!mOldErrorSetting);
		// commit() writes synchronously before the dialog is dismissed.
		preferences.edit().putBoolean("settings_developer_error_report",
				mOldErrorSetting).commit();
		settingsActivity.activity.settingsDialog.dismiss();
	}
}
