/*
 * Dialog click handler with an empty body; its button only closes the dialog in the default way.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

class UserFeedbackNoOpClickListener implements DialogInterface.OnClickListener {
	final UserFeedbackActivity activity;

	UserFeedbackNoOpClickListener(UserFeedbackActivity act) {
		activity = act;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

}
