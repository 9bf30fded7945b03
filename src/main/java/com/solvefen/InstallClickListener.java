/*
 * Dialog button handler that, on any button, passes the context and APK file it was built with to
 * ActivityStats.installApk.
 */
package com.solvefen;

import android.content.Context;
import android.content.DialogInterface;

import java.io.File;

class InstallClickListener implements DialogInterface.OnClickListener {
    private final Context context;

    private final File apkFile;

    InstallClickListener(Context context, File file) {
        this.context = context;
        apkFile = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActivityStats.installApk(context, apkFile);
    }
}
