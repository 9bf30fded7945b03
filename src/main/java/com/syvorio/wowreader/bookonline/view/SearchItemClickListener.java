/*
 * Opens the detail page for a tapped search result: hides the keyboard, allows going back, stores
 * the adapter item at that position as the navigator's current list, and navigates one level
 * deeper.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.syvorio.wowreader.bookonline.adapter.BookListItem;

class SearchItemClickListener implements AdapterView.OnItemClickListener
{
    final CategorySearchResultPageView searchPage;
    
    SearchItemClickListener(CategorySearchResultPageView searchpageview)
    {
        searchPage = searchpageview;
    }

    public void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        if(searchPage.inputMethodManager == null)
            searchPage.inputMethodManager = (InputMethodManager)searchPage.activity.getApplicationContext().getSystemService("input_method");
        searchPage.inputMethodManager.hideSoftInputFromWindow(searchPage.getWindowToken(), 0);
        searchPage.activity.getNavigator().setBackAllowed(true);
        searchPage.activity.getNavigator().setCurrentList((BookListItem)searchPage.adapter.getItem(i));
        searchPage.currentPageName = "DETAIL_BOOK";
        // The target extends the navigator's route by DETAIL_BOOK; e.g. a route of
        // /SEARCH_BOOK/SEARCH_RESULT_BOOK becomes /SEARCH_BOOK/SEARCH_RESULT_BOOK/DETAIL_BOOK.
        String s = searchPage.activity.getNavigator().getRoute() + "/" + searchPage.currentPageName;
        searchPage.pageContainer.navigateTo(s);
    }
}
