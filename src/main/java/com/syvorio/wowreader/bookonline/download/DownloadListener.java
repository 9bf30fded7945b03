/*
 * Callbacks through which the download side reports changes to its tasks, either one
 * DownloadTaskInfo or a list of them, plus a single signal when everything is finished.
 */
package com.syvorio.wowreader.bookonline.download;

import java.util.List;

/**
 * A callback listener for the download monitor
 * 
 */
public interface DownloadListener {
	void onTaskAdded(DownloadTaskInfo dwTaskInfo);
	void onTaskRemoved(DownloadTaskInfo dwTaskInfo);
	void onTasksLoaded(List<DownloadTaskInfo> dwTaskInfo);
	void onTasksUpdated(List<DownloadTaskInfo> dwTaskInfo);
	void onTasksFinished(List<DownloadTaskInfo> dwTaskInfo);
	void onAllFinished();
}
