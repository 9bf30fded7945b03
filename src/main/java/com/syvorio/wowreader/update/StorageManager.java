/*
 * Chooses and persists the storage volume that holds the app's wowResource and book directories.
 * It is a singleton built from the first context and resolver. The chosen path is written to a
 * system setting and mirrored into AppPaths. In multi-card mode, getStorageDevStatus rescans the
 * mounted volumes into the shared devices list and classifies the situation as one of the five
 * status codes; callers then act with selectSingleDevice, selectStorage or initBookDirectory.
 * Single-card mode, taken from ProductConfig, skips the scan and checks only primary external
 * storage.
 */
package com.syvorio.wowreader.update;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.syvorio.sysprop.StorageUtils;
import com.syvorio.wowreader.config.ProductConfig;
import org.geometerplus.app.AppPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class StorageManager {
	private static final String TAG = "MultiCardsManager";
	private static final String EXT_STORAGE_DEFAULT_SD_MOUNTED_PATH = "/media/mmc1";
	
	public static final String INIT_DEFAULT_STORAGE_TAG = "default_storage";
	public static final String DEFAULT_WOWRESOURCE_DIRECTORY = "/wowResource";
	public static final String DEFAULT_BOOK_DIRECTORY = "/wowResource/book";
	public static final String EXT_STORAGE_STATE_MOUNTED = "mounted";
	public static final String FILE_SUFFIX_LTB = ".ltb";
	/**
	 * Storage device string values
	 */
	public static final String EXT_STORAGE_STRING_SD = "mmc";
	public static final String EXT_STORAGE_STRING_SD_LABEL = "SD";
	
	public static final String EXT_STORAGE_STRING_USB = "udisk";
	public static final String EXT_STORAGE_STRING_USB_LABEL = "USB";
	
	public static final String EXT_STORAGE_STRING_MMC = "mmc";
	public static final String EXT_STORAGE_STRING_MMC_LABEL = "MMC";
	
	/**
	 * Storage device types
	 */
	public static final int EXT_STORAGE_TYPE_SD = 0;
	public static final int EXT_STORAGE_TYPE_USB = 1;
	public static final int EXT_STORAGE_TYPE_MMC = 2;
	
	/**
	 * Storage devices' status
	 * STORAGE_DEV_STATUS_VALID: valid, can be initialized to be default
	 * STORAGE_DEV_STATUS_VALID_NEED_INIT_BOOK_DIR: valid, but need initialization
	 * STORAGE_DEV_STATUS_INVALID_WITH_HINT: there are more than 1 valid devs
	 * STORAGE_DEV_STATUS_INVALID_CHANGE_SILENTLY: just 1 valid dev, status update
	 * STORAGE_DEV_STATUS_INVALID_NO_DEV: no valid dev
	 */
	public static final int STORAGE_DEV_STATUS_VALID = 0;
	public static final int STORAGE_DEV_STATUS_VALID_NEED_INIT_BOOK_DIR = 1;
	public static final int STORAGE_DEV_STATUS_INVALID_WITH_HINT = 2;
	public static final int STORAGE_DEV_STATUS_INVALID_CHANGE_SILENTLY = 3;
	public static final int STORAGE_DEV_STATUS_INVALID_NO_DEV = 4;
	
	/**
	 * Singleton
	 */
	private static StorageManager instance = null;
	
	/**
	 * These are startup defaults; getStoragePath and getBookDirectory overwrite them on each call,
	 * and listBookFiles reads bookDirectory as last set.
	 */
	private static String storagePath = "" + Environment.getExternalStorageDirectory();
	private static String bookDirectory = Environment.getExternalStorageDirectory() + DEFAULT_BOOK_DIRECTORY;
	/**
	 * Raw list of ExtStorageInfo, holding only volumes whose state was "mounted" at the last
	 * refreshDevices.
	 */
	private ArrayList devices = new ArrayList();
	private boolean multiCards = true;
	
	private Context mContext = null;
	private ContentResolver mContentResolver = null;
	
	private StorageManager(Context c, ContentResolver cr){
		mContext = c;
		mContentResolver = cr;
		final ProductConfig config = ProductConfig.getInstance(c);
		multiCards = config.isStorageCardNotSingle();
	}
	
	/**
	 * Later calls return the first instance and ignore their arguments.
	 */
	public static synchronized StorageManager getInstance(Context c, ContentResolver cr){
		if (instance == null){
			instance = new StorageManager(c, cr);
		}
		return instance;
	}
	
	/**
	 * Uses mkdir rather than mkdirs, so wowResource must be created before book inside it. A plain
	 * file blocking either name is deleted and recreated as a directory. The result reflects only
	 * thrown exceptions, because mkdir and delete results are not checked.
	 */
	private boolean ensureDirectories(String path){
		try{
			File wowResFile = new File(path + DEFAULT_WOWRESOURCE_DIRECTORY);
			if (!wowResFile.exists()){
	     		 wowResFile.mkdir();
	    	}
	     else if (!wowResFile.isDirectory()){
	     	wowResFile.delete();
	     	wowResFile.mkdir();
	     	}
			File bookFile = new File(path + DEFAULT_BOOK_DIRECTORY);
			if (!bookFile.exists()){
	     		 bookFile.mkdir();
	    	}
	     else if (!bookFile.isDirectory()){
	     	bookFile.delete();
	     	bookFile.mkdir();
	     	}
		} catch (Exception e) {
			Log.e(TAG, "fail to init book directory. " + e.toString());
			return false;
		}
		return true;
	}
	
	/**
	 * Treats an exception the same as a missing directory, so initialization is requested whenever
	 * the check cannot be completed.
	 */
	private boolean needsBookDirInit(String path){
		try{
			File bookFile = new File(path + DEFAULT_BOOK_DIRECTORY);
			if (!bookFile.exists() || !bookFile.isDirectory()){
	    		 return true;
	     	}
		} catch (Exception e) {
			Log.e(TAG, "fail to init book directory. " + e.toString());
			return true;
		}
		return false;
	}
	
	public void selectStorage(final String path) {
		// The path is persisted only after its directories were prepared without an exception.
		if (ensureDirectories(path)){
			// save path to Settings of Android FW
			saveDefaultStorage(path);
		}
	}
	
	public void saveDefaultStorage(final String path) {
		boolean isUpdate = true;
	    try {
	    	Settings.System.putString(this.mContentResolver, INIT_DEFAULT_STORAGE_TAG, path);
	    } catch (Exception e) {
	    	Log.e(TAG, "cannot save default storage path:" + e + "]path[" + path + "]");
	    	isUpdate = false;
	    }
	    // AppPaths is updated only when the settings write succeeded, which keeps the stored value
	    // and the in-memory path in step.
	    if (isUpdate){
	    	AppPaths.setStoragePath(path);
	    }
	}
	
	/**
	 * Changes only the in-memory path; nothing is written to settings.
	 */
	public void applyBookPath(final String path){
		AppPaths.setStoragePath(path);
	}
	
	public boolean isMultiCards(){
		return multiCards;
	}
	
	public boolean isExternalMounted(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public String getStoragePath(){
		// A null from settings, meaning never saved or a failed read, falls back to the external
		// storage directory.
		String path = readDefaultStorage();
		if (path == null){
			storagePath = "" + Environment.getExternalStorageDirectory();
		} else {
			storagePath = path;
		}
		return storagePath;
	}
	
	public String getBookDirectory(){
		bookDirectory = getStoragePath() + DEFAULT_BOOK_DIRECTORY;
		return bookDirectory;
	}
	
	public boolean isCardReaderOnly(){
		return false;
	}
	
	
	public String readDefaultStorage() {
	    String path = null;
	    try {
	        path = Settings.System.getString(this.mContentResolver, INIT_DEFAULT_STORAGE_TAG);
	    } catch (Exception e) {
	        Log.e(TAG, "exception in get storage path:" + e);
	    }
	    return path;
	}
	
	public void refreshDevices(){
		// construct available devices
        synchronized (this.devices) {
            this.devices.clear();
            // The volume list is colon-separated names. Each name is resolved to a path and a
            // state, and the state is stored in label. For example, "a:b" with only a mounted
            // yields one entry.
            String devList = StorageUtils.getVolumeList();
            int count = 0;
            for (String devName : devList.split(":")){
            	try {
	            	ExtStorageInfo dev = new ExtStorageInfo();
	            	dev.name = devName;
	            	dev.path = StorageUtils.getPathOf(devName);
	            	dev.label = StorageUtils.getStateOf(devName);
	            	String bindPath = StorageUtils.getBindPath();
	            	Log.v(TAG, "dev[" + count + "]name[" + dev.name + "]path[" + dev.path + "]state[" + dev.label + "]bindPath[" + bindPath + "]BookPath[" + AppPaths.getLibraryPath() + "]");
	            	// The volume whose path equals the bind path, ignoring case, is marked
	            	// primary.
	            	if (dev.path.equalsIgnoreCase(bindPath)){
	            		dev.primary = 1;
	            	} else {
	            		dev.primary = 0;
	            	}
	            	if (EXT_STORAGE_STATE_MOUNTED.equalsIgnoreCase(dev.label)) {
	            		this.devices.add(dev);
	            	}
	            	count++;
				} catch (Exception e) {
					Log.e(TAG, "Exception happens:" + e);
					// Any failure empties the whole list, so a partly built scan is never left
					// behind.
					this.devices.clear();
					break;
				}
            }
        }
	}
	
	public int getStorageDevStatus(){
		// Starts as WITH_HINT. In multi-card mode it becomes VALID only when a mounted volume's
		// path equals the saved path exactly and the sdcard path equals it ignoring case.
		// Otherwise one mounted volume gives CHANGE_SILENTLY and two or more give WITH_HINT. An
		// empty scan returns NO_DEV early.
		int status = STORAGE_DEV_STATUS_INVALID_WITH_HINT;
		if (!isMultiCards()){
			Log.v(TAG, "getCurrentStorageDevStatus: single cards");
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				status = STORAGE_DEV_STATUS_INVALID_NO_DEV;
			} else if (needsBookDirInit(AppPaths.getSdcardPath())) {
				status = STORAGE_DEV_STATUS_VALID_NEED_INIT_BOOK_DIR;
			} else {
				status = STORAGE_DEV_STATUS_VALID;
			}
			return status;
		}
		refreshDevices();
		int numDevs = devices.size();
		if (numDevs == 0){
			Log.e(TAG, "There's no any valid devices");
			status = STORAGE_DEV_STATUS_INVALID_NO_DEV;
			return status;
		}
		String storagePath = getStoragePath();
		for (int i = 0; i < devices.size(); i++) {
			// Both comparisons must hold. A saved path on a mounted volume that is not the sdcard
			// path still falls through to the count-based status.
			if (((ExtStorageInfo) devices.get(i)).path.equals(storagePath) && AppPaths.getSdcardPath().equalsIgnoreCase(storagePath)){
				status = STORAGE_DEV_STATUS_VALID;
				break;
			}
		}
		if (status != STORAGE_DEV_STATUS_VALID){
			if (numDevs == 1){
				status = STORAGE_DEV_STATUS_INVALID_CHANGE_SILENTLY;
			} else if (numDevs > 1){
				status = STORAGE_DEV_STATUS_INVALID_WITH_HINT;
			}
		} else if (needsBookDirInit(storagePath)){
			status = STORAGE_DEV_STATUS_VALID_NEED_INIT_BOOK_DIR;
		} 
		return status;
	}
	
	/**
	 * Relies on the devices list from the last refreshDevices, which getStorageDevStatus performs,
	 * and acts only when exactly one volume is mounted.
	 */
	public void selectSingleDevice(){
		if (devices.size() != 1){
			Log.v(TAG, "there is more than 1 storage dev!");
			return;
		} else {
			ExtStorageInfo info = (ExtStorageInfo) devices.get(0);
			selectStorage(info.path);
		}
	}
	
	public boolean initBookDirectory(){
		String storagePath = getStoragePath();
		if (!isMultiCards()){
			Log.v(TAG, "initBookDirectory: single cards!");
			// Single-card mode always uses primary external storage and ignores any saved path.
			storagePath = "" + Environment.getExternalStorageDirectory();
		}
		Log.v(TAG, "init book directory[" + storagePath + "]");
		return ensureDirectories(storagePath);
	}
	
	public List listBookFiles(){
		// Uses the cached bookDirectory, not getBookDirectory. If that directory is missing, the
		// directories are created under the current storage path before files ending in ".ltb" are
		// listed.
		String bookPath = bookDirectory;
		File bookFile = new File(bookPath);
     	if (!bookFile.exists()){
     		initBookDirectory();
     	}
     	Log.v(TAG, "[wowResource/book/]" + bookFile.getAbsolutePath());
     	List l = UpdateMonitor.listFilesWithSuffix(bookFile, FILE_SUFFIX_LTB);
		return l;
	}
	
}
