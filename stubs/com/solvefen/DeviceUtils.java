/*
 * Stand-in for the outside usage-statistics SDK's device helpers (com.solvefen), which are not
 * available here: the app's version name and the device's Android id.
 */
package com.solvefen;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

class DeviceUtils {
    static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }
}
