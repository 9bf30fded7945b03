/*
 * Shows the page's loading indicator, then starts a fresh SortLoadTask of that page; each click
 * starts another task.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

class SearchStartListener implements View.OnClickListener
{
    final CategorySearchResultPageView searchPage;
    
    SearchStartListener(CategorySearchResultPageView searchpageview)
    {
        searchPage = searchpageview;
    }
    
    public void onClick(View view)
    {
        searchPage.showMoreLoading();
        searchPage.new SortLoadTask().start();
    }
}
