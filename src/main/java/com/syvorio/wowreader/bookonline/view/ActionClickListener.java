/*
 * Click listener for the search result page that opens the device's wireless settings through
 * HttpUtil, using the page's activity as the context.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

import com.syvorio.wowreader.bookonline.api.HttpUtil;

class ActionClickListener implements View.OnClickListener
{
    final CategorySearchResultPageView searchPage;
    
    ActionClickListener(CategorySearchResultPageView searchpageview)
    {
        searchPage = searchpageview;
    }
    
    public void onClick(View view)
    {
        HttpUtil.openWirelessSettings(searchPage.activity);
    }
}
