/*
 * Ends the app's own process when the dialog button is clicked.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

class KillProcessClickListener implements DialogInterface.OnClickListener {
	final DeveloperSettingsActivity settingsActivity;

	KillProcessClickListener(DeveloperSettingsActivity act) {
		settingsActivity = act;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		// 杀死当前进程
		android.os.Process.killProcess(android.os.Process.myPid());
		// Exit status 10 is only reached if killProcess has not already ended the process.
		System.exit(10);
	}
}
