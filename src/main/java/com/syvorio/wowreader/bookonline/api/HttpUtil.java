/*
 * Network helpers for the reader activity: a connectivity check over all interfaces, a prompt to
 * open wireless settings when offline, a fire-and-forget GET request, and dismissal of the shared
 * prompt dialog. checkNetworkOrPrompt reads the static networkDialog to avoid stacking a second
 * prompt while one is showing, and posts NetworkSettingPrompt to the UI thread.
 */
package com.syvorio.wowreader.bookonline.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import com.syvorio.wowreader.bookonline.BookOnlineActivity;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpUtil {
    private static final String TAG = "HttpUtil";

    /**
     * Returns true at the first connected interface of any type; a null array or no connected
     * interface gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] nis = cm.getAllNetworkInfo();
        if (nis != null) {
            for (NetworkInfo ni: nis) {
                if (ni != null && ni.isConnected()) {
                	Log.d(TAG, ni.getTypeName() + " ========================= is connected");
                    return true;
                } 
            }
        } 

        Log.d(TAG, "no =============================== connection");

        return false;
    }

    static AlertDialog networkDialog = null;
    /**
     * Returns false whenever offline, whether or not a prompt was shown. The context must be a
     * BookOnlineActivity, or the cast throws ClassCastException.
     */
    public static boolean checkNetworkOrPrompt(Context context) {
        if (!isNetworkConnected(context)) {
            if (networkDialog != null && networkDialog.isShowing()) {
                return false;
            }

            BookOnlineActivity uiContext = (BookOnlineActivity) context;
            // No prompt is posted for an activity that is finishing.
            if (uiContext.isFinishing()) {
            	Log.d(TAG, "activity ------------------------------ destroy");
                return false;
            }

            // Posted with runOnUiThread because Android dialogs must be created on the UI thread.
            uiContext.runOnUiThread(new NetworkSettingPrompt(uiContext));
            return false;
        }

        return true;
    }

    public static void openWirelessSettings(Context context) {
        Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        context.startActivity(i);
    }

    /**
     * Blocks the calling thread until the request completes; the response is discarded and every
     * exception is swallowed.
     */
    public static void sendGetRequest(String url) {
        try {
            HttpGet request = new HttpGet(url);
            DefaultHttpClient client = new DefaultHttpClient();

            client.execute(request);
        } catch (Exception e) {
        }
    }

    /**
     * Exceptions raised by dismiss are printed, not passed on.
     */
    public static void dismissNetworkDialog() {
        try {
            if (networkDialog != null && networkDialog.isShowing()) {
                networkDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
