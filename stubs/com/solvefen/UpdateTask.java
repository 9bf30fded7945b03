/*
 * Stand-in for the outside usage-statistics SDK's self-update task (com.solvefen), which is not
 * available here. The SDK's update server is unknown, so no update is ever found: start() runs
 * the UpdateWorker, and startUpdate only writes the request to the log.
 */
package com.solvefen;

import android.content.Context;
import android.util.Log;

class UpdateTask {
    private static final String TAG = "UpdateTask";

    final Context context;
    final String appKey;
    final String appVersion;
    final String deviceId;
    final String extra;
    final String channel;

    /** Folder and file name of the downloaded package, used by InstallHandler; set by a download. */
    String apkDir;
    String apkName;
    boolean installable = true;
    /** One of the ModeCode values. */
    int mode = ModeCode.modeDefault;
    /** Set when an update was found and waits to be downloaded. */
    boolean pending;

    UpdateTask(Context context, String appKey, String appVersion, String deviceId, String extra, String channel) {
        this.context = context;
        this.appKey = appKey;
        this.appVersion = appVersion;
        this.deviceId = deviceId;
        this.extra = extra;
        this.channel = channel;
    }

    void start() {
        new UpdateWorker(this).start();
    }

    /** interactive: the user asked for the update. */
    void startUpdate(boolean interactive) {
        Log.i(TAG, "update request app key '" + appKey + "' version " + appVersion + " channel '" + channel
                + "' interactive " + interactive + ": no update server");
    }
}
