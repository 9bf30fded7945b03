/*
 * Fetches the unid in the background from DataManager when AppConfig has none and saves it to
 * preferences under "unid".
 */
package com.syvorio.wowreader.bookonline.util;

import com.syvorio.wowreader.bookonline.data.DataManager;

/**
 * Simple runnable to download system unid
 * 
 *
 */
final class UnidLoaderThread extends Thread {

	UnidLoaderThread(String name){
		super(name);
	}
	
	@Override
	public void run() {
		// String literals are interned, so every thread locking "unid" shares one lock, and the
		// null check inside stops a second fetch.
		synchronized("unid"){
			if(AppConfig.unid == null){
				try {
					AppConfig.unid = DataManager.getInstance().getAppNotice();
					AppConfig.preferences.edit().putString("unid", AppConfig.unid).commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
