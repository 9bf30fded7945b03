/*
 * Receives storage status messages and logs each one by name. Codes 11, 12, 13 and 21 all end in
 * UpdateWigetService.postBookUpdate(-1), so every storage change is handled the same way.
 */
package com.syvorio.wowreader.widget;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * SD卡的状态由异常到正常，或者从正常到挂起的所发出来的消息进行的处理
 * 现在正常不需要处理，因为SD卡正常在扫描文件出来时，扫描完成的消息
 * 
 */
final class SdCardStatusHandler extends Handler {
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 11:
			Log.v("wowReader.WowReaderWidgetProvider", "MSG_SDCARD_IS_MOUNTED");
			//统一处理
			WowReaderWidgetProvider.UpdateWigetService.postBookUpdate(-1);
			break;
		case 12:
			Log.v("wowReader.WowReaderWidgetProvider", "MSG_SDCARD_IS_REMOVED");
			//统一处理
			WowReaderWidgetProvider.UpdateWigetService.postBookUpdate(-1);
			break;
		case 21:
			Log.v("wowReader.WowReaderWidgetProvider", "MSG_SDCARD_SWITCHING");
			//统一处理
			WowReaderWidgetProvider.UpdateWigetService.showDefaultStorageToast(WowReaderWidgetProvider.mContext);
			WowReaderWidgetProvider.UpdateWigetService.postBookUpdate(-1);
			break;
		case 13:// SD中文件改变 sd卡回到了正常状态
			Log.v("wowReader.WowReaderWidgetProvider", "MSG_SDCARD_STORAGE_FILE_CHANGED");
			//统一处理
			WowReaderWidgetProvider.UpdateWigetService.postBookUpdate(-1);
			break;
		default:
			Log.v("wowReader.WowReaderWidgetProvider", "unknow dev status");
			break;
		}
	}
}
