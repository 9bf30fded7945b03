/*
 * Finishes the owning page's activity whenever the view this listener is attached to is clicked.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

class ExitClickListener implements View.OnClickListener {
	final CategoryListPageView owner;

	ExitClickListener(CategoryListPageView owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View arg0) {
		owner.activity.finish();
	}
}
