/*
 * Handler that turns the what == 1 messages, which TopChannelItemClickListener sends, into
 * openTopDetail calls on the TopChannelPageView it was built with.
 */
package com.syvorio.wowreader.bookonline.view;

import android.os.Handler;
import android.os.Message;

class TopChannelOpenHandler extends Handler {
    final TopChannelPageView owner;

    TopChannelOpenHandler(TopChannelPageView pageView) {
        owner = pageView;
    }

    @Override
    public void handleMessage(Message message) {
        // Only what == 1 is acted on, and arg1 carries the clicked list position. All other
        // messages are ignored.
        switch (message.what) {
            default:
                return;
            case 1:
                owner.openTopDetail(message.arg1);
        }
    }
}
