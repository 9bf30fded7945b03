package com.syvorio.wowreader.ui;

import android.app.Activity;

import com.syvorio.wowreader.service.ServiceCallback;

/**
 * The callbacks do nothing here; override them to react to service events.
 */
public class ServiceCallbackActivity extends Activity implements ServiceCallback {
	@Override
	public void onServiceMessage(String message) {}

	@Override
	public void onServiceStateChanged() {}

	@Override
	public void onBookUpdating(String path) {}

	@Override
	public void onBookUpdated() {}
}
