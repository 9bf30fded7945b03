/*
 * Bound service that owns the download lifecycle: onCreate creates the DownloadManager singleton
 * with a ServiceDownloadHandler as its listener and starts it, onDestroy stops it, and every
 * public method forwards to the instance from peekInstance. Clients obtain the service through
 * LocalBinder and then register DownloadListener objects in clientHandlers, which
 * ServiceDownloadHandler reads to relay each download event. The forwarding methods assume
 * onCreate has already run, since only onDestroy checks peekInstance for null.
 */
package com.syvorio.wowreader.bookonline.service.downloadservice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.syvorio.wowreader.bookonline.data.BookItem;
import com.syvorio.wowreader.bookonline.online.NovelItem;
import com.syvorio.wowreader.bookonline.download.DownloadListener;
import com.syvorio.wowreader.bookonline.download.DownloadManager;
import com.syvorio.wowreader.bookonline.download.DownloadTaskInfo;

import java.util.ArrayList;
import java.util.List;

public class DownloadService extends Service {

    private final static String TAG = "DownloadService";

    /**
     * Returns the running service object itself, so this binder is usable only by clients in the
     * same process.
     */
    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Raw list shared with ServiceDownloadHandler, which iterates it on every event; duplicates
     * are allowed, and since ArrayList.remove drops one occurrence, a handler added twice is
     * called twice until removed twice.
     */
    List clientHandlers = new ArrayList();

    public void onCreate() {
        Log.d(TAG, "Download service === onCreate");
        // getInstance with the handler must come before peekInstance, which here returns the
        // instance just created.
        DownloadManager.getInstance(new ServiceDownloadHandler(this));
        DownloadManager.peekInstance().start();
        super.onCreate();
    }

    public void onDestroy() {
    	Log.d(TAG, "Download service === onDestroy");
        if (DownloadManager.peekInstance() != null)
        	DownloadManager.peekInstance().stop();
        super.onDestroy();
    }

    public void registerClientHandler(DownloadListener aHandler) {
        if (aHandler != null) {
            clientHandlers.add(aHandler);
        }
        Log.d(TAG, "Register client handler, now handlers: " + clientHandlers.size());
    }

    public void unregisterClientHandler(DownloadListener aHandler) {
        if (aHandler != null) {
            clientHandlers.remove(aHandler);
        }
        Log.d(TAG, "Unregister client handler, remain handlers: " + clientHandlers.size());        
    }

    public void resetTasks() {
        DownloadManager.peekInstance().resetTasks();
    }

    public void reloadTasks() {
        DownloadManager.peekInstance().onSdCardMounted();
    }

    public void addTasks(NovelItem novel, List chapters, boolean hasUpdate) {
        DownloadManager.peekInstance().downloadBook(novel, chapters, hasUpdate);
    }

    public List getTasks() {
        return DownloadManager.peekInstance().getTasks();
    }

    public boolean isRunning() {
        return DownloadManager.peekInstance().hasActiveTasks();
    }

    public void resumeTask(DownloadTaskInfo task) {
        DownloadManager.peekInstance().resumeTask(task);
    }

    public void pauseTask(DownloadTaskInfo task) {
        DownloadManager.peekInstance().pauseTask(task);
    }

    public void deleteTask(DownloadTaskInfo task) {
        DownloadManager.peekInstance().deleteTask(task);
    }

    public void addTask(String from, BookItem book) {
        DownloadManager.peekInstance().addTask(from, book);
    }
}
