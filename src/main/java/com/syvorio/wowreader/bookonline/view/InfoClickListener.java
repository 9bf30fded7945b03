/*
 * Click handler that passes the owning page's activity to HttpUtil.openWirelessSettings, so the
 * owner must already hold an activity when the click arrives.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

import com.syvorio.wowreader.bookonline.api.HttpUtil;

class InfoClickListener implements View.OnClickListener {
	final CategoryListPageView owner;

	InfoClickListener(CategoryListPageView owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View arg0) {
		HttpUtil.openWirelessSettings(owner.activity);
	}
}
