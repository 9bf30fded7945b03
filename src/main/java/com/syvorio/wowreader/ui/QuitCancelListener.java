/*
 * Dialog button listener whose click only dismisses the dialog and leaves
 * MovableBookShelvesActivity as it was.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

class QuitCancelListener implements DialogInterface.OnClickListener {

	final MovableBookShelvesActivity activity;

	QuitCancelListener(MovableBookShelvesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
