/*
 * Turns a tap on a top-channel list row into a message on the owning page's mHandler, so the
 * detail is opened when that handler's thread gets to the message.
 */
package com.syvorio.wowreader.bookonline.view;

import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

class TopChannelItemClickListener implements AdapterView.OnItemClickListener {

    final TopChannelPageView owner;

    TopChannelItemClickListener(TopChannelPageView pageView) {
        owner = pageView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes the position through the owner's handler instead of calling it directly. The
        // value what = 1 must match the code TopChannelOpenHandler turns into openTopDetail.
        Message message = new Message();
        // Only the position is sent; the row view and the id are dropped, e.g. a tap on the third
        // row sends arg1 = 2.
        message.arg1 = position;
        message.what = 1;
        owner.mHandler.sendMessage(message);
    }

}
