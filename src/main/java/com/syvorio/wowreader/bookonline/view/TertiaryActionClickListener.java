/*
 * Click handler that only calls pauseAll on the local category page and keeps no state of its own.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

class TertiaryActionClickListener implements android.view.View.OnClickListener {
	final LocalCategoryPageView page;
	
	TertiaryActionClickListener(LocalCategoryPageView page){
		this.page=page;
	}

	@Override
	public void onClick(View v) {
        page.pauseAll();
      }
}
