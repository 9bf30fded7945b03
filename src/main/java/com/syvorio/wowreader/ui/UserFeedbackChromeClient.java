/*
 * Chrome client for the feedback web view whose alert hook passes straight to the default
 * handling, so JavaScript alerts behave as in a plain WebChromeClient.
 */
package com.syvorio.wowreader.ui;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class UserFeedbackChromeClient extends WebChromeClient {

	final UserFeedbackActivity activity;

	UserFeedbackChromeClient(UserFeedbackActivity act) {
		super();
		activity = act;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			final JsResult result) {
		return super.onJsAlert(view, url, message, result);
	}
}
