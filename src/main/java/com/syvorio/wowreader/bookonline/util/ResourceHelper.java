/*
 * Static helpers for the reader's local storage and UI: creating and deleting directories, copying
 * files, turning text into file names, and checking whether a downloaded book is still on disk.
 * Download status is matched against LocalDataManager records and AppConfig paths, and records
 * whose files are gone are removed. Toasts share one static instance, so a new message cancels the
 * previous one. The current locale language is remembered so callers can detect a change. Most
 * file operations catch and print exceptions instead of throwing, so failures show only as
 * unchanged files or default return values.
 */
package com.syvorio.wowreader.bookonline.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.syvorio.sysprop.StorageUtils;
import com.syvorio.wowreader.bookonline.adapter.BookListItem;
import com.syvorio.wowreader.bookonline.local.DownloadRecord;
import com.syvorio.wowreader.bookonline.local.LocalDataManager;
import com.syvorio.wowreader.bookonline.online.NovelItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ResourceHelper {

	private static final String TAG = "wowReader.Helper";
	/**
	 * Maps URLEncoder escapes back to the literal characters : / = & ? for encodeForFileName.
	 */
	private static Map<String, String>encodingReplacements = new HashMap<String, String>();
	private static final String PERCENT_SIGN = "%";
	private static final String PERCENT_SIGN_ENCODE = "%25";
	/**
	 * Shared by showToastRes and showToastText, so only the latest toast stays on screen.
	 */
	private static Toast toast;
	/**
	 * Captured when the class loads; refreshLanguage updates it and isLanguageChanged compares
	 * against it.
	 */
	private static String currentLanguage = Locale.getDefault().getLanguage();
	
	static{
		encodingReplacements.put("%3A", ":");
		encodingReplacements.put("%2F", "/");
		encodingReplacements.put("%3D", "=");
		encodingReplacements.put("%26", "&");
		encodingReplacements.put("%3F", "?");
	}
	
	public static int dpToPx(Activity activity, int dp) {
		// Adding 0.5 before the int cast rounds to the nearest pixel. Example: 3 dp at density
		// 1.33 gives 3.99 + 0.5 = 4.49, which becomes 4, where plain truncation would give 3.
		return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	public static void showToastRes(Context context, int strRes){
		if(toast != null){
			toast.cancel();
		}
		toast = Toast.makeText(context, strRes, AppConstants.TOAST_TIME);
		toast.show();
	}

	public static void sendMediaScanRemove(Context context, String path, boolean dir) {
		Intent intent = null;
		if(dir){
			intent = new Intent(AppConstants.ACTION_MEDIA_SCANNER_REMOVE_DIR);
			intent.setData(Uri.parse("file://"+path));
		}else{
			intent = new Intent(AppConstants.ACTION_MEDIA_SCANNER_REMOVE_FILE);
			intent.setData(Uri.parse("file://"+path));
		}
		//path(eg:/mnt/internal/Download/vlogs/1/2/3/1_240.mp4)
		String mountPoint = path.split("/")[2];
		// The sdcard mount point is mapped to C before StorageUtils is asked for its storage type.
		mountPoint = "sdcard".equals(mountPoint) ? "C" : mountPoint;
		String type = StorageUtils.getTypeOf(mountPoint);
		intent.putExtra("path", path);
		intent.putExtra("type", type);
		context.sendBroadcast(intent);	
	}
	
	public static void refreshResourceStatus(BookListItem item, Context context){
		String resourceType = item.getBook().getType();
		DownloadRecord record = LocalDataManager.getInstance().getRecord(resourceType, item.getBook().getId());
		// No record means the book was never downloaded. A record in STATUS_QUEUED counts as
		// downloading without any disk check.
		if(record != null){
			if(record.getStatus() == AppConstants.STATUS_QUEUED){
				item.setProgress(AppConstants.RESOURCE_DOWNLOADING);
			}else{
				String localPath = "";
				// For novels whose chapter count is 2, the file name carries the record id as a suffix,
				// e.g. "name_7" for record 7.
				if(resourceType.equals(AppConstants.RESOURCE_TYPE_NOVEL) && item.getBook().getChapterCount() == 2){
					localPath = AppConfig.getResourceDir(resourceType) + "/" + record.getFileName() + "_" + record.getId();
				}else{
					localPath = AppConfig.getResourceDir(resourceType) + "/" + record.getFileName();
				}
				File file = new File(localPath);
				if(!file.exists()){
					//file not exist, delete database tuple and return.
					Log.w(TAG, "Resource file not exist, delete related database tuple.");
					// The record is removed so later checks no longer find a download for this
					// book.
					LocalDataManager.getInstance().removeRecord(resourceType, record.getId());
					item.setProgress(AppConstants.RESOURCE_NO_DOWNLOADED);
				}else{
					// A directory at the path is accepted only for novels; for any other type,
					// both the record and the directory are deleted.
					if(!resourceType.equals(AppConstants.RESOURCE_TYPE_NOVEL) && file.isDirectory()){//downloaded file is directory
						LocalDataManager.getInstance().removeRecord(resourceType, record.getId());
						ResourceHelper.deleteRecursively(localPath);
						item.setProgress(AppConstants.RESOURCE_NO_DOWNLOADED);
					}else{
						item.setProgress(AppConstants.RESOURCE_DOWNLOADED);
					}
				}
			}		
		}else{
			item.setProgress(AppConstants.RESOURCE_NO_DOWNLOADED);
		}
	}
	
	public static void showToastText(Context context, String string) {
		if(toast != null){
			toast.cancel();
		}
		toast = Toast.makeText(context, string, AppConstants.TOAST_TIME);
		toast.show();
	}

	/**
	 * launch package
	 * starts the launcher activity of the given package.
	 * @param context
	 * @param packageName
	 * @return false if the package or its launcher activity can't be started
	 */
	public static boolean launchPackageApp(Context context, String packageName) {
		boolean flag = true;
		try {
			PackageManager manager = context.getPackageManager();
			// Throws NameNotFoundException if the package is not installed, and the catch turns
			// that into false.
			PackageInfo info = manager.getPackageInfo(packageName, 0);
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setPackage(info.packageName);
			List<ResolveInfo> apps = manager.queryIntentActivities(intent, 0);
			Iterator<ResolveInfo> it = apps.iterator();
			// Only the first launcher activity is used; an empty result makes next() throw, which
			// also returns false.
			ResolveInfo ri = it.next();
			if (ri != null) {
				String pkgName = ri.activityInfo.packageName;
				String className = ri.activityInfo.name;
				Intent newIntent = new Intent(Intent.ACTION_MAIN);
				newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName cn = new ComponentName(pkgName, className);
				newIntent.setComponent(cn);
				context.startActivity(newIntent);
			}
		} catch (Exception e) {
			flag = false;
			e.printStackTrace();
		} 
		return flag;
	}
	
	public static void updateFavoriteState(BookListItem item){
		com.syvorio.wowreader.bookonline.local.FavoritesStore store = new com.syvorio.wowreader.bookonline.local.FavoritesStore();
		// The item is marked selected exactly when the favorites store finds an entry with the
		// book's id.
		NovelItem nitem = (NovelItem) store.find(Long.valueOf(item.getBook().getId()).longValue());
		if(nitem != null){
			item.setSelected(true);
		}else{
			item.setSelected(false);
		}
	}

	public static Drawable getDrawable(String url) {
		Drawable drawable = null;
		try{
			// Cached images live in the image temp directory under the URL-encoded full URL.
			// decodeFile returns null for a missing or undecodable file, which gives a null
			// drawable.
			Bitmap bitmap = BitmapFactory.decodeFile(AppConfig.getImageTempDir() + "/" + URLEncoder.encode(url));
			if(bitmap == null){
				drawable = null;
			}else{
				drawable = new BitmapDrawable(bitmap);
			}
		}catch(OutOfMemoryError error){
			Log.w(TAG, "OOM happened when load bitmap for: "+url);
			drawable = null;
			System.gc();
			System.gc();
			System.gc();
		}
		return drawable;
	}
	
	public static void deleteDirectoryContentsExcept(String fileOrDirectory, String except){
		try{
			File file = new File(fileOrDirectory);
			if(file != null && file.exists()){
				File[] files = file.listFiles();
				for(int i=0; i<files.length; i++){
					// Paths are compared as fileOrDirectory + / + name, so except must be written
					// in the same form to match.
					if(files[i].isFile() && !except.equals(files[i].getPath())){
						files[i].delete();
					}else if(files[i].isDirectory()){
						deleteRecursively(fileOrDirectory+"/"+files[i].getName());
					}
				}
				// File.delete removes only empty directories, so the directory survives when the
				// excepted file was kept. If the path is a plain file, listFiles returns null, the
				// exception is caught and nothing is deleted.
				file.delete();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void copyFile(String src, String target){
		File srcFile = new File(src);
		// A missing source or a directory is skipped silently; an existing target is overwritten.
		if(!srcFile.exists() || srcFile.isDirectory()){
			return;
		}
		// Copies in 4096-byte chunks until read returns -1 at end of file.
		int BUFF_LEN = 1024*4;
		byte[] buff = new byte[BUFF_LEN];
		FileInputStream fileIn = null;
		FileOutputStream fileOut = null;
		try {
			fileIn = new FileInputStream(srcFile);
			fileOut = new FileOutputStream(new File(target));
			int length = 0;
			while ((length = fileIn.read(buff)) != -1) {
				fileOut.write(buff, 0, length);
			}
			fileOut.close();
			fileIn.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String encodeForFileName(String text){
		String result = null;
		// Null, empty or all-whitespace text returns null.
		if(text != null && !"".equals(text.trim())){
			result = URLEncoder.encode(text);
			Set keys = encodingReplacements.keySet();
			Iterator<String> it = keys.iterator();
			while(it.hasNext()){
				String key = it.next();
				result = result.replace(key, encodingReplacements.get(key));
			}
			// %25 is restored last so that a literal %2F in the input stays as %2F. Example: a
			// b/c% encodes to a+b%2Fc%25, then %2F becomes / and %25 becomes %, giving a+b/c%.
			result = result.replace(PERCENT_SIGN_ENCODE, PERCENT_SIGN);
		}
		
		return result;
	}
	
	public static void ensureDirectory(String path){
		if(path == null || "".equals(path)){
			throw new IllegalArgumentException("Path is null or empty string!");
		}
		File dir = new File(path);
		// Missing directories are created together with their parents.
		if(!dir.exists()){
			dir.mkdirs();
		}else if(!dir.isDirectory()){
			dir.delete();
			dir.mkdirs();
		}
	}
	
	public static void deleteFileOrDirectory(String fileOrDirectory) {
		try{
			File file = new File(fileOrDirectory);
			// A missing path does nothing; files are deleted directly and directories are handed
			// to deleteRecursively.
			if(file.exists()){
				if(file.isFile()) {
					file.delete();
					Log.d(TAG, "delete file -------------------- "+fileOrDirectory);
				}else if(file.isDirectory()){
					deleteRecursively(fileOrDirectory);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void deleteRecursively(String fileOrDirectory){
		try{
			File file = new File(fileOrDirectory);
			if(file != null && file.exists()){
				File[] files = file.listFiles();
				// Children go first because File.delete cannot remove a non-empty directory. For a
				// plain file path, listFiles returns null, the exception is caught and the file is
				// left in place.
				for(int i=0; i<files.length; i++){
					if(files[i].isFile()) {
						files[i].delete();
						Log.d(TAG, "delete file -------------------- "+files[i].getPath());
					}else if(files[i].isDirectory()){
						deleteRecursively(fileOrDirectory+"/"+files[i].getName());
					}
				}
				file.delete();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static String getDefaultRootPath(){
		String volumeList = StorageUtils.getVolumeList();
		if(!"".equals(volumeList)){
			// The text before the first colon of the volume list is taken as the volume type, and
			// its mount path is returned.
			String type = volumeList.split(":")[0];
			String mountPoint = StorageUtils.getPathOf(type);
			return mountPoint;
		}
		// An empty volume list is returned as is; AppConfig.init stores it and retries on the next
		// launch.
		return volumeList;
	}
	
	//returns true when the free space is below the minimum
	public static boolean isFreeSpaceLow(){
		boolean flag = false;
		try{
			StatFs fs = new StatFs(AppConfig.getBaseDir());
			long blockSize = fs.getBlockSize();
			// Example: 100 available blocks × 4096 bytes = 409600, below the 524288 minimum, so
			// the result is true. On any exception the result stays false.
			long freeSpace = fs.getAvailableBlocks()*blockSize;
			flag = freeSpace < AppConfig.getMinFreeSpace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return flag;
	}
	
	public static boolean isLanguageChanged(){
		String newLanguage = Locale.getDefault().getLanguage();
		return !newLanguage.equals(currentLanguage);
	}
	
	public static void refreshLanguage(){
		currentLanguage = Locale.getDefault().getLanguage();
	}
	
}
