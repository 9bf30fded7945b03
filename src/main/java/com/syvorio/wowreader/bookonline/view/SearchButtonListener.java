/*
 * Hides the soft keyboard, fetching and caching the InputMethodManager on the page at first use,
 * then posts message 2 only when the search text is non-empty; SearchHandler turns 2 into a search
 * for that text, while empty text just closes the keyboard.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

class SearchButtonListener implements View.OnClickListener
{
    final CategorySearchResultPageView searchPage;
    SearchButtonListener(CategorySearchResultPageView searchpageview)
    {
        searchPage = searchpageview;
    }
    
    public void onClick(View view)
    {
        if(searchPage.inputMethodManager == null)
        {
            searchPage.inputMethodManager = (InputMethodManager)searchPage.activity.getApplicationContext().getSystemService("input_method");
        }
        searchPage.inputMethodManager.hideSoftInputFromWindow(searchPage.getWindowToken(), 0);
        if(searchPage.searchText.getText().length() > 0)
            searchPage.mHandler.sendEmptyMessage(2);
    }
}
