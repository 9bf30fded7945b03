/*
 * Item click listener for CategoryBookPageView that records the tapped row in the activity's
 * navigator and navigates through the page's mViews.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;
import android.widget.AdapterView;

import com.syvorio.wowreader.bookonline.adapter.BookListItem;

/**
 * Opens the detail page for the tapped row. Back stays allowed so the user can return here. The
 * route is the current route plus "/DETAIL_BOOK", e.g. "/a" gives "/a/DETAIL_BOOK".
 */
class CategoryBookClickListener implements AdapterView.OnItemClickListener {
	final CategoryBookPageView page;
	
	CategoryBookClickListener(CategoryBookPageView p) {
		page = p;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		page.activity.getNavigator().setBackAllowed(true);
		// getItem must return a BookListItem, or the cast throws.
		page.activity.getNavigator().setCurrentList((BookListItem)(page.bookListAdapter.getItem(position)));
		// detailMode is set before the route is built from it, so these two steps must keep this
		// order.
		page.detailMode = "DETAIL_BOOK";
		String detailRoute = page.activity.getNavigator().getRoute()+"/"+page.detailMode;
		page.mViews.navigateTo(detailRoute);
	}
}
