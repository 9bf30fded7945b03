/*
 * Click handler that keeps the LocalCategoryPageView it was built with and, on each click,
 * finishes the activity held in that page's field.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

/**
 * Closes the whole activity, not just this page.
 */
class LocalCategoryFinishClickListener implements View.OnClickListener {
	final LocalCategoryPageView page;
	
	LocalCategoryFinishClickListener(LocalCategoryPageView page){
		this.page=page;
	}
	
	@Override
	public void onClick(View v) {
		page.activity.finish();
	}
}
