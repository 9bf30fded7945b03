/*
 * Reacts to storage mount and removal broadcasts by hiding the activity's file list. It handles
 * both the standard media actions and the StorageUtils extended actions. Every matched action,
 * whether a mount or a removal, makes the same hideFileList(true) call; any other action is
 * ignored.
 */
package com.syvorio.wowreader.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.syvorio.sysprop.StorageUtils;

class ExternalStorageReceiver extends BroadcastReceiver {
	
	final BookOpenActivity activity;
	
	ExternalStorageReceiver(BookOpenActivity act)
	{
		super();
		activity = act;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("wowReader.BookOpenActivity", "mExternalStorageReceiver!!");
		if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) { 
			// SD卡已经插上
			activity.hideFileList(true);
		} else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED) 
				|| intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) { 
			// SD卡已经拔出
			activity.hideFileList(true);
		} else if (intent.getAction().equals(StorageUtils.ACTION_MEDIA_EXT_MOUNTED)) { 
			// SD卡已经插上
			activity.hideFileList(true);
		} else if (intent.getAction().equals(StorageUtils.ACTION_MEDIA_EXT_UNMOUNTED) 
				|| intent.getAction().equals(StorageUtils.ACTION_MEDIA_EXT_EJECT)
				|| intent.getAction().equals(StorageUtils.ACTION_MEDIA_EXT_BAD_REMOVAL)) { 
			// SD卡已经拔出
			activity.hideFileList(true);
		}
	}
}
