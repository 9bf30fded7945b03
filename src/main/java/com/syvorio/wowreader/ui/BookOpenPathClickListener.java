/*
 * Turns a tap on the storage list into a root directory and a root type, opens that directory,
 * then schedules a library scan. Row 0 is the local library (type 0) and row 1 is the internal
 * root "/" (type 1). A row n of 2 or more is the external device at storageDevices index n-2 (type
 * 2).
 */
package com.syvorio.wowreader.ui;

import com.syvorio.wowreader.update.ExtStorageInfo;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

class BookOpenPathClickListener implements AdapterView.OnItemClickListener {
	final BookOpenActivity activity;
	
	BookOpenPathClickListener(BookOpenActivity act)
	{
		activity = act;
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position,
			long idt) {
		
		// 设置根目录
		// 如果不存在设备，就无需监听目录点击事件。
		if (activity.storageDevList == null || activity.storageDevList.size() == 0)
			return;
		
		// Rows at or past the size of storageDevList are ignored. For example, with a size of 3
		// only rows 0 to 2 act.
		if (position >= activity.storageDevList.size())
			return;
		
		String path;
		if (position == 0)
		{
			path = BookOpenActivity.ROOT_LOCAL_LIBRARY_PATH;
			
			activity.rootType = 0;
		}else if (position == 1)
		{
			// internal storage.
			path = "/";
			
			activity.rootType = 1;
		}else{
			path = ((ExtStorageInfo) activity.storageDevices.get(position-2)).path;
			
			activity.rootType = 2;
		}

		Log.v("wowReader.BookOpenActivity","path[" + path + "]");
		// show file list
		
		activity.openDirectory(path);
		// hasScannedBooks is cleared before message 7 runs 200 ms later. The handler sets the flag
		// again once its scan succeeds.
		activity.hasScannedBooks=false;
		activity.mHandler.sendEmptyMessageDelayed(7, 200);
	}
}
