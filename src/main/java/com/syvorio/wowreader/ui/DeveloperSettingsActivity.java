/*
 * Checked-change listener that keeps its SettingActivity. It stores the flag at once, then keeps
 * the confirmation dialog in activity.settingsDialog, and passes itself to both button listeners.
 */
package com.syvorio.wowreader.ui;

import android.app.AlertDialog;
import android.widget.CompoundButton;

import com.syvorio.wowreader.R;

/**
 * The error-report checkbox of the settings: the new value is saved and takes effect at the next
 * start, so the user is asked to restart now (KillProcessClickListener) or to take the change
 * back (DeveloperErrorReportToggleListener).
 */
class DeveloperSettingsActivity implements CompoundButton.OnCheckedChangeListener {

	final SettingActivity activity;

	DeveloperSettingsActivity(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		final android.content.SharedPreferences preferences =
				activity.getSharedPreferences("developer", 0);
		// Returns when the box already matches the stored value, read as true if it was never
		// stored, so setting the box to its saved state raises no dialog.
		if (preferences.getBoolean("settings_developer_error_report", true) == isChecked) {
			return;
		}
		// commit writes synchronously, so the new value is saved before the dialog asks for a
		// restart.
		preferences.edit().putBoolean("settings_developer_error_report", isChecked).commit();
		// setCancelable(false) leaves the two buttons as the only way out, so Back cannot skip the
		// choice.
		activity.settingsDialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.msg_title_info)
				.setMessage(R.string.setting_developer_used_confirm)
				.setCancelable(false)
				.setPositiveButton(R.string.btn_ok, new KillProcessClickListener(this))
				.setNegativeButton(R.string.btn_cancel, new DeveloperErrorReportToggleListener(this))
				.show();
	}
}
