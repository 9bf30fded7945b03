/*
 * LocalDataManager starts before FavoritesStore; both get the same context, and FavoritesStore
 * needs this call before any favourite is read or written.
 */
package com.syvorio.wowreader.bookonline.setup;

import android.content.Context;

import com.syvorio.wowreader.bookonline.local.FavoritesStore;
import com.syvorio.wowreader.bookonline.local.LocalDataManager;

/**
 * Starts the bookstore's local stores; called once from the application's onCreate.
 */
public class OnlineSetup {

    public static void init(Context context) {
        LocalDataManager.init(context);
        FavoritesStore.init(context);
    }
}
