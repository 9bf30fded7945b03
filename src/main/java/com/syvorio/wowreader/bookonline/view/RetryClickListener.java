/*
 * Retries a load by showing the loading state and starting a MoreLoadTask.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

class RetryClickListener implements View.OnClickListener {
	final CategoryBookPageView page;
	
	RetryClickListener(CategoryBookPageView p) {
		page = p;
	}

	@Override
	public void onClick(View v) {
		// A pageCount of 0 makes CategoryBookHandler's message 2 call onMoreLoaded.
		page.pageCount = 0;
		page.showLoadingState();
		page.new MoreLoadTask().start();
	}
}
