/*
 * Writes a book's record and its chapter list as one JSON file on a background thread. The file
 * goes under the "book" resource directory, in a folder named from the description and id. The
 * save is skipped when the resolved path falls outside that directory.
 */
package com.syvorio.wowreader.bookonline.download;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.syvorio.wowreader.bookonline.api.JsonCache;
import com.syvorio.wowreader.bookonline.online.NovelItem;
import com.syvorio.wowreader.bookonline.util.AppConfig;

class JsonSaveThread extends Thread
{
	final DownloadManager manager;
	final NovelItem task;
		
	JsonSaveThread(DownloadManager manager, NovelItem task)
	{
		this.manager = manager;
		this.task = task;
	}
	
	@Override
	public void run()
	{
		try {
			// save the book info record together with its chapter list
			JSONObject content = new JSONObject(task.getCoverUrl());
			content.put("content", new JSONArray(task.getChapterJsonStr()));
			String fileName = AppConfig.getResourceFilePath("book", 
					task.getDescription() + "_" + task.getId() + "/" + task.getDescription() + ".ltb");
			String baseDir = AppConfig.getResourceFilePath("book", "");
			// This returns without saving or logging when the canonical path escapes the base
			// directory.
			if (!isInsideDirectory(new File(baseDir), new File(fileName))) {
				return;
			}
			JsonCache.saveJson(fileName, content);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static boolean isInsideDirectory(File dir, File file) throws IOException
	{
		String dirPath = dir.getCanonicalPath();
		// The trailing separator stops "/x/bookmarks/a" from counting as inside "/x/book".
		if (!dirPath.endsWith(File.separator)) {
			dirPath += File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}
}
