/*
 * Search button handler. When the search text is non-empty, it hides the soft keyboard and posts
 * message code 1 to the page's mHandler; empty text does nothing.
 */
package com.syvorio.wowreader.bookonline.view;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class SearchClickListener implements View.OnClickListener {
	final CategorySearchPageView page;
	
	SearchClickListener(CategorySearchPageView page){
		this.page=page;
	}
	
	@Override
	public void onClick(View v) {
		if (page.searchText.getText().length() > 0) {
			// The input method manager is looked up once and cached on the page, which the
			// suggestion listener also reuses.
			if (null == page.inputMethodManager) {
				page.inputMethodManager = (InputMethodManager) page.activity.getApplicationContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			}
			page.inputMethodManager.hideSoftInputFromWindow(page.getWindowToken(), 0);
			page.mHandler.sendEmptyMessage(1);
		}
	}
}
