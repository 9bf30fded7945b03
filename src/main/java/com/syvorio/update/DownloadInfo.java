/*
 * Carries one update download's state; UpdateManager.download creates it and passes it to every
 * UpdateListener callback, and its package-private fields are written only from inside this
 * package.
 */
package com.syvorio.update;

public class DownloadInfo
{
	/**
	 * Negative codes mark a stopped download and positive ones an active or finished one: download
	 * restarts only when status is below zero, and the event loop reports only positive values.
	 */
	public static final int STATUS_CHECKSUM_VERIFYING		= 103;
	public static final int STATUS_INSTALLING				= 104;
	public static final int STATUS_NO_AVAILABLE_SPACE 		= -4;
	public static final int STATUS_DOWNLOAD_CANCELED 		= -5;
	public static final int STATUS_CHECKSUM_FAILED 			= -2;
	public static final int STATUS_DOWNLOAD_FAILED 			= -1;
	public static final int STATUS_DOWNLOAD_FINISHED 		= 2;
	public static final int STATUS_DOWNLOADING 				= 1;

	String					title;
	String					fileName;

	long					downloaded;
	long					size;
	int						status		= STATUS_DOWNLOADING;
	long					mOffset;

	DownloadInfo(String title, String fileName)
	{
		this.title = title;
		this.fileName = fileName;
	}

	public String getFileName()
	{
		return fileName;
	}

	public long getOffset()
	{
		return mOffset;
	}

	public long getDownloaded()
	{
		return downloaded;
	}

	public long getSize()
	{
		return size;
	}

	public int getStatus()
	{
		return status;
	}

	public String getTitle()
	{
		return title;
	}
}
