/*
 * Keeps the HomePageView it is given at construction and reaches the activity to finish through
 * that page's activity field on every click.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

/**
 * Back button on the home page. It finishes the hosting activity.
 */
class HomeFinishClickListener implements View.OnClickListener {
	final HomePageView owner;
	
	HomeFinishClickListener(HomePageView o) {
		owner = o;
	}

	@Override
	public void onClick(View v) {
		owner.activity.finish();
	}
	
}
