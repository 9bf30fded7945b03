/*
 * Runs when the user confirms clearing the cache: it deletes the cache directory and the image
 * temp directory, then ends the whole process with System.exit(0).
 */
package com.syvorio.wowreader.bookonline;

import android.content.DialogInterface;

import com.syvorio.wowreader.bookonline.util.AppConfig;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

class ClearCacheConfirmListener implements DialogInterface.OnClickListener {
    final BookOnlineActivity activity;

    ClearCacheConfirmListener(BookOnlineActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        ResourceHelper.deleteRecursively(AppConfig.getCacheDir());
        ResourceHelper.deleteRecursively(AppConfig.getImageTempDir());
        System.exit(0);
    }
}
