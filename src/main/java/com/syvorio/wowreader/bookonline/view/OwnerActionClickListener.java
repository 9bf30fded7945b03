/*
 * On every click, passes the owning TopChannelPageView's activity to
 * HttpUtil.openWirelessSettings.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

import com.syvorio.wowreader.bookonline.api.HttpUtil;

class OwnerActionClickListener implements View.OnClickListener {
    final TopChannelPageView owner;

    OwnerActionClickListener(TopChannelPageView pageView) {
        owner = pageView;
    }

    @Override
    public void onClick(View view) {
        HttpUtil.openWirelessSettings(owner.activity);
    }
}
