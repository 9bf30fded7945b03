/*
 * Loads every book from the library singleton on a worker thread, reporting progress 5 before and
 * 6 after, then posts message 3 to the activity's handler. An exception from the load is logged
 * and does not stop the second progress update or the message.
 */
package com.syvorio.wowreader.ui;

import android.util.Log;

class SplashInitThread extends Thread {
	final SplashHandler splashActivity;
	
	SplashInitThread(SplashHandler sActivity)
	{
		super();
		splashActivity = sActivity;
	}
	
	@Override
	public void run() {

		Log.v("wowReader.SplashActivity", "BEGIN INIT ALL BOOK!");
		splashActivity.activity.updateLoadingProgress(5);
		try{
			org.geometerplus.library.Library.getInstance().getAllBooks(true);
		}catch(Exception e){
			Log.e("wowReader.SplashActivity","exception happens:" + e);
		}
		splashActivity.activity.updateLoadingProgress(6);
		Log.v("wowReader.SplashActivity", "AFTER INIT ALL BOOK!");
		
		splashActivity.activity.mHandler.sendEmptyMessage(3);
	}

}
