/*
 * Broadcast receiver kept by MovableBookShelvesActivity. Every intent it gets is logged with its
 * action and leads to recheckStorage whatever the action, so the filter it is registered with
 * decides which events count.
 */
package com.syvorio.wowreader.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Storage mounted or removed while the shelf is shown: the shelf checks its storage again.
 */
class MediaReceiver extends BroadcastReceiver {

	final MovableBookShelvesActivity activity;

	MediaReceiver(MovableBookShelvesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("wowReader.MovableBookShelvesActivity", "media event: " + intent.getAction());
		activity.recheckStorage();
	}
}
