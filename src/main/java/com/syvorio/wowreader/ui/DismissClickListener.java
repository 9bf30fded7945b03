/*
 * Dialog button handler with an empty onClick, so a click on its button runs no code of its own
 * beyond what the dialog itself does.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    
	final MovableBookShelvesActivity activity;
    
    DismissClickListener(MovableBookShelvesActivity activity){
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}

}
