/*
 * Posts message 1 to the result page's mHandler; in SearchHandler that code clears the keyword and
 * navigates to /SEARCH_BOOK.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

class ClearSearchListener implements View.OnClickListener
{
    final CategorySearchResultPageView searchPage;
    ClearSearchListener(CategorySearchResultPageView searchpageview)
    {
        searchPage = searchpageview;
    }
    
    public void onClick(View view)
    {
        searchPage.mHandler.sendEmptyMessage(1);
    }
}
