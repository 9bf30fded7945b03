/*
 * Process-wide singleton, created by init and fetched with getInstance, that keeps download
 * records in storage through a ContentResolver and a search history in a file. Record methods wrap
 * DatabaseManager calls; listRecords re-queries a page until every record on it points at a usable
 * file, deleting records whose file is gone. The search history is loaded lazily, kept newest
 * first and rewritten whole on each addition. Most methods synchronize on the instance, and
 * listRecords and the cache-clean job also take lock, always in that order.
 */
package com.syvorio.wowreader.bookonline.local;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.syvorio.wowreader.bookonline.ContextCallback;
import com.syvorio.wowreader.bookonline.data.BookItem;
import com.syvorio.wowreader.bookonline.database.DatabaseManager;
import com.syvorio.wowreader.bookonline.util.AppConfig;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class LocalDataManager implements ContextCallback{
	private static final String TAG = "LocalDataManager";
	
	/**
	 * Types the cache-clean job iterates; only "book" is listed.
	 */
	static final String[] supportedTypes = new String[]{"book"};
	
	private static LocalDataManager instance = null;
	private List searchHistory = null;
	
	ContentResolver mContentResolver = null;
	DatabaseManager storage = null;
	
	/**
	 * Second monitor, taken inside the instance monitor by listRecords and CacheCleanRunnable.
	 */
	Object lock = new Object();
	
	/**
	 * Keeps the resolver of the given context; handleContext can replace it later.
	 */
	private LocalDataManager(Context context){
		mContentResolver = context.getContentResolver();
		storage = new DatabaseManager();
	}
	
	/**
	 * Checks that the path a record names exists, deleting the record when it does not, and
	 * returns whether the record may stay listed.
	 */
	private synchronized boolean validateFile(String type, DownloadRecord record)
	{
		String resourcePath;
		
		// Books whose item reports a chapter count of 2 live at "<fileName>_<id>" under the type's
		// resource dir, e.g. "Title_42"; the item must be non-null here because its count is read.
		if (type.equals("book") && record.getItem().getChapterCount()==2) {
			resourcePath = AppConfig.getResourceDir(type) + "/"+record.getFileName() + "_" + record.getId();
		} else {
			resourcePath = AppConfig.getResourceDir(type) + "/"+record.getFileName();
		}
		File file = new File(resourcePath);
		if(!file.exists()) {
			removeRecord(type, record.getId());
			return false;
		}
		
		// A book passes whether its path is a file or a directory; for any other type a directory
		// is invalid, so both the record and the directory tree are removed.
		if(type.equals("book") || !file.isDirectory())
			return true;

		removeRecord(type, record.getId());
		ResourceHelper.deleteRecursively(resourcePath);
		
		return false;
	}
	
	/**
	 * Returns true for every record, so getRecord returns whatever storage finds.
	 */
	final synchronized boolean isAvailable(String type, DownloadRecord record) {
		return true;
	}
	
	/**
	 * Copies an item into a new record with status 0 and the uuid from AppConfig; the item's
	 * description becomes fileName, the on-disk name validateFile later checks. Returns null for a
	 * null item or if any getter throws.
	 */
	private synchronized DownloadRecord toRecord(BookItem item) {
		if(item==null) return null;
		
		try{
			DownloadRecord record = new DownloadRecord(item.getType());
			record.setId(item.getId());
			record.setFileName(item.getDescription());
			record.setStatus(0);
			record.setJsonString(item.getCoverUrl());
			record.setUuid(AppConfig.getUuid());
			record.setItem(item);
			
			return record;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Creates the instance only on the first call; later calls ignore their context. It is not
	 * synchronized, so it must run before other threads call getInstance, which returns null until
	 * then.
	 */
	public static void init(Context	context){
		if(instance==null){
			instance = new LocalDataManager(context);
		}
	}
	
	public static synchronized LocalDataManager getInstance(){
		return instance;
	}
	
	/**
	 * Replaces searchHistory with an empty list, then reads modified-UTF strings until
	 * EOFException marks the end. A missing file leaves the list empty; any other error keeps the
	 * entries read so far.
	 */
	private synchronized void loadSearchHistory(){
		searchHistory = new ArrayList();
		File file = new File(AppConfig.getSearchHistoryFile());
		if(file.exists()){
			FileInputStream fis = null;
			DataInputStream dataInput = null;
			
			try {
				fis = new FileInputStream(file);
				dataInput = new DataInputStream(new BufferedInputStream(fis, 512));
				try{
					while(true) {
						String c = dataInput.readUTF();
						searchHistory.add(c);
					}
				} catch(EOFException e ){
					Log.v(TAG, "Search history loading finished!");
				}
			} catch(Exception e){
				Log.e(TAG, "Exception happens when loading search history");
			} finally{
				try{
					if(fis!=null) fis.close();
					if(dataInput!=null) dataInput.close();
				}catch(Exception e2){
					/* safe to ignore */
				}
			}
		}
	}
	
	public synchronized void updateRecord(String type, DownloadRecord record){
		storage.updateBook(mContentResolver, type, record);
	}
	
	/**
	 * Any non-zero status counts as downloaded; toRecord stores 0.
	 */
	public synchronized boolean isDownloaded(DownloadRecord record){
		
		if(record.getStatus()!=0)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns null if storage returns null for the page. Records failing validateFile are deleted
	 * from storage and dropped from the list, and the page is queried again; only a pass that
	 * drops none is returned, e.g. a pass dropping 2 records triggers another read.
	 */
	public synchronized List listRecords(Context context, String type, int page){
		synchronized(lock){
			boolean removed = false;
			List list = null;
			do {
				list = storage.queryPage(mContentResolver, type, page);
				if(list==null) return null;
				
				Collection collection = new ArrayList();
				Iterator it = list.iterator();
				while(it.hasNext()){
					DownloadRecord record = (DownloadRecord)it.next();
					if( !validateFile(type, record) ) {
						collection.add(record);
					}
				}
				
				if(collection.size()>0){
					removed = true;
					list.removeAll(collection);
				} else {
					removed = false;
				}
			} while (removed);
			return list;
		}
	}
	
	/**
	 * Inserts nothing when toRecord yields null.
	 */
	public synchronized void addRecord(String type, BookItem item){
		DownloadRecord record = toRecord(item);
		if(record != null) {
			storage.insertBook(mContentResolver, type, record);
		}
	}
	
	/**
	 * Runs CacheCleanRunnable on a new thread only once AppConfig reports the first launch done,
	 * and returns without waiting for it.
	 */
	public void clean(){
		if( AppConfig.isFirstLaunchDone() ) {
			(new Thread(new CacheCleanRunnable(this))).start();
		}	
	}
	
	public synchronized int countRecords(String type){
		return storage.countOwnedBooks(mContentResolver, type);
	}
	
	public synchronized void removeRecords(String type){
		storage.deleteAll(mContentResolver, type);
	}
	
	/**
	 * Moves key to the front, removing an earlier copy so each key appears once, and drops the
	 * last entry once the list exceeds AppConfig.getDefaultItemCount(); with a limit of 10 and 10
	 * entries, a new key makes 11 and the oldest goes. The whole list is then rewritten to the
	 * file.
	 */
	public synchronized void addSearchHistory(String key){
		if(searchHistory==null) loadSearchHistory();
		
		if(searchHistory.contains(key)) searchHistory.remove(key);
		searchHistory.add(0, key);
		
		if(searchHistory.size()>AppConfig.getDefaultItemCount()) searchHistory.remove(searchHistory.size()-1);
		
		DataOutputStream dataOutput = null;
		try{
			File file = new File(AppConfig.getSearchHistoryFile());
			if(file.exists()) file.delete();
			
			FileOutputStream fos = new FileOutputStream(file);
			dataOutput = new DataOutputStream(new BufferedOutputStream(fos, 512));
			Iterator it = searchHistory.iterator();
			while(it.hasNext()){
				String element = (String)it.next();
				dataOutput.writeUTF(element);
			}
		} catch(Exception e){
			Log.e(TAG, "Exception happens when update search history!");
		} finally{
			try{
				if(dataOutput!=null){
					dataOutput.flush();
					dataOutput.close();
				}
			}catch(Exception e){
				/* safe to ignore */
			}
		}
	}
	
	/**
	 * Every later storage call uses the resolver of this newer context.
	 */
	@Override
	public void handleContext(Context context) {
		mContentResolver = context.getContentResolver();
	}

	/**
	 * Returns null when storage has no record for the id; since isAvailable returns true, a found
	 * record is always returned.
	 */
	public synchronized DownloadRecord getRecord(String type, String id){
		DownloadRecord record = storage.queryBookById(mContentResolver, type, id);
		
		if(record!=null){
			if( !isAvailable(type, record) )
				record = null;
		}
		
		return record;
	}
	
	public synchronized void removeRecord(String type, String id) {
		storage.deleteById(mContentResolver, type, id);
	}
	
	/**
	 * Returns the held list itself, so callers see later additions made by addSearchHistory.
	 */
	public synchronized List getSearchHistory(){
		if(searchHistory==null){
			loadSearchHistory();
		}
		
		return searchHistory;
	}
}
