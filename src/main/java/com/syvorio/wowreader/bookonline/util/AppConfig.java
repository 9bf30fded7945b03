/*
 * Holds the reader's app-wide settings in static fields backed by a private SharedPreferences
 * file, along with fixed paging and layout numbers. init must be called first with a Context: it
 * sets context and preferences, which most setters use, and on a first launch it writes defaults
 * and a random UUID; on later launches it reads the stored values back. The path getters build a
 * tree under rootPath and create each directory when asked, through
 * ResourceHelper.ensureDirectory. The config URL's host can be replaced by the wowreader.server
 * system property.
 */
package com.syvorio.wowreader.bookonline.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.api.HttpUtil;

import java.util.UUID;

public class AppConfig {
	
	//preference names
	public static final String CF_UUID = "uuid";
	public static final String APP_VERSIONNAME = "versionname";
	public static final String ROOT_PATH = "root_path";
	public static final String CONCURRENT_DOWNLOADING_THREADS = "concurrent_downloading_threads";
	
	/**
	 * Name of the private SharedPreferences file opened in init and, when needed, in
	 * setVersionName.
	 */
	public static final String CONFIG_FILE_NAME = "wowReaderOnlineConfig";
	
	public static final boolean LOG = true;

	//sub dir names
	private static final String CACHE_DIR = ".cache";
	/**
	 * Hidden sub-directories: .cache and .imagetmp sit under getBaseDir, while .cover and .DB sit
	 * under the book resource directory.
	 */
	private static final String BOOK_COVER_DIR = ".cover";
	private static final String IMAGE_TEMP_DIR = ".imagetmp";
	private static final String DB_DIR = ".DB";

	//database name
	private static final String DATABASE_NAME = "database.db";
	
	private static final String CONFIG_HOST = "http://m.bookapi.example";
	private static final String CONFIG_URL = "/api/bookconfig";
	/** System property naming one base URL (e.g. a local store server) for all the fixed hosts. */
	public static final String SERVER_SETTING = "wowreader.server";

	/**
	 * Keys used only inside this class; FIRST_LAUNCH reads as true until markFirstLaunchDone
	 * stores false.
	 */
	private static final String INSTALL_REPLACE = "install_replace";
	private static final String INSTALL_EXTERNAL = "install_external";
	private static final String UNID = "unid";
	private static final String JSON_CACHE_TIMEOUT = "json_cache_timeout";
	private static final String FIRST_LAUNCH = "first_launch";
	
	//items number, page number and search history items number
	private static final int ITEMS = 10;
	private static final int WALLPAPER_ITEMS = 15;
	private static final int DEFAULT_CONCURRENT_DOWNLOADING_THREAD = 1;
	private static final int NUM_OF_SEARCH_HIS_ITEMS = 10;
	private static final int CATEGORY_COLUMNS_PORT = 1;
	private static final int CATEGORY_COLUMNS_LAND = 2;
	private static final int HOME_COLUMNS_PORT = 2;
	private static final int HOME_COLUMNS_LAND = 3;
	/**
	 * 2 portrait columns × 6 rows = 12 home items.
	 */
	private static final int HOME_ITEMS = HOME_COLUMNS_PORT*6;
	private static final int WALLPAPER_COLUMNS_PORT = 3;
	private static final int WALLPAPER_COLUMNS_LAND = 5;
	private static final int ALL_SEARCH_NUM_ROWS = 2;
	private static final int ALL_SEARCH_ITEMS = 6;
	private static final int ALL_SEARCH_WALLPAPER_NUM_ROWS = 1;
	/**
	 * 5 landscape wallpaper columns × 1 row = 5 wallpaper results in the combined search.
	 */
	private static final int ALL_SEARCH_WALLPAPER_ITEMS = WALLPAPER_COLUMNS_LAND * ALL_SEARCH_WALLPAPER_NUM_ROWS;
	
	//file names
	private static final String FILE_SEARCH_HISTORY = "search.history";

