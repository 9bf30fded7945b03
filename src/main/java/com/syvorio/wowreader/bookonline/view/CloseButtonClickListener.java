/*
 * Closes the host activity by calling finish when the top-channel page's close button is tapped.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

class CloseButtonClickListener implements View.OnClickListener {

    final TopChannelDetailPageView page;

    CloseButtonClickListener(TopChannelDetailPageView page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        page.activity.finish();
    }

}
