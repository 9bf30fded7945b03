/*
 * Wraps direct SQLite access to a single resource table in a database file whose path the caller
 * supplies. Every public operation opens the file through openDatabase, stores the handle in the
 * shared static database field, and runs one statement. Write methods close it again in finally,
 * while query methods leave it open so the returned cursor stays readable, leaving the close to
 * closeDatabase. openDatabase also creates the table on a new file and, when the stored version
 * differs, empties the table and starts a background deletion of the resource directory. All
 * methods synchronize on the class, so operations do not interleave.
 */
package com.syvorio.wowreader.bookonline.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syvorio.wowreader.bookonline.util.AppConfig;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

public class ResourceDatabase {
	private static final String TAG 					= "DatabaseUtil";
	private static final String DATABASE_TABLE_NAME 	= "resource";
	private static final String DATABASE_PRIMARY_KEY	= "_id";
	/**
	 * Stored with setVersion; a file at any other nonzero version is treated as outdated by
	 * openDatabase.
	 */
	private static final int DATABASE_VERSION			= 0x02;
	/**
	 * Handle of the most recently opened file, shared by all methods; closeDatabase closes
	 * whatever it holds.
	 */
	private static SQLiteDatabase database				= null;
	
	public synchronized static Cursor queryResource(String dbPath, String selection, String resourceDir)
	{
		Cursor cursor = null;
		
		try {
			database = openDatabase(dbPath, resourceDir);
			if (database != null) {
				cursor = database.query(DATABASE_TABLE_NAME, null, selection, null, null, null, null);
			}
			
			// A null cursor means nothing will need the handle, so it is closed at once; otherwise
			// it stays open until the caller has read the cursor and calls closeDatabase.
			if (cursor == null) {
				Log.d(TAG, "query " + resourceDir + " cursor ========================= null");
				closeDatabase();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase();
			cursor = null;
		} 
		
		return cursor;
	}
	
	public synchronized static Cursor queryResourceSorted(String dbPath, String selection, String sortOrder, String resourceDir)
	{
		Cursor cursor = null;
		
		try {
			database = openDatabase(dbPath, resourceDir);
			if (database != null) {
				// the last argument is passed as the ORDER BY clause
				cursor = database.query(DATABASE_TABLE_NAME, null, selection, null, null, null, sortOrder);
			}
			if (cursor == null) {
				Log.d(TAG, "query list " + resourceDir + " cursor ========================= null");
				closeDatabase();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase();
			cursor = null;
		} 

		return cursor;
	}

	public synchronized static boolean insertResource(String dbPath, ContentValues values, String resourceDir)
	{
		if (values == null)
			return false;

		try {
			database = openDatabase(dbPath, resourceDir);
			if (database == null) {
				return false;
			}

			long rowNum = database.insert(DATABASE_TABLE_NAME, null, values);
			// SQLiteDatabase.insert signals failure with -1 instead of throwing; otherwise it
			// returns the new row id.
			if (rowNum == -1) {
				Log.d(TAG, "insert " + values.getAsString("filename") + " error, row num =====================" + rowNum);
				return false;
			} else {
				Log.d(TAG, "insert " + values.getAsString("filename") + " ok, row num =====================" + rowNum);
			}

			return true;
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}

		return false;
	}
	
	public synchronized static boolean updateResource(String dbPath, ContentValues values, String selection, String resourceDir)
	{
		if (values == null)
			return false;
	
		try {
			database = openDatabase(dbPath, resourceDir);
			// An update that matches no rows, or a null handle, still returns true; only an
			// exception yields false.
			if (database != null) {
				database.update(DATABASE_TABLE_NAME, values, selection, null);
			}
			return true;
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
			
		return false;
	}
	
	public synchronized static void deleteResource(String dbPath, String selection, String resourceDir)
	{
		try {
			database = openDatabase(dbPath, resourceDir);
			if (database != null) {
				database.delete(DATABASE_TABLE_NAME, selection, null);
			}
		} catch(Exception e) {
			e.printStackTrace();
			return;
		} finally {
			closeDatabase();
		}
	}
	
	/**
	 * Column names match the keys DatabaseManager.fillValues puts, plus an autoincrementing _id
	 * that the queries use for ordering.
	 */
	private synchronized static String buildCreateSql(String resourceDir)
	{
		StringBuilder sqlname = new StringBuilder();
		sqlname.append("CREATE TABLE ");
		sqlname.append(DATABASE_TABLE_NAME);
		sqlname.append(" (");
		sqlname.append(DATABASE_PRIMARY_KEY);
		sqlname.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sqlname.append("id int, ");
		sqlname.append("filename text, ");
		sqlname.append("status int, ");
		sqlname.append("json_string text, ");
		sqlname.append("uuid text ");

		sqlname.append(")");
		String sql = sqlname.toString();
		Log.d(TAG, "create sql ====================== " + sql);
		
		return sql;
	}
	
	public synchronized static void clearResources(String dbPath, String resourceDir)
	{
		try {
			database = openDatabase(dbPath, resourceDir);
			if (database != null) {
				// A null where clause removes every row but keeps the table.
				database.delete(DATABASE_TABLE_NAME, null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			closeDatabase();
		}
	}
	
	private synchronized static SQLiteDatabase openDatabase(String dbPath, String resourceDir)
	{		
		String path = null;
		
		// A null or empty path falls back to the default root path, which is also written back
		// into AppConfig for later calls.
		if (dbPath != null && !dbPath.equalsIgnoreCase("")) {
			path = dbPath;
		} else {
			AppConfig.setRootPath(ResourceHelper.getDefaultRootPath());
			path = AppConfig.getRootPath();
			Log.w(TAG, "dbPath is empty! reset it[" + ResourceHelper.getDefaultRootPath()
					+ "]dbPath[" + path + "]");
		}
		
		SQLiteDatabase database = null;
		try {
			database = SQLiteDatabase.openOrCreateDatabase(path, null);
			
			int dbVersion = database.getVersion();
			// SQLite reports version 0 for a file that was just created, so the table is created
			// only then.
			if (database != null && dbVersion == 0) {
				database.execSQL(buildCreateSql(resourceDir));
				database.setVersion(DATABASE_VERSION);
			} else if (dbVersion != DATABASE_VERSION) {
				// For an outdated file the rows are dropped rather than the schema rebuilt, and
				// the resource directory is removed on a new thread so the caller is not blocked;
				// the version is then stamped so this runs once.
				database.delete(ResourceDatabase.DATABASE_TABLE_NAME, null, null);
				
				String resPath = AppConfig.getResourceDir(resourceDir);
				Thread copyThread = new Thread(new PathCopyTask(resPath));
				copyThread.start();
				
				database.setVersion(DATABASE_VERSION);
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
			if (database != null) {
				database.close();
			}
			database = null;
		}
		
		return database;
	}
	
	public synchronized static void closeDatabase()
	{
		// The field is not cleared, so it keeps pointing at the closed handle until the next open
		// replaces it.
		if (database != null) {
			database.close();
		}
	}
}