	//other values
	private static final long SUGGESTION_FIRE_INTERVAL = 500;
	/**
	 * 512 × 1024 = 524288 bytes, compared against free space by ResourceHelper.isFreeSpaceLow.
	 */
	private static final long MIN_FREE_SPACE = 512*1024;
	
	private static final String APPLICATION_VERSIONNAME = "1.0";
	private static final int THUMBNAIL_POOL_SIZE = 200;
	private static final int JSON_CACHE_TIMEOUT_DEFAULT = 4;
	private static final int IMAGE_CACHE_TIMEOUT_DEFAULT = 240;
	
	/**
	 * Set by init; loadUnidAsync and setVersionName read it, so init must run before them.
	 */
	private static Context context;
	private static int commonRowHeight = 0;
	private static int wallpaperRowHeight = 0;
	
	/**
	 * Assigned in init. All setters except setUuid and setVersionName dereference it with no null
	 * check, so calling them before init throws NullPointerException.
	 */
	static SharedPreferences preferences = null;
	
	/**
	 * Read from the UNID key only on launches after the first; null until then.
	 */
	static String unid = null;
	//root path of stored resources
	private static String rootPath = null;
	private static String uuid = null;
	private static String mVersionName = null;
	/**
	 * Returned by getDownloadThreads; the stored thread count is read separately by
	 * getConcurrentThreads.
	 */
	private static int downloadThreads = DEFAULT_CONCURRENT_DOWNLOADING_THREAD;
	private static int jsonCacheLimit = 8;
	private static boolean installExternal = false;//install to external memory or not
	private static boolean installReplace = true;//replace old resource when new one has been downloaded
	/**
	 * Starts true; markFirstLaunchDone sets it on a first launch and init recomputes it from
	 * FIRST_LAUNCH on later launches.
	 */
	private static boolean firstLaunchDone = true;
	private static String resourceDirName = "wowResource";
	
	//init the global variable
	public static void init(Context context){
		AppConfig.context = context;
		// preferences must be assigned before the branch below, because every setter the branch
		// calls writes through it.
		preferences = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
		if(preferences != null){
			// A missing key defaults to true, so a fresh install takes the first-launch branch.
			if(preferences.getBoolean(FIRST_LAUNCH, true)){
				//first launch, init
				loadUnidAsync();
				setJsonCacheTimeout(JSON_CACHE_TIMEOUT_DEFAULT);
				// These pass the field defaults (true, false), so the stored values match what the
				// fields already hold.
				setInstallReplace(installReplace);
				setInstallExternal(installExternal);
				// If no storage volume is found, getDefaultRootPath returns an empty string and it
				// is stored as is; the next launch sees it empty and retries the default below.
				setRootPath(ResourceHelper.getDefaultRootPath());
				String uuid = UUID.randomUUID().toString();
				setUuid(uuid);
				// Stores FIRST_LAUNCH as false, so later calls to init take the else branch.
				markFirstLaunchDone();
				setVersionName(APPLICATION_VERSIONNAME);
			}else{
				unid = preferences.getString(UNID, null);
				uuid = preferences.getString(CF_UUID, null);
				installReplace = preferences.getBoolean(INSTALL_REPLACE, true);
				installExternal = preferences.getBoolean(INSTALL_EXTERNAL, false);
				rootPath = preferences.getString(ROOT_PATH, "");
				if(rootPath == null || rootPath.equalsIgnoreCase("")){
					setRootPath(ResourceHelper.getDefaultRootPath());
				}
				// This branch runs only when FIRST_LAUNCH was stored as false, so the result is
				// always true here.
				firstLaunchDone = !preferences.getBoolean(FIRST_LAUNCH, true);
			}
		}
		
	}
	
	public static int loadCommonRowHeight(Context context){
		// getDimension returns pixels as a float; the cast drops the fraction, and the value is
		// also cached in commonRowHeight.
		commonRowHeight = (int)context.getResources().getDimension(R.dimen.common_row_height);
		return commonRowHeight;
	}
	
