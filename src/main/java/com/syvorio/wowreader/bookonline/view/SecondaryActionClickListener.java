/*
 * Click handler that only calls resumeAll on the local category page and keeps no state of its
 * own.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

class SecondaryActionClickListener implements android.view.View.OnClickListener {
	final LocalCategoryPageView page;
	
	SecondaryActionClickListener(LocalCategoryPageView page){
		this.page=page;
	}

	@Override
	public void onClick(View v) {
        page.resumeAll();
      }
}
