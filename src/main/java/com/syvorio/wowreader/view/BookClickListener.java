/*
 * Forwards item clicks from the drag grid to the shelf view's onBookClicked, with log lines around
 * the call.
 */
package com.syvorio.wowreader.view;

import android.util.Log;
import android.view.View;

import com.syvorio.paging.DragGridView;

class BookClickListener implements DragGridView.OnItemClickListener {
	final MovableBookShelfView bookView;
	
	BookClickListener(MovableBookShelfView bookView) {
		this.bookView = bookView;
	}
	
	@Override
	public void onItemClick(DragGridView parent, View v, int position) {
		Log.v("wowReader.MovableBookShelfView", "Begin click book!");
		bookView.onBookClicked(parent, v, position);
		Log.v("wowReader.MovableBookShelfView", "End click book!");
	}
	
}
