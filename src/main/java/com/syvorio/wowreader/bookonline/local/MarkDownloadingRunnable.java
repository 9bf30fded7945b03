/*
 * Posted to the UI thread by DownloadTask once a book's chapters are known, reporting status 0 for
 * the type and id to the activity's book store.
 */
package com.syvorio.wowreader.bookonline.local;

class MarkDownloadingRunnable implements Runnable {
	final ResourceOperation.DownloadTask task;
	final String type;
	final String id;
	
	MarkDownloadingRunnable(ResourceOperation.DownloadTask task, String str, String str1) {
		this.task = task;
		type = str;
		id = str1;
	}
	
	@Override
	public void run() {
		task.getOwner().activity.getBookStore().notifyStatus(type, id, 0);
	}
}
