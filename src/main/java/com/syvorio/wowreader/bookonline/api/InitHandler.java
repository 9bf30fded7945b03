/*
 * Handler that, on message 0, calls ApiConfig.enableDisabledViews; every other message code is
 * ignored.
 */
package com.syvorio.wowreader.bookonline.api;

import android.os.Handler;
import android.os.Message;

final class InitHandler extends Handler {
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                ApiConfig.enableDisabledViews();
                break;
        }
    }
}
