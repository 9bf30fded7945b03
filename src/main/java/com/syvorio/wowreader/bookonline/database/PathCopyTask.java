/*
 * Runnable that, on its own thread, recursively deletes the resource directory that AppConfig
 * derives from the stored path.
 */
package com.syvorio.wowreader.bookonline.database;

import com.syvorio.wowreader.bookonline.util.AppConfig;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

final class PathCopyTask implements Runnable {
	
	final String path;

	PathCopyTask(String filePath) {
		path = filePath;
	}

	@Override
	public void run() {
		// delete the old resource directory
		String dir = AppConfig.getResourceDir(path);
		ResourceHelper.deleteRecursively(dir);
	}
}
