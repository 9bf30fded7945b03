/*
 * Saves the file list's first visible row in the static savedSelection while the user scrolls.
 */
package com.syvorio.wowreader.ui;

import android.widget.AbsListView;

class BookOpenScrollListener implements AbsListView.OnScrollListener{
	
	final BookOpenActivity activity;
	
	BookOpenScrollListener(BookOpenActivity act)
	{
		activity = act;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Position 0 is never stored, so scrolling back to the top keeps the last nonzero
		// position.
		if (firstVisibleItem != 0)
		{
			BookOpenActivity.savedSelection = firstVisibleItem;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

}
