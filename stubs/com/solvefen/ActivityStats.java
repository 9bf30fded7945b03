/*
 * Stand-in for the outside usage-statistics SDK's agent class (com.solvefen), which is not
 * available here. It sends nothing: each call is written to the log. The update and online
 * config messages of MessageDispatcher and the APK install of InstallClickListener are logged
 * too.
 */
package com.solvefen;

import android.content.Context;
import android.util.Log;

import java.io.File;

import org.json.JSONObject;

public class ActivityStats {
    private static final String TAG = "ActivityStats";

    public static final ActivityStats DEFAULT = new ActivityStats();

    /** Turns on the SDK's crash reports. */
    public static void onError(Context context) {
        Log.i(TAG, "onError " + context.getClass().getName());
    }

    public static void updateOnlineConfig(Context context) {
        Log.i(TAG, "updateOnlineConfig " + context.getClass().getName());
    }

    public static void setChannel(Context context, String channel) {
        Log.i(TAG, "setChannel '" + channel + "'");
    }

    /** Sets the report policy, one of the UpdatePolicy values. */
    public static void setReportPolicy(Context context, int policy) {
        Log.i(TAG, "setReportPolicy " + policy);
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause " + context.getClass().getName());
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume " + context.getClass().getName());
    }

    public static void onEvent(Context context, String event) {
        Log.i(TAG, "onEvent " + event);
    }

    public static void onEvent(Context context, String event, String label) {
        Log.i(TAG, "onEvent " + event + " " + label);
    }

    static void handleUpdate(ActivityStats mode, Context context, JSONObject message) {
        Log.i(TAG, "update " + message);
    }

    static void handleOnlineConfig(ActivityStats mode, Context context, JSONObject message) {
        Log.i(TAG, "online config " + message);
    }

    static void handleDefault(ActivityStats mode, Context context, JSONObject message) {
        Log.i(TAG, "message " + message);
    }

    static void installApk(Context context, File apkFile) {
        Log.i(TAG, "install " + apkFile);
    }
}
