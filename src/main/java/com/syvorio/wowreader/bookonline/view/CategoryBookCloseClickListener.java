/*
 * Keeps the page only to reach its activity; a click on any view finishes that activity.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

/**
 * Closes the category page by finishing the hosting activity.
 */
class CategoryBookCloseClickListener implements View.OnClickListener{
	final CategoryBookPageView page;
	
	CategoryBookCloseClickListener(CategoryBookPageView p) {
		page = p;
	}
	
	@Override
	public void onClick(View v) {
		page.activity.finish();
	}
}
