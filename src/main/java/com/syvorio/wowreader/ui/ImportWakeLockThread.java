/*
 * Runs the activity's book import on a worker thread while holding a partial wake lock, which
 * keeps the CPU running with the screen off. Afterwards it releases the lock and sets isActive to
 * false.
 */
package com.syvorio.wowreader.ui;

import android.content.Context;
import android.os.PowerManager;

class ImportWakeLockThread extends Thread {
	final ImportBooksClickListener holder;
	
	ImportWakeLockThread(ImportBooksClickListener act)
	{
		super();
		holder = act;
	}

	@Override
	public void run() {
		// acquire wake lock
		if (holder.activity.wakeLock == null) {
			PowerManager pm = (PowerManager) holder.activity
					.getSystemService(Context.POWER_SERVICE);
			holder.activity.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"BookImportActivity");
			holder.activity.wakeLock.acquire();
		}

		holder.activity.importBooks();

		// release wake lock
		if (holder.activity.wakeLock != null) {
			holder.activity.wakeLock.release();
			// Setting the field to null lets the next import create and acquire a new lock.
			holder.activity.wakeLock = null;
		}
		
		holder.activity.isActive = false;
	}
}
