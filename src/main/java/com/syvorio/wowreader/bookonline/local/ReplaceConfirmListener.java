/*
 * Positive-button handler of the replace dialog: it reports the item's status, then starts a fresh
 * DownloadTask with no chapter selection, so downloadInBackground queues the whole chapter list.
 */
package com.syvorio.wowreader.bookonline.local;

import android.content.DialogInterface;

import com.syvorio.wowreader.bookonline.data.BookItem;

class ReplaceConfirmListener implements DialogInterface.OnClickListener {
	final ResourceOperation owner;
	final BookItem item;
	
	ReplaceConfirmListener(ResourceOperation owner, BookItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.notifyStatus(item);
		owner.new DownloadTask().startDownload(item);
	}
}
