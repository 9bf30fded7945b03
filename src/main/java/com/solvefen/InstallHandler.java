/*
 * Handler that ignores the message content and launches the package installer for the file at the
 * updater's apkDir/apkName through a view intent with the APK MIME type. It reads the directory,
 * name and context from the shared UpdateTask when the message arrives. On failure it records that
 * the update cannot be installed.
 */
package com.solvefen;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

class InstallHandler extends Handler {
    final UpdateTask updater;

    InstallHandler(UpdateTask updater) {
        this.updater = updater;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            Intent instIntent = new Intent(Intent.ACTION_VIEW);
            instIntent.setDataAndType(Uri.parse("file://" + updater.apkDir + "/"
                    + updater.apkName),
                    "application/vnd.android.package-archive");
            updater.context.startActivity(instIntent);
        } catch (Exception e) {
            Log.e("can not install", e.getMessage());
            // Any failure while building or starting the intent leaves installable false on the
            // shared UpdateTask, so later code can tell that installing failed.
            updater.installable = false;
        }
    }
}
