/*
 * Handler tied to a ServiceDownloadHandler through outer; it recognizes message code 1 and takes
 * no action for any message.
 */
package com.syvorio.wowreader.bookonline.service.downloadservice;

import android.os.Handler;
import android.os.Message;

class ServiceHandler extends Handler {
    final ServiceDownloadHandler outer;

    ServiceHandler(ServiceDownloadHandler outer) {
        this.outer = outer;
    }

    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            break;
        }
    }
}
