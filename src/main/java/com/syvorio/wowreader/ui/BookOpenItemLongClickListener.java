/*
 * Handles long presses in the file list. Row 0 goes up a directory. A directory row is stored as
 * the import source and the user is asked to confirm importing all of it. A file row is opened
 * like a tap, except that message 1 is posted with a 10 ms delay.
 */
package com.syvorio.wowreader.ui;

import java.util.ArrayList;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

import java.io.File;

class BookOpenItemLongClickListener implements AdapterView.OnItemLongClickListener {

	final BookOpenActivity activity;
	
	BookOpenItemLongClickListener(BookOpenActivity act)
	{
		activity = act;
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View v,
			int position, long id) {
		
		// Returning true marks the long press on row 0 as consumed.
		if (position == 0) {
			Log.v("wowReader.BookOpenActivity","return to parent!");
			// 返回上级目录
			activity.goUpDirectory();
			
			return true;
		} else {
			BookOpenActivity.selectedPosition = position;
			
			String fullPath = BookOpenActivity.currentPath.equalsIgnoreCase("/") ? BookOpenActivity.currentPath : (BookOpenActivity.currentPath + "/");
			
			String path = fullPath + ((ArrayList) activity.entries.get(position)).get(2);
			
			File file = new File(path);
			// importSourceDir and destFileName are set before the type check, so the directory
			// branch's confirmation works on these values.
			activity.importSourceDir    = file;
	    	activity.destFileName = (String)((ArrayList) activity.entries.get(BookOpenActivity.selectedPosition)).get(2);
			
			if (file.isDirectory()) {
				activity.showImportAllConfirm(1);
			} else if (file.isFile()){
				// 长按开始阅读
				// 选择图书文件
				BookOpenActivity.selectedPosition          = position;
				
				activity.importSourceDir = file;
		    	activity.destFileName = (String)((ArrayList) activity.entries.get(position)).get(2);
		    	activity.currentBookPath = path;
				
				ResourceHelper.showToastText(activity,activity.getString(R.string.bookonline_chapter_opening));
				
				// A pending open is dropped before the new one is posted, so only one open request
				// stays queued.
				activity.mHandler.removeMessages(1);
		    	activity.mHandler.sendEmptyMessageDelayed(1, 10);
			}
			
		}

		return false;
	}

}
