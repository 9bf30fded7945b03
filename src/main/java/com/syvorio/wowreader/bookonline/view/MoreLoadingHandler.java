/*
 * Handles the end of a more-loading pass for TopChannelDetailPageView; only what 0 is acted on.
 */
package com.syvorio.wowreader.bookonline.view;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

class MoreLoadingHandler extends Handler {

    final TopChannelDetailPageView page;

    MoreLoadingHandler(TopChannelDetailPageView page) {
        this.page = page;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 0:
            Log.v("TopChannelDetailPageView", "[MSG]more loading finish");
            // With pendingCount at 0 the next page is appended; otherwise the loading spinner is
            // hidden and the more indicator shown instead.
            if (page.pendingCount == 0) {
                page.appendNextPage();
            } else {
                // show more indicator
                page.moreLoading.setVisibility(View.GONE);
                page.moreIndicator.setVisibility(View.VISIBLE);
            }
            break;
        default:
            break;
        }
    }

}
