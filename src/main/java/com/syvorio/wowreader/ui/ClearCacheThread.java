/*
 * On a background thread, logs a stats event, clears the book cache through the setting activity,
 * and reports the result to its handler as message 12 or 21.
 */
package com.syvorio.wowreader.ui;

import android.util.Log;

import com.solvefen.ActivityStats;

class ClearCacheThread extends Thread {
	
	final ClearCacheConfirmListener owner;
	
	ClearCacheThread(ClearCacheConfirmListener owner) {
		this.owner = owner;
	}

	@Override
	public void run(){
		try{
		  ActivityStats.onEvent(owner.dialog.settingActivity, "WR_setting", "CLEARCACHE");	
		  // 1 means no volume was found, so nothing was cleared
		  if(owner.dialog.settingActivity.clearBookCache()==1){
		    owner.dialog.settingActivity.mHandler.sendEmptyMessage(12);
		    return;
		  }
		} catch(Exception e){
		  Log.e("wowReader.SettingActivity", "clearAllCacheFile failed:" + e);
		}
		// Reached for any result other than 1 and after a caught exception.
		owner.dialog.settingActivity.mHandler.sendEmptyMessage(21);
	}
	
}
