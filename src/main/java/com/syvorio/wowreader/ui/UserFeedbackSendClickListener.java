/*
 * On a click, records the "WR_feedback" event with ActivityStats, then finishes the feedback
 * activity.
 */
package com.syvorio.wowreader.ui;

import android.view.View;

import com.solvefen.ActivityStats;

class UserFeedbackSendClickListener implements View.OnClickListener {
	final UserFeedbackActivity activity;

	UserFeedbackSendClickListener(UserFeedbackActivity act) {
		activity = act;
	}

	@Override
	public void onClick(View v) {
		ActivityStats.onEvent(activity,"WR_feedback");
		activity.finish();
	}
}
