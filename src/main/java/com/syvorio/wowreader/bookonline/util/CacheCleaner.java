/*
 * Runs a low-priority, single-pass background scan that deletes cached files older than configured
 * ages. The image temp directory is cleaned before the main cache directory. Names in the keep set
 * survive only in the main directory, and that set always holds the search-history file name.
 * getInstance() returns a shared thread, and run() clears it so that the next call creates a new
 * thread.
 */
package com.syvorio.wowreader.bookonline.util;

import android.util.Log;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * A cache cleaner thread, responsible to clean up expired files
 * 
 *
 */
public class CacheCleaner extends Thread {
	
	private static final String TAG = "CacheCleaner";
	
	private static CacheCleaner instance = null;
	private Set keepNames;
	private final long maxAgeMain;
	private final long maxAgeTemp;
	
	protected CacheCleaner(){
		this.keepNames = new HashSet();
		int interval = AppConfig.getJsonCacheLimit();
		// Converts the configured hours to milliseconds; for example, 24 becomes 86400000.
		this.maxAgeMain = interval * 60 * 60 * 1000;
		interval = AppConfig.getImageCacheTimeout();
		this.maxAgeTemp = interval * 60 * 60 * 1000;
		String histFile = AppConfig.getSearchHistoryFile();
		// Keeps only the part after the last '/', because entries are compared with
		// File.getName(); without a '/' the whole string is used.
		histFile = histFile.substring(histFile.lastIndexOf('/') + 1);
		this.keepNames.add(histFile);
		this.setPriority(Thread.MIN_PRIORITY);
	}
	
	public static synchronized CacheCleaner getInstance(){
		if (instance == null) {
			instance = new CacheCleaner();
		}
		return instance;
	}
	
	private void deleteStaleMainFiles() {
		String mainDirName = AppConfig.getCacheDir();
		File mainDir = new File(mainDirName);
		
		// listFiles() returns null for a missing or unreadable directory; the loop then throws,
		// and run()'s catch ends the scan.
		File[] subFiles = mainDir.listFiles();
		long currentTime = System.currentTimeMillis();

		String name;
		long fileLastModified;
		for (File file : subFiles) {
			name = file.getName();
			if (this.keepNames.contains(name)) {
				continue;
			}
			
			fileLastModified = file.lastModified();
			// Files stamped now or in the future are skipped.
			if(currentTime <= fileLastModified){
					continue;
			}
			
			// Only files strictly older than the limit are deleted.
			if ((currentTime - fileLastModified) > this.maxAgeMain) {
				file.delete();
			}
		}
	}
	
	private void deleteExpiredTempFiles(){
		String tempDirName = AppConfig.getImageTempDir();
		File tempDir = new File(tempDirName);
		
		File[] subFiles = tempDir.listFiles();
		long currentTime = System.currentTimeMillis();
		long fileLastModified;
		// No keep-name check happens here, so every expired file in the temp directory is deleted.
		for (File file : subFiles) {
			fileLastModified = file.lastModified();
			if(currentTime <= fileLastModified){
					continue;
			}
			
			if ((currentTime - fileLastModified) > this.maxAgeTemp) {
				file.delete();
			}
		}
	}
	
	/**
	 * Null or blank names are ignored and others are stored trimmed; they protect files only in
	 * the main cache directory.
	 */
	public void addKeepName(String name) {
		if ((name == null) || "".equals(name.trim())) {
			return;
		}
		this.keepNames.add(name.trim());
	}
	
	@Override
	public void run() {
		Log.d(TAG, "Start cache scanning...");
		// An exception in the temp pass also skips the main pass.
		try{
			deleteExpiredTempFiles();
			deleteStaleMainFiles();
		}catch(Exception ex){
		}
		
		Log.d(TAG, "Finished cache clean");
		// A Thread can run only once, so the shared instance is dropped and the next getInstance()
		// builds a new one.
		instance = null;
	}

}
