/*
 * Applies item progress on the handler's thread: message 1 passes arg1 and arg2 to setItemProgress
 * of the adapter in obj; other codes are ignored.
 */
package com.syvorio.wowreader.bookonline.api;

import android.os.Handler;
import android.os.Message;

import com.syvorio.wowreader.bookonline.adapter.BaseBookAdapter;

class ItemUpdateHandler extends Handler{
    
    ItemUpdateHandler(BackgroundTask task) {
        owner = task;
    }

    private BackgroundTask owner;
    
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                
                 // obj must be a BaseBookAdapter, or the cast throws.
                 BaseBookAdapter adapter = (BaseBookAdapter) msg.obj;
                 adapter.setItemProgress(msg.arg1, msg.arg2);
                break;
            default:
                break;
        }
    }
}
