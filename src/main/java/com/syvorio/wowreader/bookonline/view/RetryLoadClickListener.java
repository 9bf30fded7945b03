/*
 * Retries loading more items: zeroes pendingCount, shows the loading indicator and starts a new
 * LoadMoreTask on the page.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

class RetryLoadClickListener implements View.OnClickListener {

    final TopChannelDetailPageView page;

    RetryLoadClickListener(TopChannelDetailPageView page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {

        page.pendingCount = 0;

        page.showLoadingIndicator();
        page.new LoadMoreTask().start();
    }

}
