package com.syvorio.update;

import android.content.Context;

/**
 * The event callback interface for update manager referenced. <b>Do remember to treat it well which is very very very
 * important, do not block the thread.</b>
 */
public interface UpdateListener
{
	/**
	 * When you initiated downloading, this event will be triggered several times for updating the progress.
	 * 
	 * @param status downloading info
	 */
	void onStatusChanged(DownloadInfo status);

	/**
	 * Status is getting install
	 * 
	 * @param status downloading info
	 */
	void onInstalling(DownloadInfo status);

	/**
	 * Downloading finished
	 * 
	 * @param status downloading info
	 */
	void onDownloadComplete(DownloadInfo status);

	/**
	 * The actual result depends on current mobile's hardware storage status. Return value maybe empty string when the
	 * SDCard is hardly available.
	 * 
	 * @return The temporary directory for downloaded files, including apks downloaded from remote server.
	 */
	String getDownloadDir();

	/**
	 * Return the application context referred
	 * 
	 * @return
	 */
	Context getContext();
}
