/*
 * Forwards a list item click to the owning page's handler as a message, so the click is processed
 * by that handler rather than inside this listener.
 */
package com.syvorio.wowreader.bookonline.view;

import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

class ItemClickListener implements AdapterView.OnItemClickListener {
	final CategoryListPageView owner;

	ItemClickListener(CategoryListPageView owner) {
		this.owner = owner;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Message message = new Message();
		message.arg1 = arg2;
		// what 1 is the message code the handler switches on; arg1 carries the clicked position.
		message.what = 1;

		owner.mHandler.sendMessage(message);
	}
}
