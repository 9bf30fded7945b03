/*
 * Routes content-provider requests for the single "book" path to ResourceDatabase. onCreate builds
 * the URI matcher, and each query, insert, update or delete call maps its URI to a type string,
 * resolves a database path for that type through AppConfig, and hands off to ResourceDatabase.
 * Exceptions are caught and printed, so callers get a failure value instead of a thrown error.
 */
package com.syvorio.wowreader.bookonline.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.syvorio.wowreader.bookonline.database.ResourceDatabase;
import com.syvorio.wowreader.bookonline.util.AppConfig;

public class ResourceProvider extends ContentProvider {
    private static final String TAG = "wowSearch:ResourceProvider";

    private String getProviderPath(String type) {
        return AppConfig.getDatabasePath(type);
    }

    /**
     * Code the matcher returns for the "book" path; getUriType turns it into the type string.
     */
    private static final int MATCHER_BOOK = 4;

    /**
     * Stays null until onCreate runs, and getUriType relies on it being set.
     */
    private UriMatcher uriMatcher = null;
    /**
     * Returns null for any URI that does not match, and that null is then passed on to
     * getProviderPath and the database calls.
     */
    private String getUriType(Uri uri) {
        String uriType = null;
        switch (uriMatcher.match(uri)) {
            case MATCHER_BOOK:
                uriType = "book";
                break;
        }
        return uriType;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Success gives 0, not a count of deleted rows; -1 means an exception was thrown.
        int result = -1;
        try {
            String uriType = getUriType(uri);
            String providerPath = getProviderPath(uriType);
            ResourceDatabase.deleteResource(providerPath, selection, uriType);
            result = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        try {
            String uriType = getUriType(uri);
            String providerPath = getProviderPath(uriType);
            boolean insertResult = ResourceDatabase.insertResource(providerPath, values, uriType);
            // On success the caller gets back the same URI it passed in, not a URI for a new row.
            if (!insertResult) {
                Log.d(TAG, "insert error ==================== ");
            } else {
                Log.d(TAG, "insert ok ==================== ");
                result = uri;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean onCreate() {
        // With NO_MATCH, the bare authority and unknown paths match as -1 and fall through to a
        // null type.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.syvorio.wowreader.bookonline.provider.resourceprovider", "book", MATCHER_BOOK);

        return true;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Stays null if resolving the path or the query throws.
        Cursor c = null;
        try {
            String uriType = getUriType(uri);
            String providerPath = getProviderPath(uriType);
            c = ResourceDatabase.queryResourceSorted(providerPath, selection, sortOrder, uriType);
        } catch (Exception e) {
            e.printStackTrace();
        }


        return c;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Uses the same 0 or -1 convention as delete.
        int result = -1;
        try {
            String uriType = getUriType(uri);
            String providerPath = getProviderPath(uriType);
            ResourceDatabase.updateResource(providerPath, values, selection, uriType);
            result = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
