/*
 * A runnable download job bound to one DownloadTaskInfo and stopped through quit().
 */
package com.syvorio.wowreader.bookonline.download;

interface DownloadWorker extends Runnable 
{
	String PART_SUFIX = ".part";
	
	public DownloadTaskInfo getTask();
	
	public boolean isQuitRequested();
	
	public void quit();
}
