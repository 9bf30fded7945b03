/*
 * Handles a tap on a book in HomePageView's expandable category list by storing it as the
 * navigator's current list, with back navigation allowed, and opening the book detail page.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;
import android.widget.ExpandableListView;

import com.syvorio.wowreader.bookonline.adapter.BookListItem;

class ChildItemClickListener implements ExpandableListView.OnChildClickListener {
	final HomePageView owner;
	
	ChildItemClickListener(HomePageView o) {
		owner = o;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		BookListItem book = owner.categoryAdapter.getChild(
				groupPosition, childPosition);
		owner.activity.getNavigator().setBackAllowed(true);
		owner.activity.getNavigator().setCurrentList(book);
		owner.mainView.navigateTo("/DETAIL_BOOK");
		// Returning false reports the click as not consumed.
		return false;
	}
}
