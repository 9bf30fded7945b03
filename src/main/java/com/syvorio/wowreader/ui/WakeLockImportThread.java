/*
 * Imports a single book file on a worker thread while holding a partial wake lock, then releases
 * the lock, sets the field to null and sets quitRequested to false.
 */
package com.syvorio.wowreader.ui;

import android.content.Context;
import android.os.PowerManager;

class WakeLockImportThread extends Thread {
	final ImportActivityHolder holder;
	
	WakeLockImportThread(ImportActivityHolder act)
	{
		super();
		holder = act;
	}

	@Override
	public void run() {

		// The lock is shared through the activity's field. An existing lock is used without
		// acquiring it a second time.
		if (holder.activity.wakeLock == null) {
			PowerManager pm = (PowerManager) holder.activity
					.getSystemService(Context.POWER_SERVICE);
			holder.activity.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"BookImportActivity");
			holder.activity.wakeLock.acquire();
		}
		holder.activity.importBookFile();
		if (holder.activity.wakeLock != null) {
			holder.activity.wakeLock.release();
			holder.activity.wakeLock = null;
		}
		
		
		holder.activity.quitRequested = false;
		
	}
}
