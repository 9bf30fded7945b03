/*
 * Turns storage broadcasts into widget work by matching the intent action. Mount, removal and
 * media-scan-finished events for the primary card post messages 11, 12 and 13 to
 * WowReaderWidgetProvider.handler, and are skipped when that handler is null. The external-storage
 * actions from StorageUtils call UpdateWigetService.checkStorage(); an external unmount, eject or
 * bad removal also posts 12 first. Actions that match none of these are ignored.
 */
package com.syvorio.wowreader.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.syvorio.sysprop.StorageUtils;

/**
 * 若SD卡的状态（展示，移除）发生改变或者存储视图需要更新，接收器给予相应的
 * 指令，显示SD卡是否可用，或者更新视图
 * 
 */
final class MediaStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// getAction() is compared without a null check, so every broadcast delivered here must
		// carry an action.
		if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
			Log.v("wowReader.WowReaderWidgetProvider", "SDCARD IS READY!");
			if (WowReaderWidgetProvider.handler != null)
				WowReaderWidgetProvider.handler.sendEmptyMessage(11);
		} else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)
				|| intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)
				|| intent.getAction().equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
			Log.v("wowReader.WowReaderWidgetProvider", "SDCARD IS REMOVED?!");
			if (WowReaderWidgetProvider.handler != null)
				WowReaderWidgetProvider.handler.sendEmptyMessage(12);
		}
		else if (intent.getAction().equals(StorageUtils.ACTION_MEDIA_EXT_MOUNTED)) {
			Log.v("wowReader.WowReaderWidgetProvider", "external storage mounted");
			// Unlike the other branches, this one posts no handler message and does not depend on
			// the handler existing.
			WowReaderWidgetProvider.UpdateWigetService.checkStorage();
		} else if (intent.getAction().equals(StorageUtils.ACTION_MEDIA_EXT_UNMOUNTED)
				|| intent.getAction().equals(StorageUtils.ACTION_MEDIA_EXT_BAD_REMOVAL)
				|| intent.getAction().equals(StorageUtils.ACTION_MEDIA_EXT_EJECT)) {			
			Log.v("wowReader.WowReaderWidgetProvider","external storage unmounted!!cancel...");
			if (WowReaderWidgetProvider.handler != null)
				WowReaderWidgetProvider.handler.sendEmptyMessage(12);//同移除一样
			WowReaderWidgetProvider.UpdateWigetService.checkStorage();
			
		}// sd卡的目录发生变化
		else if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
			Log.v("wowReader.WowReaderWidgetProvider", Intent.ACTION_MEDIA_SCANNER_FINISHED);
			if (WowReaderWidgetProvider.handler != null){
				WowReaderWidgetProvider.handler.sendEmptyMessage(13);
			}
		} 
	}
}