	public static int loadWallpaperRowHeight(Context context){
		wallpaperRowHeight = (int)context.getResources().getDimension(R.dimen.wallpaper_row_height);
		return wallpaperRowHeight;
	}
	
	public static void setInstallReplace(boolean replace){
		// commit writes synchronously. Only the stored preference changes; the installReplace
		// field keeps its value until the next init reads it back.
		preferences.edit().putBoolean(INSTALL_REPLACE, replace).commit();
	}
	
	public static void setInstallExternal(boolean external){
		preferences.edit().putBoolean(INSTALL_EXTERNAL, external).commit();
	}
	
	public static void setConcurrentThreads(int threads){
		preferences.edit().putInt(CONCURRENT_DOWNLOADING_THREADS, threads).commit();
	}
	
	public static void setJsonCacheTimeout(int timeout){
		preferences.edit().putInt(JSON_CACHE_TIMEOUT, timeout).commit();
	}
	
	public static void setRootPath(String rootPath){
		// A null path is ignored, and both the field and the stored value stay unchanged.
		if(rootPath != null){
			AppConfig.rootPath = rootPath;
			preferences.edit().putString(ROOT_PATH, rootPath).commit();
		}
	}
	
	public static void setUuid(String uuid){
		AppConfig.uuid = uuid;
		// If preferences is not set yet, the value is kept in memory only.
		if(preferences!=null) preferences.edit().putString(CF_UUID, uuid).commit();
	}
	
	private static String getResourceType(String resourceType){
		// Every resource type maps to the same sub-directory, LOCAL_DIR_BOOK; the argument is not
		// read.
		return AppConstants.LOCAL_DIR_BOOK;
	}
	
	public static String getResourceDir(String resourceType){
		// Example: rootPath /mnt/sdcard gives /mnt/sdcard/wowResource/book, which is created if
		// absent.
		String dir = getBaseDir()+"/"+getResourceType(resourceType);
		ResourceHelper.ensureDirectory(dir);
		return dir;
	}
	
	public static String getDatabasePath(String resourceType){
		String path = getResourceDir(resourceType)+"/"+DB_DIR;
		ResourceHelper.ensureDirectory(path);
		// Continuing the example gives /mnt/sdcard/wowResource/book/.DB/database.db; only the
		// directory is created, not the database file.
		return path+"/"+DATABASE_NAME;
	}
	
	public static void setVersionName(String versionName){
		AppConfig.mVersionName = versionName;
		// Reopens preferences from context if init has not set them, so context must already be
		// set.
		if(preferences == null) preferences = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
		preferences.edit().putString(APP_VERSIONNAME, versionName).commit();
	}
	
	public static String getVersionName(){
		return mVersionName;
	}
	
	public static String getRootPath(){
		return rootPath;
	}
	
	public static String getResourceFilePath(String resourceType, String fileName){
		// Only the directory is ensured; the file itself is neither created nor checked.
		String dir = getResourceDir(resourceType)+"/"+fileName;
		return dir;
	}
	
	public static String getBaseDir(){
		// Every path getter calls ensureDirectory each time, so these calls touch the file system
		// rather than just building strings.
		String path = rootPath + "/" + resourceDirName;
		ResourceHelper.ensureDirectory(path);
		return path;
	}
	
	public static String getCacheDir(){
		String path = getBaseDir()+"/"+CACHE_DIR;
		ResourceHelper.ensureDirectory(path);
		return path;
	}
	
	public static String getBookCoverDir(){
		// Uses the novel type, which like every type resolves to the book directory, giving
		// .../wowResource/book/.cover.
		String path = getResourceDir(AppConstants.RESOURCE_TYPE_NOVEL)+"/"+BOOK_COVER_DIR;
		ResourceHelper.ensureDirectory(path);
		return path;
	}
	
	public static String getImageTempDir(){
		String path = getBaseDir()+"/"+IMAGE_TEMP_DIR;
		ResourceHelper.ensureDirectory(path);
		return path;
	}

