/*
 * Handles messages posted by ResourceStarObservable and calls onStarUpdate on each registered
 * observer in list order.
 */
package com.syvorio.wowreader.bookonline.observer;

import android.os.Handler;
import android.os.Message;

class StarUpdateHandler extends Handler{
    final ResourceStarObservable owner;
    
    StarUpdateHandler(ResourceStarObservable owner) {
        this.owner = owner;
    }
    
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        // Matches MSG_UPDATE_STAR in ResourceStarObservable, so the two values must stay equal.
        case 1:
            int cnt = owner.mObservers.size();
            for (int i = 0; i < cnt; i++) {
                StarObserver topView = ((StarObserver)owner.mObservers.get(i));
                topView.onStarUpdate();
            }
            break;
        }
    }
}
