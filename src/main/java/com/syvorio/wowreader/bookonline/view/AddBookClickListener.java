/*
 * Click handler for a download entry that removes the download completely. It deletes the task
 * from the activity's download service, removes the task's file or directory on disk and its local
 * record, then notifies the book store with status code 1 for that name and id.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

import com.syvorio.wowreader.bookonline.download.DownloadTaskInfo;
import com.syvorio.wowreader.bookonline.local.LocalDataManager;
import com.syvorio.wowreader.bookonline.util.AppConfig;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

class AddBookClickListener implements android.view.View.OnClickListener {
	final LocalCategoryPageView.DownloadingAdapter adapter;
	final DownloadTaskInfo taskInfo;
	
	AddBookClickListener(LocalCategoryPageView.DownloadingAdapter adapter, DownloadTaskInfo taskInfo)
	{
		this.adapter = adapter;
		this.taskInfo = taskInfo;
	}

	@Override
	public void onClick(View v) {
		adapter.page.activity.getDownloadService().deleteTask(taskInfo);

		String name = taskInfo.getName();
		String id = taskInfo.getId();
		
        // The path comes from both the task name and its save path, so the same name saved
        // elsewhere resolves to a different path.
        String fileName = AppConfig.getResourceFilePath(name, taskInfo.getSavePath());

		ResourceHelper.deleteFileOrDirectory(fileName);
		LocalDataManager.getInstance().removeRecord(name, id);
		adapter.page.activity.getBookStore().notifyStatus(name, id, 1);
	}
}
