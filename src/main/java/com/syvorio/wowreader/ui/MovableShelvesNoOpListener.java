/*
 * Dialog click listener tied to MovableBookShelvesActivity; onClick does nothing and the stored
 * activity is never read.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

class MovableShelvesNoOpListener implements DialogInterface.OnClickListener {
	
	final MovableBookShelvesActivity activity;
	
	MovableShelvesNoOpListener(MovableBookShelvesActivity a) {
		activity = a;
	}
	
	@Override
	public void onClick(DialogInterface arg0, int which)
	{

	}
}
