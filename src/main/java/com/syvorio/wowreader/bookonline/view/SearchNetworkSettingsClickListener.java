/*
 * Click handler of the search page that, on every click, passes the page's activity to
 * HttpUtil.openWirelessSettings as the context to open the settings from.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

import com.syvorio.wowreader.bookonline.api.HttpUtil;

class SearchNetworkSettingsClickListener implements View.OnClickListener
{
    /**
     * Only the activity field of this page is used.
     */
    final CategorySearchPageView backPage;
    SearchNetworkSettingsClickListener(CategorySearchPageView searchpageview)
    {
        backPage = searchpageview;
    }

    public void onClick(View view)
    {
        HttpUtil.openWirelessSettings(backPage.activity);
    }
}
