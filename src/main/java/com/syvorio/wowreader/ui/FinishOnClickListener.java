/*
 * Closes the AboutActivity it was built with whenever the view it is attached to is clicked.
 */
package com.syvorio.wowreader.ui;

import android.view.View;

class FinishOnClickListener implements View.OnClickListener {

	final AboutActivity activity;

	FinishOnClickListener(AboutActivity activity) {
	    this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.finish();
	}
}
