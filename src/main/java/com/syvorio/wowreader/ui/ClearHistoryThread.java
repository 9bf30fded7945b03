/*
 * Background work behind the clear-history confirm: resets the reader state, logs a stats event,
 * asks the widget update service to refresh, then posts message 20 to the activity handler.
 */
package com.syvorio.wowreader.ui;

import android.content.Intent;
import android.util.Log;

import com.syvorio.wowreader.widget.WowReaderWidgetProvider;
import com.solvefen.ActivityStats;

class ClearHistoryThread extends Thread {
	
	final ClearHistoryConfirmListener owner;
	
	ClearHistoryThread(ClearHistoryConfirmListener owner) {
		this.owner = owner;
	}

	@Override
	public void run(){
    try{
      // If this throws, the stats event is skipped, but the widget refresh and message 20 still
      // follow.
      owner.dialog.settingActivity.resetReaderState();
      ActivityStats.onEvent(owner.dialog.settingActivity, "WR_setting", "CLEARHISTORY");
    } catch(Exception e){
      Log.e("wowReader.SettingActivity", "clearAllHistoryData failed:" + e);
    }
    // Refresh the home screen widget after the history is cleared
    owner.dialog.settingActivity.startService(new Intent(owner.dialog.settingActivity.getBaseContext(),
            WowReaderWidgetProvider.UpdateWigetService.class).setAction("COM.UPDATE.WIDGETBOOK"));
    owner.dialog.settingActivity.mHandler.sendEmptyMessage(20);
	}
	
}
