/*
 * Does nothing on click, so cancelling the clear-cache dialog leaves the caches and the running
 * app untouched.
 */
package com.syvorio.wowreader.bookonline;

import android.content.DialogInterface;

class CancelClearCacheListener implements DialogInterface.OnClickListener {
    final BookOnlineActivity activity;

    CancelClearCacheListener(BookOnlineActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
    }
}
