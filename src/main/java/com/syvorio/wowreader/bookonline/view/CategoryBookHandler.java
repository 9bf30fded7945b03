/*
 * Routes messages that arrive on this handler's thread to the owning CategoryBookPageView: code 1
 * starts loading, code 2 ends a "more" load and code 3 ends a sort load; any other code is
 * ignored.
 */
package com.syvorio.wowreader.bookonline.view;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

class CategoryBookHandler extends Handler {
	final CategoryBookPageView page;
	
	CategoryBookHandler(CategoryBookPageView o) {
		super();
		page = o;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			page.startLoading();
			break;
		case 2:
			Log.v("CategoryBookPageView", "[MSG]more loading finish");
			// A pageCount of 0 means a fresh retry, so the page's full more-loaded handling runs;
			// otherwise only the footer's progress bar is swapped back for its indicator.
			if(page.pageCount == 0){
				page.onMoreLoaded();
			}else{
				page.moreProgress.setVisibility(View.GONE);
				page.moreIndicator.setVisibility(View.VISIBLE);
			}
			break;
		case 3:
			Log.v("CategoryBookPageView", "[MSG]sort loading finish");
			page.onSortLoaded();
			break;
		default:
			break;
		}
	}
}
