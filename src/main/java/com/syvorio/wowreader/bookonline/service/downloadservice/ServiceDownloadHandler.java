/*
 * Acts as the DownloadManager's listener inside DownloadService and passes each event to every
 * DownloadListener in the service's clientHandlers, in registration order. onTaskAdded also does
 * work of its own for tasks named "book" that have a stored DownloadRecord: it rebuilds the book
 * from the record's JSON, copies its temporary cover image into the cover directory, and
 * broadcasts an UPDATE_BOOKS intent carrying the new file's path. The loops iterate the live list,
 * so a listener that registers or unregisters from inside a callback makes the iterator throw
 * ConcurrentModificationException.
 */
package com.syvorio.wowreader.bookonline.service.downloadservice;

import android.content.Intent;
import android.os.Handler;

import com.syvorio.wowreader.bookonline.download.ChaptersDownloadTaskInfo;
import com.syvorio.wowreader.bookonline.download.DownloadListener;
import com.syvorio.wowreader.bookonline.download.DownloadTaskInfo;
import com.syvorio.wowreader.bookonline.local.DownloadRecord;
import com.syvorio.wowreader.bookonline.local.LocalDataManager;
import com.syvorio.wowreader.bookonline.data.BookItem;
import com.syvorio.wowreader.bookonline.online.DataItemBase;
import com.syvorio.wowreader.bookonline.online.ItemFactory;
import com.syvorio.wowreader.bookonline.util.AppConfig;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listen to download progress, and notify client-side apps after event happened.
 */
class ServiceDownloadHandler implements DownloadListener {
    private final static String TAG = "ServiceDownLoadHandler";

    private final DownloadService service;

    public ServiceDownloadHandler(DownloadService service) {
        this.service = service;
    }

    private Handler mHandler = new ServiceHandler(this);

    private static final int MSG_APK_DOWNLOADED_FINISHED = 1;

    /**
     * Canonicalizes both paths, resolving "." and ".." segments, and requires the target to start
     * with the base plus a separator; e.g. base /x/covers accepts /x/covers/a.jpg but rejects
     * /x/coversB/a.jpg and /x/covers/../a.jpg. An IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }


    public void onTaskAdded(DownloadTaskInfo task) {
        String from = task.getName();

        DownloadRecord r = LocalDataManager.getInstance().getRecord(from, task.getId());
        // Only a found record whose task name is "book" gets the cover copy and broadcast; every
        // task still reaches the client loop below.
        if (r != null && "book".equals(from)) {

            try {
                BookItem item = ItemFactory.getInstance().createItem();
                ((DataItemBase) item).parseJson(new JSONObject(r.getJsonString()));
                BookItem book = item;

                String title = task.getTitle();
                // The temp image's file name is the URL-encoded book.getStatus(), so characters
                // such as '/' become escapes and the name stays a single path segment.
                String src = AppConfig.getImageTempDir() + "/" + URLEncoder.encode(book.getStatus());
                String coverDir = AppConfig.getBookCoverDir();
                String dst = coverDir + "/" + title + ".jpg";
                // The title comes from the task, so a title whose segments resolve outside
                // coverDir skips the copy.
                if (isInsideDir(coverDir, dst)) {
                    ResourceHelper.copyFile(src, dst);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent("com.syvorio.wowreader.action.UPDATE_BOOKS");

            String path;
            // Chapter downloads are addressed as one file named title.ltb inside the save path,
            // while other tasks use the save path itself as the file.
            if (task instanceof ChaptersDownloadTaskInfo) {
                String storePath = task.getSavePath() + "/" + task.getTitle() + ".ltb";
                path = AppConfig.getResourceFilePath(from, storePath);
            } else {
                path = AppConfig.getResourceFilePath(from, task.getSavePath());
            }
            intent.putExtra("op", "add");
            intent.putExtra("path", path);
            service.sendBroadcast(intent);
        }

        for (Iterator iterator = service.clientHandlers.iterator(); iterator.hasNext();) {
            DownloadListener handler = (DownloadListener) iterator.next();
            handler.onTaskAdded(task);
        }
    }

    public void onTaskRemoved(DownloadTaskInfo task) {
        for (Iterator iterator = service.clientHandlers.iterator(); iterator.hasNext();) {
            DownloadListener handler = (DownloadListener) iterator.next();
            handler.onTaskRemoved(task);
        }
    }

    public void onTasksLoaded(List tasks) {
        for (Iterator iterator = service.clientHandlers.iterator(); iterator.hasNext();) {
            DownloadListener handler = (DownloadListener) iterator.next();
            handler.onTasksLoaded(tasks);
        }
    }

    public void onTasksUpdated(List tasks) {
        for (Iterator iterator = service.clientHandlers.iterator(); iterator.hasNext();) {
            DownloadListener handler = (DownloadListener) iterator.next();
            handler.onTasksUpdated(tasks);
        }
    }

    public void onTasksFinished(List tasks) {
        for (Iterator iterator = service.clientHandlers.iterator(); iterator.hasNext();) {
            DownloadListener handler = (DownloadListener) iterator.next();
            handler.onTasksFinished(tasks);
        }
    }

    public void onAllFinished() {
        for (Iterator iterator = service.clientHandlers.iterator(); iterator.hasNext();) {
            DownloadListener handler = (DownloadListener) iterator.next();
            handler.onAllFinished();
        }
    }
}
