/*
 * Each call builds a new IntentFilter matching only CONNECTIVITY_ACTION, so one caller's changes
 * to it never reach another.
 */
package com.syvorio.wowreader.bookonline.media;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Filter for connectivity changes; the broadcast is sticky, so a receiver gets the current state
 * as soon as it registers.
 */
public class NetworkReceiverFilter {

    public static IntentFilter getFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }
}
