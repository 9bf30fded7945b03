/*
 * Handles taps in the file list. Row 0 goes up one directory, and a directory row is entered and
 * the list is redrawn with its title. A file row is recorded as the chosen book, and message 1 is
 * posted so the handler opens it. Each path is built from the static currentPath plus the name
 * stored at index 2 of the row's entry list.
 */
package com.syvorio.wowreader.ui;

import java.util.ArrayList;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

import java.io.File;

class BookOpenItemClickListener implements AdapterView.OnItemClickListener
{
	final BookOpenActivity activity;
	
	BookOpenItemClickListener(BookOpenActivity act)
	{
		activity = act;
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position,
			long idt) {
	
		if (position == 0)
		{
			Log.v("wowReader.BookOpenActivity", "return to parent!");
		
			Log.v("wowReader.BookOpenActivity", "return to parent!   mComeFromDev=== " + activity.rootType);
			
			activity.goUpDirectory();
		}
		else
		{
		    // prepare import book file
			
			// build full path name
			String fullPath = BookOpenActivity.currentPath.equalsIgnoreCase("/") ? BookOpenActivity.currentPath : 
				                  (BookOpenActivity.currentPath + "/");
		    
			// The root "/" already ends with a separator, so only other paths get one added. For
			// example, "/sdcard" and "a.txt" give "/sdcard/a.txt", while "/" and "a.txt" give
			// "/a.txt".
			fullPath += ((ArrayList) activity.entries.get(position)).get(2);
			
			// If the path no longer exists, isDirectory and isFile are both false and the tap does
			// nothing.
			File file = new File(fullPath);
			
			//如果是文件夹，就进入到文件夹下
			if (file.isDirectory())
			{
				// 设置path type
				if (activity.rootType == 0)
				{
					// Going below the local library root changes rootType from 0 to 3; the other
					// root types are kept as they are.
					activity.rootType = 3;
				}
				
				BookOpenActivity.currentPath = fullPath;

				BookOpenActivity.cachedBooks.add(new Integer(position));
				activity.loadCurrentDirectory();
				activity.showFileList();
			    activity.setTitle(activity.getCurrentPath());
			} else if (file.isFile()){//如果是文件，就进入到电子书阅读状态当中
				
				Log.d("wowReader.BookOpenActivity", "ready to import book file\n");
				
				ResourceHelper.showToastText(activity,activity.getString(R.string.bookonline_chapter_opening));
				
				BookOpenActivity.selectedPosition        = position;
				
				activity.importSourceDir    = file;
		    	activity.destFileName = (String)((ArrayList) activity.entries.get(position)).get(2);
		    	activity.currentBookPath = fullPath;
		    	
		    	// Any pending message 1 is removed first, so rapid repeated taps queue only one
		    	// open request.
		    	activity.mHandler.removeMessages(1);
		    	activity.mHandler.sendEmptyMessageDelayed(1, 0);
			} 
			
		}
	}

}
