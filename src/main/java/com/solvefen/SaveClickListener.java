/*
 * Save button handler for SettingsDialog. It reads both spinner positions and the text input,
 * builds a config with SettingsDialog.buildConfig and stores it on the dialog. It then hands the
 * config to the static listener and closes the dialog.
 */
package com.solvefen;

import android.view.View;

class SaveClickListener implements View.OnClickListener {
    final SettingsDialog activity;

    SaveClickListener(SettingsDialog activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        int maxPos = activity.modeSpinner.getSelectedItemPosition();
        int netPos = activity.networkSpinner.getSelectedItemPosition();
        String input = activity.input.getText().toString();
        activity.config = SettingsDialog.buildConfig(activity, maxPos, netPos, input);
        SettingsDialog.listener.onResponse(activity.config);
        activity.finish();
    }
}
