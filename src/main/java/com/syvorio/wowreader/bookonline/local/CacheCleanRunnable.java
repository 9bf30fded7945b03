/*
 * Background job, started by LocalDataManager.clean, that passes each active record of every
 * supported type to isAvailable.
 */
package com.syvorio.wowreader.bookonline.local;

import java.util.Iterator;
import java.util.List;

class CacheCleanRunnable implements Runnable {
	final LocalDataManager manager;
	
	CacheCleanRunnable(LocalDataManager manager) {
		this.manager = manager;
	}
	
	@Override
	public void run() {
		// Takes the manager monitor before lock, the same order listRecords uses, so the two
		// cannot deadlock.
		synchronized(manager) {
		synchronized(manager.lock) {
			for(int i=0; i<LocalDataManager.supportedTypes.length; i++) {
				List list = manager.storage.queryActiveBooks(manager.mContentResolver, LocalDataManager.supportedTypes[i]);
				if(list!=null) {
					Iterator it = list.iterator();
					while(it.hasNext()) {
						DownloadRecord record = (DownloadRecord)it.next();
						manager.isAvailable(LocalDataManager.supportedTypes[i], record);
					}
				}
			}
		}
		}
	}	
}
