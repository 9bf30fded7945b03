/*
 * Runs on the looper of the thread that creates it and edits BookmarkPageView's list, reading its
 * adapter, paging fields and hostPage directly.
 */
package com.syvorio.wowreader.bookonline.view;

import android.os.Handler;
import android.os.Message;

import com.syvorio.wowreader.bookonline.adapter.BookListItem;

class BookmarkListUpdateHandler extends Handler {
	final BookmarkPageView owner;
	
	BookmarkListUpdateHandler(BookmarkPageView o) {
		super();
		owner = o;
	}

	@Override
	public void handleMessage(Message msg) {
		// Holds the adapter lock so these edits don't interleave with other code that synchronizes
		// on the same adapter.
		synchronized (owner.adapter) {
			// Code 1 removes the row in msg.obj. Code 2 refreshes when the last page is short of
			// mItemCount. Both refresh only while hostPage is attached.
			switch (msg.what) {
			case 1:
				// msg.obj must be a BookListItem, or the cast throws ClassCastException.
				owner.adapter.remove((BookListItem)msg.obj);
				if (owner.hostPage != null) {
					owner.refresh();
				}
				break;
			case 2:
				// Example: on page 3 of 3 with mItemCount 10 and 7 rows, refresh runs; on page 2
				// of 3 it does not.
				if (owner.currentPage == owner.maxPage && owner.adapter.getCount() < owner.mItemCount && owner.hostPage != null) {
					owner.refresh();
				}
				break;
			default:
				break;
			
			}
		}

	}
}
