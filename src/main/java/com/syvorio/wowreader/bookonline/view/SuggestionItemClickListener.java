/*
 * Handles a tap on a search suggestion. It hides the soft keyboard, copies the tapped item into
 * the search box and posts message code 1 to the page's mHandler, as the search button does, but
 * without checking for empty text.
 */
package com.syvorio.wowreader.bookonline.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

class SuggestionItemClickListener implements android.widget.AdapterView.OnItemClickListener {
	final CategorySearchPageView page;
	
	SuggestionItemClickListener(CategorySearchPageView page){
		this.page = page;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	      if (null == page.inputMethodManager) {
	        page.inputMethodManager = (InputMethodManager) page.activity.getApplicationContext()
	            .getSystemService(Context.INPUT_METHOD_SERVICE);
	      }
	      page.inputMethodManager.hideSoftInputFromWindow(page.getWindowToken(), 0);
	      // The adapter's items must be Strings; any other type makes this cast throw
	      // ClassCastException.
	      String str = (String) parent.getItemAtPosition(position);
	      Log.v(CategorySearchPageView.class.getSimpleName(),"str["+str+"]");
	      page.searchText.setText(str);
	      page.mHandler.sendEmptyMessage(1);
	}
}
