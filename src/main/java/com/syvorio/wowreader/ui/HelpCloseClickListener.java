/*
 * Finishes the help activity when the view it is attached to is clicked.
 */
package com.syvorio.wowreader.ui;

import android.view.View;

class HelpCloseClickListener implements View.OnClickListener {

	final HelpActivity activity;

	HelpCloseClickListener(HelpActivity act) {
		activity = act;
		
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}

}
