/*
 * Opens the device's wireless settings from the chapter page's load-failed link, for when the
 * chapter list could not be fetched.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

import com.syvorio.wowreader.bookonline.api.HttpUtil;

class LoadFailedSettingsClickListener implements View.OnClickListener {

    final BookChapterDetailView page;

    LoadFailedSettingsClickListener(BookChapterDetailView page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        HttpUtil.openWirelessSettings(page.activity);
    }

}
