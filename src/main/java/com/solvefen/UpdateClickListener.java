/*
 * Dialog button handler that starts a new update check. It builds an UpdateTask from its stored
 * context, app key and channel, adding the app version and device id read through DeviceUtils and
 * an empty string as the fourth argument.
 */
package com.solvefen;

import android.content.Context;
import android.content.DialogInterface;

class UpdateClickListener implements DialogInterface.OnClickListener {
    private final Context context;

    private final String appKey;

    private final String channel;

    UpdateClickListener(Context context, String appKey,
                        String channel) {
        this.context = context;
        this.appKey = appKey;
        this.channel = channel;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UpdateTask task = new UpdateTask(context, appKey,
                DeviceUtils.getAppVersion(context),
                DeviceUtils.getDeviceId(context), "", channel);
        // Each click builds and starts its own UpdateTask instance.
        task.start();
    }
}
