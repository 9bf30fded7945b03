/*
 * Dialog button listener that hands the click to MovableBookShelvesActivity.doBackPressed; the
 * dialog itself is not dismissed here.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

class QuitConfirmListener implements DialogInterface.OnClickListener {

	final MovableBookShelvesActivity activity;

	QuitConfirmListener(MovableBookShelvesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.doBackPressed();
	}
}
