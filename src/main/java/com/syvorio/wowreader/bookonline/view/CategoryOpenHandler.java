/*
 * Handler bound to its creating thread's looper that forwards msg.arg1 to
 * CategoryListPageView.openCategoryPage; every other message code is ignored.
 */
package com.syvorio.wowreader.bookonline.view;

import android.os.Handler;
import android.os.Message;

class CategoryOpenHandler extends Handler {
	final CategoryListPageView owner;

	CategoryOpenHandler(CategoryListPageView owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		// A what of 1 comes from ItemClickListener; it opens the category page at arg1.
		switch (msg.what) {
		case 1:
			int index = msg.arg1;
			owner.openCategoryPage(index);
			break;

		default:
			break;
		}
	}
}
