/*
 * Derives all of the app's folders from one storage root. The root defaults lazily to the external
 * storage directory and can be replaced. Each derived path is rebuilt on every call, so a new root
 * takes effect at once.
 */
package org.geometerplus.app;

import android.os.Environment;

/**
 * The app's folders on the chosen storage volume: <storage>/wowResource holds the books folder
 * "book", the covers "image" and the text caches "cache".
 */
public final class AppPaths {
	private static String storagePath;

	private AppPaths() {
	}

	/**
	 * Synchronized with setStoragePath, so a root that was already set is never replaced by the
	 * default.
	 */
	public static synchronized String getSdcardPath() {
		if (storagePath == null) {
			storagePath = Environment.getExternalStorageDirectory().getPath();
		}
		return storagePath;
	}

	public static synchronized void setStoragePath(String path) {
		storagePath = path;
	}

	public static String getAppDirPath() {
		return getSdcardPath() + "/wowResource";
	}

	public static String getLibraryPath() {
		return getAppDirPath() + "/book";
	}

	public static String getImageDirectory() {
		return getAppDirPath() + "/image";
	}

	public static String getCacheDirectory() {
		return getAppDirPath() + "/cache";
	}
}
