package com.syvorio.wowreader.bookonline.view;

import android.view.View;

import com.syvorio.wowreader.bookonline.api.HttpUtil;

class ActionClickListener2 implements View.OnClickListener
{
    final CategorySearchPageView backPage;
    ActionClickListener2(CategorySearchPageView searchpageview)
    {
        backPage = searchpageview;
    }

    public void onClick(View view)
    {
        HttpUtil.openWirelessSettings(backPage.activity);
    }
}
