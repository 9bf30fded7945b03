/*
 * Applies a downloaded thumbnail on the handler's thread: message 0 refreshes row arg1 of the
 * BaseBookAdapter in obj.
 */
package com.syvorio.wowreader.bookonline.api;

import android.os.Handler;
import android.os.Message;

import com.syvorio.wowreader.bookonline.adapter.BaseBookAdapter;

class ThumbnailHandler extends Handler{
    
    ThumbnailHandler(ThumbnailDownloader t) {
        this.t = t;
    }

    private ThumbnailDownloader t;
    
    
    public void handleMessage(Message msg){
              switch (msg.what) {
                  case 0:
                      BaseBookAdapter adapter = (BaseBookAdapter) msg.obj;
                      adapter.refreshItem(msg.arg1);
                      // Read when the message is handled, so it may be null after reset; then only
                      // the row refresh happens.
                      if(t.adapter != null)
                          t.adapter.notifyDataSetChanged();
                      break;
                  default:
                      break;
              }
    }
    
}
