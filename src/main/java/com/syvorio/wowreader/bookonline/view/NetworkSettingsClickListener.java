/*
 * Opens the device's wireless settings from the top-channel page when its network settings link is
 * tapped.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

import com.syvorio.wowreader.bookonline.api.HttpUtil;

class NetworkSettingsClickListener implements View.OnClickListener {

    final TopChannelDetailPageView page;

    NetworkSettingsClickListener(TopChannelDetailPageView page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        HttpUtil.openWirelessSettings(page.activity);
    }

}
