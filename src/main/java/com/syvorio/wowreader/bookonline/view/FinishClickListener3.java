package com.syvorio.wowreader.bookonline.view;

import android.view.View;

/**
 * Back button on the home page. It finishes the hosting activity.
 */
class FinishClickListener3 implements View.OnClickListener {
	final HomePageView owner;
	
	FinishClickListener3(HomePageView o) {
		owner = o;
	}

	@Override
	public void onClick(View v) {
		owner.activity.finish();
	}
	
}
