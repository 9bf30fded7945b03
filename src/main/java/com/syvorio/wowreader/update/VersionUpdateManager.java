/*
 * Holds the state shared by VersionUpdateListener and DownloadListener: context, current activity,
 * last update flag and the downloader. startCheck assigns the activity and starts the check; the
 * check's callback may set downloader. attachDownload then starts that download, and
 * cancelDownload stops it and clears downloader.
 */
package com.syvorio.wowreader.update;

import android.content.Context;

import com.syvorio.update.UpdateContext;
import com.syvorio.update.UpdateListener;
import com.syvorio.update.UpdateManager;
import com.syvorio.wowreader.ui.MovableBookShelvesActivity;

public final class VersionUpdateManager {
	Context mContext;
	
	//mark the update result
	/**
	 * Update code
	 */
	int updateCode;
	
	MovableBookShelvesActivity activity;
	
	/**
	 * A downloader
	 */
	UpdateManager downloader;
	
	private static final String UPDATE_EDITION = "phone_dev";
	
	private final static String TAG = "wowReader.VersionUpadteManager";
	
	UpdateContext checkListener = new VersionUpdateListener(this);

	UpdateListener downloadListener = new DownloadListener(this);
	public VersionUpdateManager(Context context){
		this.mContext = context;
		
	}
	public void startCheck(MovableBookShelvesActivity activity){
		// The activity is assigned before the check so the listener's callbacks can reach its
		// handler.
		this.activity = activity;
		UpdateManager.checkUpdate(checkListener);
	}
	public void attachDownload(MovableBookShelvesActivity activity){
		this.activity = activity;
		// Does nothing until a check has stored a controller, or after cancelDownload has cleared
		// it.
		if (downloader != null){
			downloader.download(downloadListener);
		}
	}
	public void cancelDownload(){
		if (downloader != null){
			downloader.cancelDownload();
			downloader = null;
			// Removing then sending keeps a single 507 queued.
			activity.getHandler().removeMessages(507);
			activity.getHandler().sendEmptyMessage(507);
		}
	}
	/**
	 * VersionUpdateListener fills versionCode with the manager's update flag, not the server's
	 * version code. setSize widens an int to float.
	 */
	public class UpdateInfo {
		String url;
		String versionName;
		int versionCode;
		float size;
		String releaseNote;
		public UpdateInfo(String url, String versionName, int versionCode, float size, String releaseNote){
			this.url = url;
			this.versionName = versionName;
			this.versionCode = versionCode;
			this.size = size;
			this.releaseNote = releaseNote;
		}
		public String getReleaseNote() {
			return releaseNote;
		}
		public void setVersionCode(int versionCode) {
			this.versionCode = versionCode;
		}
		public void setVersionName(String versionName) {
			this.versionName = versionName;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public float getSize() {
			return size;
		}
		public String getVersionName() {
			return versionName;
		}
		public String getUrl() {
			return url;
		}
		public void setSize(int size) {
			this.size = size;
		}
		public int getVersionCode() {
			return versionCode;
		}
		
	}
}
