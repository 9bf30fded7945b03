package com.syvorio.wowreader.bookonline.view;

import android.view.View;

/**
 * Closes the category page by finishing the hosting activity.
 */
class CloseClickListener2 implements View.OnClickListener{
	final CategoryBookPageView page;
	
	CloseClickListener2(CategoryBookPageView p) {
		page = p;
	}
	
	@Override
	public void onClick(View v) {
		page.activity.finish();
	}
}
