/*
 * Any broadcast this receiver gets, whatever its action, makes SettingActivity call
 * refreshStorageState; the registering filter decides which events arrive.
 */
package com.syvorio.wowreader.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Storage mounted or removed while the settings are shown. */
class MediaStateReceiver extends BroadcastReceiver {

	final SettingActivity activity;

	MediaStateReceiver(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.refreshStorageState();
	}
}
