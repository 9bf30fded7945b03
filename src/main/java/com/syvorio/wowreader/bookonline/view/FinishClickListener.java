/*
 * Click listener that finishes the search result page's activity, closing the screen.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

class FinishClickListener implements View.OnClickListener
{
    final CategorySearchResultPageView searchPage;
    
    FinishClickListener(CategorySearchResultPageView searchpageview)
    {
        searchPage = searchpageview;
    }
    
    public void onClick(View view)
    {
        searchPage.activity.finish();
    }
}
