/*
 * Shows HomePageView's load-failure panel with the generic data-error text and its action when
 * message 1 arrives; other codes are ignored.
 */
package com.syvorio.wowreader.bookonline.view;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.syvorio.wowreader.R;

class ErrorMessageHandler extends Handler {
	final HomePageView owner;
	
	ErrorMessageHandler(HomePageView o) {
		super();
		owner = o;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:				
			owner.loadFailedMessage.setText(owner.activity.getString(R.string.get_data_error));
			owner.loadFailedLayout.setVisibility(View.VISIBLE);
			owner.loadFailedAction.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
}
