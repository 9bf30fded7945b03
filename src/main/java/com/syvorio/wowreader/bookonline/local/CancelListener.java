/*
 * Negative-button handler for the replace dialog built in ResourceOperation.download; the click
 * does no work beyond the dialog's own dismissal.
 */
package com.syvorio.wowreader.bookonline.local;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {
	final ResourceOperation owner;
	
	CancelListener(ResourceOperation owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
}
