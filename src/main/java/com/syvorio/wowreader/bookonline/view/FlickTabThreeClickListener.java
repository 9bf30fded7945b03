/*
 * Click handler for the third sort tab: it sets pageCount to 1, highlights sortSizeButton and
 * resets the other two buttons, then shows the loading indicator and starts a SortLoadTask with
 * sort style 3.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

import com.syvorio.wowreader.R;

class FlickTabThreeClickListener implements View.OnClickListener {
	final CategoryBookPageView page;
	
	FlickTabThreeClickListener(CategoryBookPageView p) {
		page = p;
	}

	@Override
	public void onClick(View v) {
		page.pageCount = 1;
		page.hotButton.setBackgroundResource(R.drawable.common_flickbtn_bg_normal);
		page.latestButton.setBackgroundResource(R.drawable.common_flickbtn_bg_normal);
		page.sortSizeButton.setBackgroundResource(R.drawable.special_flickbtn_bg_normal);
		page.mSortStyle = 3;
		page.showLoadingIndicator();
		page.new SortLoadTask().start(page.mSortStyle);
	}
}
