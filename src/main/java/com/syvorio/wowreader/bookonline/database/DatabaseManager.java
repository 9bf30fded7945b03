/*
 * Reads and writes download records for the book resource through a ContentResolver, addressing
 * the provider by a content URI built from the resource name. Each public method builds that URI,
 * then issues one query, insert, update or delete; writes turn a DownloadRecord into ContentValues
 * through fillValues. Query methods walk the cursor from its first row, build one DownloadRecord
 * per row, and then close both the cursor and the shared ResourceDatabase handle. Every method is
 * synchronized on the manager instance, so calls on one instance run one at a time. Empty results
 * and caught failures come back as null, false or -1.
 */
package com.syvorio.wowreader.bookonline.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Log;

import com.syvorio.wowreader.bookonline.local.DownloadRecord;
import com.syvorio.wowreader.bookonline.util.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {
	
	private static final String TAG = "DatabaseManager";
	
	/**
	 * Copies the five record fields into values under the column names of the resource table;
	 * returns false if either argument is null or a getter throws, so callers stop before touching
	 * the provider.
	 */
	private synchronized boolean fillValues(ContentValues values, DownloadRecord record)
	{
		try {
			if (values == null || record == null)
				return false;

			values.put("id", record.getId());
			values.put("filename", record.getFileName());
			values.put("status", record.getStatus());
			values.put("json_string", record.getJsonString());
			values.put("uuid", record.getUuid());
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * 根据资源种类构建资源的URI，便于查询数据库
	 * @param resourceName 资源名，目前为book
	 * @return 资源的URI
	 */
	private synchronized Uri buildUri(String resourceName)
	{
		// Only "book" maps to a table name, and that name becomes the path segment after the
		// provider authority.
		String tableName = toTableName(resourceName);
		Uri uri = null;
		StringBuilder builder = new StringBuilder();
		
		builder.append("content://com.syvorio.wowreader.bookonline.provider.resourceprovider");
		builder.append("/" + tableName);
		uri = Uri.parse(builder.toString());

		return uri;		
	}
	
	private synchronized String toTableName(String resourceName)
	{
		if (resourceName.equals("book")) {
			return "book";
		} else {
			return null;
		}
	}

	public synchronized List queryPage(ContentResolver resolver, String resourceName, int page) 
	{
		List list = new ArrayList();
		int itemsPerPage = AppConfig.getItemsPerPage();
		int startPos = itemsPerPage * (page - 1);
		
		Uri uri = buildUri(resourceName);
		// The ORDER BY is folded into the selection text, so it follows the WHERE condition; only
		// rows with status 1 come back, newest _id first.
		Cursor cursor = resolver.query(uri, null, "status = 1 order by _id desc", null, null);
		
		Log.v(TAG, "queryList[" + cursor + "]");
		
		if (cursor == null)	{
			return null;
		}
		
		// An empty result is reported as null, not as an empty list, so callers must check for
		// null.
		if (!cursor.moveToFirst()) {
			Log.v(TAG, "queryList:moveToFirst[false]");
			cursor.close();
			ResourceDatabase.closeDatabase();
			return null;
		}
		
		try {
			// A do-while is used because moveToFirst already placed the cursor on the first row; a
			// plain while on moveToNext would skip it.
			do {
				DownloadRecord record = null;
				
				record = new DownloadRecord(resourceName);
				record.readFromCursor(cursor);
				
				list.add(record);
			} while (cursor.moveToNext());
		} catch (Exception e) {
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
			}
			ResourceDatabase.closeDatabase();
			return null;			
		}
		
		cursor.close();
		ResourceDatabase.closeDatabase();
		
		Log.v(TAG, "size[" + list.size() + "]");
		
		return list;		
	}
	
	public synchronized void deleteAll(ContentResolver resolver, String resourceName)
	{
		Uri uri = buildUri(resourceName);

		resolver.delete(uri, null, null);
	}

	public synchronized void deleteById(ContentResolver resolver, String resourceName, String id)
	{
		Uri uri = buildUri(resourceName);
		// sqlEscapeString quotes the id and doubles any inner quotes, so an id of 7 gives the
		// selection id = '7'.
		String selection = "id = " + DatabaseUtils.sqlEscapeString(id);
		resolver.delete(uri, selection, null);
	}
	
	public synchronized boolean insertBook(ContentResolver resolver, String resourceName, DownloadRecord record) 
	{
		ContentValues values;
		try {
			// 填充数据库ContentValues
			values = new ContentValues();
			if (!fillValues(values, record)) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		Uri uri = buildUri(resourceName);
		// insert returns null when the provider could not add the row.
		Uri rowUri = resolver.insert(uri, values);
		if (rowUri == null) {
			Log.d(TAG, "insert error" + " ==================== " + record.getFileName());
			return false;
		}

		return true;
	}
	
	public synchronized DownloadRecord queryBookById(ContentResolver resolver, String resourceName, String id) 
	{
		DownloadRecord record = null;
		String selection = "id = " + DatabaseUtils.sqlEscapeString(id);
		Uri uri = buildUri(resourceName);
		Cursor cursor = resolver.query(uri, null, selection, null, null);
		
		if (cursor == null)	{
			return null;
		}

		// Only the first matching row is read; any further rows with the same id are ignored.
		if (!cursor.moveToFirst()) {
			cursor.close();
			ResourceDatabase.closeDatabase();
			return null;
		}

		try {
			record = new DownloadRecord(resourceName);
			record.readFromCursor(cursor);
		} catch (Exception e) {
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
			}
			ResourceDatabase.closeDatabase();
			record = null;
		} finally {
			cursor.close();
			ResourceDatabase.closeDatabase();			
		}

		return record;
	}
	
	public synchronized List queryActiveBooks(ContentResolver resolver, String resourceName) 
	{
		List list = new ArrayList();
		
		Uri uri = buildUri(resourceName);
		Cursor cursor = resolver.query(uri, null, "status = 1", null, null);
		if (cursor == null)	{
			return null;
		}
		
		if (!cursor.moveToFirst()) {
			cursor.close();
			ResourceDatabase.closeDatabase();
			return null;
		}
		
		try {
			do {
				DownloadRecord record = null;
				
				record = new DownloadRecord(resourceName);
				record.readFromCursor(cursor);
				
				list.add(record);
			} while (cursor.moveToNext());
		} catch (Exception e) {
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
			}
			ResourceDatabase.closeDatabase();
			return null;			
		}		

		cursor.close();
		ResourceDatabase.closeDatabase();		

		return list;		
	}	
	
	public synchronized boolean updateBook(ContentResolver resolver, String resourceName, DownloadRecord record) 
	{
		// The numeric id is turned to text and quoted as in deleteById, so every row with that id
		// gets all five columns overwritten.
		String selection = "id = " + DatabaseUtils.sqlEscapeString(String.valueOf(record.getId()));
		
		ContentValues values;
		try {
			values = new ContentValues();
			if (!fillValues(values, record)) {
				return false;
			}
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}

		Uri uri = buildUri(resourceName);
		int rowNum = resolver.update(uri, values, selection, null);
		if (rowNum < 0) {
			Log.d(TAG, "update error" + " ==================== " + record.getFileName());
			return false;
		}
		Log.d(TAG, "update OK" 
				+ " ==================== " + record.getFileName() 
				+ "]status[" + record.getStatus() + "]");
				
		return true;
	}
	
	/**
	 * Counts active rows whose uuid column equals the current AppConfig uuid; for example, three
	 * active rows with two matching give 2. No active rows, a null cursor or a read error give -1,
	 * so -1 and 0 mean different things.
	 */
	public synchronized int countOwnedBooks(ContentResolver resolver, String resourceName) 
	{		
		Uri uri = buildUri(resourceName);
		Cursor cursor = resolver.query(uri, null, "status = 1", null, null);
		if (cursor == null)	{
			return -1;
		}

		if (!cursor.moveToFirst()) {
			cursor.close();
			ResourceDatabase.closeDatabase();
			return -1;
		}
		
		int count = 0;
		boolean hasNext;
		do {
			String uuid = AppConfig.getUuid();
			try {
				// The configured uuid is the receiver, so a null column value simply fails the
				// comparison.
				if (uuid.equals((cursor.getString(cursor.getColumnIndex("uuid"))))) {
					++count;
				}
				hasNext = cursor.moveToNext();
			} catch(Exception e) {
				e.printStackTrace();
				if (cursor != null) {
					cursor.close();
				}
				ResourceDatabase.closeDatabase();
				return -1;
			}
		} while (hasNext);
		
		cursor.close();
		ResourceDatabase.closeDatabase();
				
		return count;
	}
		
}
