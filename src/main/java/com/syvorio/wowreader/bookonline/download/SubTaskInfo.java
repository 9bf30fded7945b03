/*
 * Holds one chapter of a chapter download: its URL, size and finished flag. Its retry counter goes
 * up on each nextUrl call, up to MAX_RETRY_TIMES_PER_LINK.
 */
package com.syvorio.wowreader.bookonline.download;

class SubTaskInfo {
	final String title;
	final String mUrl;
	boolean finished = false;
	int retryCount = 0;
	long size = -1;
	
	public SubTaskInfo(String title, String url)
	{
		mUrl = url;
		this.title = title;
	}
	
	public boolean isRetryLimitReached() {
		return	retryCount >= DownloadTaskInfo.MAX_RETRY_TIMES_PER_LINK;
	}

	public String nextUrl() {
		retryCount++;
		return mUrl;
	}
}