	public static int getItemsPerPage() {
		return ITEMS;
	}

	public static int getWallpaperItemCount() {
		return WALLPAPER_ITEMS;
	}

	public static int getDefaultItemCount() {
		return ITEMS;
	}

	public static long getSuggestionFireInterval() {
		return SUGGESTION_FIRE_INTERVAL;
	}

	public static String getSearchHistoryFile() {
		// This call also creates the .cache directory; the history file itself is not created.
		return getCacheDir()+"/"+FILE_SEARCH_HISTORY;
	}

	public static long getMinFreeSpace() {
		return MIN_FREE_SPACE;
	}

	public static int getDefaultThreadCount() {
		return DEFAULT_CONCURRENT_DOWNLOADING_THREAD;
	}
	
	public static int getSearchRowCount(){
		return ALL_SEARCH_NUM_ROWS;
	}

	public static int getHomeItemCount() {
		return HOME_ITEMS;
	}

	public static int getWallpaperColumnsLand() {
		return WALLPAPER_COLUMNS_LAND;
	}
	
	public static int getWallpaperColumnsPort() {
		return WALLPAPER_COLUMNS_PORT;
	}
	
	public static int getHomeColumnsPort(){
		return HOME_COLUMNS_PORT;
	}
	
	public static int getCategoryColumnsPort(){
		return CATEGORY_COLUMNS_PORT;
	}
	
	public static int getHomeColumnsLand(){
		return HOME_COLUMNS_LAND;
	}
	
	public static int getCategoryColumnsLand(){
		return CATEGORY_COLUMNS_LAND;
	}

	public static int getSearchItemCount() {
		return ALL_SEARCH_ITEMS;
	}
	
	public static int getSearchWallpaperItemCount(){
		return ALL_SEARCH_WALLPAPER_ITEMS;
	}

	public static int getThumbnailPoolSize() {
		return THUMBNAIL_POOL_SIZE;
	}

	public static String getUuid() {
		return uuid;
	}

	public static int getConcurrentThreads() {
		// Read from preferences on each call, defaulting to 1 when setConcurrentThreads has stored
		// nothing.
		return preferences.getInt(CONCURRENT_DOWNLOADING_THREADS, DEFAULT_CONCURRENT_DOWNLOADING_THREAD);
	}

	private static void markFirstLaunchDone() {
		preferences.edit().putBoolean(FIRST_LAUNCH, false).commit();
		firstLaunchDone = true;
	}

	public static boolean isFirstLaunchDone() {
		return firstLaunchDone;
	}
	
	private static void loadUnidAsync() {
		if(HttpUtil.isNetworkConnected(context)){
			// Runs on a new thread, so the caller does not wait. When offline, nothing starts and
			// unid stays as it was.
			new UnidLoaderThread("UNID loading thread").start();;
		}
	}
	
	public static String getUnid(){
		// The load is asynchronous, so this call returns the current value, possibly null, without
		// waiting.
		if(unid == null){
			loadUnidAsync();
		}
		return unid;
	}

	public static int getDownloadThreads() {
		return downloadThreads;
	}

	public static int getJsonCacheLimit() {
		return jsonCacheLimit;
	}
	
	public static int getImageCacheTimeout() {
		return IMAGE_CACHE_TIMEOUT_DEFAULT;
	}

	public static boolean isInstallReplace() {
		return installReplace;
	}

	public static boolean isInstallExternal() {
		return installExternal;
	}

	public static String getConfigUrl() {
		// With SERVER_SETTING unset, the result is CONFIG_HOST followed by /api/bookconfig; when
		// it is set, the property value replaces the host.
		return getServerHost(CONFIG_HOST) + CONFIG_URL;
	}

	/** The base set by SERVER_SETTING when it is set, else the given fixed host. */
	public static String getServerHost(String host) {
		return System.getProperty(SERVER_SETTING, host);
	}

	
}
