/*
 * When clicked, opens the device's wireless settings through HttpUtil, using HomePageView's
 * activity as the context.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

import com.syvorio.wowreader.bookonline.api.HttpUtil;

class ShowHelpClickListener implements View.OnClickListener{
	final HomePageView owner;
	
	ShowHelpClickListener(HomePageView o) {
		owner = o;
	}

	@Override
	public void onClick(View v) {
		HttpUtil.openWirelessSettings(owner.activity);
	}
	
}
