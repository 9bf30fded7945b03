/*
 * Click handler that only calls reloadDownloaded on the local category page and keeps no state of
 * its own.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

class QuaternaryActionClickListener implements android.view.View.OnClickListener {
	final LocalCategoryPageView page;
	
	QuaternaryActionClickListener(LocalCategoryPageView page){
		this.page=page;
	}

	@Override
	public void onClick(View v) {
        page.reloadDownloaded();
      }
}
