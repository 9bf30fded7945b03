/*
 * Click handler that only calls showDownloadingTab on the local category page and keeps no state
 * of its own.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

class QuinaryActionClickListener implements android.view.View.OnClickListener {
	final LocalCategoryPageView page;
	
	QuinaryActionClickListener(LocalCategoryPageView page){
		this.page=page;
	}

	@Override
	public void onClick(View v) {
		page.showDownloadingTab();
      }
}
