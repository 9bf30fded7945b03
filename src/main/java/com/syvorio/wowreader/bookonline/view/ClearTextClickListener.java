/*
 * Click handler that only posts empty message code 2 to the search page's mHandler, where the
 * actual work runs.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

class ClearTextClickListener implements android.view.View.OnClickListener {
	final CategorySearchPageView page;
	
	ClearTextClickListener(CategorySearchPageView page){
		this.page = page;
	}


	@Override
	public void onClick(View v) {
		page.mHandler.sendEmptyMessage(2);
	}
}
