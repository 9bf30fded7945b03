/*
 * One static SQLiteOpenHelper, made once by init, serves every instance, so add, remove, find and
 * list throw a NullPointerException if init has not run. Rows hold the book id as primary key, the
 * item's JSON text and the time it was added, and are turned back into items through ItemFactory
 * and parseJson.
 */
package com.syvorio.wowreader.bookonline.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syvorio.wowreader.bookonline.online.DataItemBase;
import com.syvorio.wowreader.bookonline.online.ItemFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Online favourites: book id to the item's raw JSON, kept in the app's private database so they
 * survive storage card changes. init(Context) must run first (OnlineSetup.init).
 */
public class FavoritesStore {
    private static final String TAG = "FavoritesStore";
    private static final String DATABASE_NAME = "online_favorites.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "favorites";

    private static SQLiteOpenHelper helper = null;

    public static synchronized void init(Context context) {
        if (helper == null) {
            // The application context keeps the long-lived helper from holding on to an activity.
            helper = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // The primary key on id is what makes add's conflict replace an existing
                    // favourite instead of adding a second row.
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
                            + " (id INTEGER PRIMARY KEY, json_string TEXT NOT NULL, added INTEGER NOT NULL)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
    }

    /**
     * Adds the book, or replaces its stored JSON when it is already a favourite.
     */
    public void add(long id, String json) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("json_string", json);
        // added is reset on every add, so adding a book again moves it to the front of list.
        values.put("added", System.currentTimeMillis());
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void remove(long id) {
        // Removing an id that is not stored deletes nothing and raises no error.
        helper.getWritableDatabase().delete(TABLE, "id = ?", new String[] { String.valueOf(id) });
    }

    /**
     * The favourite with this id, or null when it is not a favourite.
     */
    public DataItemBase find(long id) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] { "json_string" },
                "id = ?", new String[] { String.valueOf(id) }, null, null, null);
        try {
            // The primary key allows at most one row; a row whose JSON fails to parse also yields
            // null.
            return cursor.moveToFirst() ? toItem(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Every favourite, the most recently added first. Entries whose JSON no longer parses are
     * skipped.
     */
    public List list() {
        List items = new ArrayList();
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] { "json_string" },
                null, null, null, null, "added DESC");
        try {
            while (cursor.moveToNext()) {
                DataItemBase item = toItem(cursor.getString(0));
                if (item != null) {
                    items.add(item);
                }
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    private static DataItemBase toItem(String json) {
        try {
            // Each call takes a new item from the factory; any failure in creating or parsing is
            // logged and becomes null, which find and list treat as absent.
            DataItemBase item = ItemFactory.getInstance().createItem();
            item.parseJson(new JSONObject(json));
            return item;
        } catch (Exception e) {
            Log.e(TAG, "bad favourite json: " + e);
            return null;
        }
    }
}
