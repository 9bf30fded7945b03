/*
 * When clicked, opens the device's wireless settings through HttpUtil, using the category page's
 * activity as the context.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

import com.syvorio.wowreader.bookonline.api.HttpUtil;

class SearchHelpClickListener implements View.OnClickListener {
	final CategoryBookPageView page;
	
	SearchHelpClickListener(CategoryBookPageView p) {
		page = p;
	}
	
	@Override
	public void onClick(View v) {
		HttpUtil.openWirelessSettings(page.activity);
	}
}
