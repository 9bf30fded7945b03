/*
 * Forwards download progress and outcome callbacks from the update library to the handler of the
 * activity held by the owning VersionUpdateManager, as integer message codes. It reads the
 * activity, context and resource directory through that manager, so the manager's activity must be
 * assigned before the downloader calls back.
 */
package com.syvorio.wowreader.update;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.syvorio.update.DownloadInfo;
import com.syvorio.update.UpdateListener;

class DownloadListener implements UpdateListener {

    final VersionUpdateManager manager;

    DownloadListener(VersionUpdateManager manager){
        this.manager = manager;
    }

    @Override
    public void onStatusChanged(DownloadInfo info){
        Log.d("wowReader.VersionUpadteManager", "offset: " + info.getOffset() + " size: " + info.getSize() + " speed: " + info.getDownloaded());
        // Progress is reported only while status equals 1; the float division keeps fractions, and
        // the cast truncates. For example, offset 512 of size 2048 gives 0.25 * 100 = 25. A size
        // of 0 gives NaN or Infinity, which Java's int cast turns into 0 or Integer.MAX_VALUE.
        int process = 0;
        if(info.getStatus() == 1){
            process = (int)(((float)info.getOffset()) / info.getSize() * 100);
            Log.e("wowReader.VersionUpadteManager", "process" + process);
            Message message = Message.obtain();
            message.what = 506;
            message.obj = process;
            // Dropping any still-queued 506 first leaves only the newest percentage waiting on the
            // handler.
            manager.activity.getHandler().removeMessages(506);
            manager.activity.getHandler().sendMessage(message);
        }
    }

    @Override
    public void onInstalling(DownloadInfo info){
        Log.d("wowReader.VersionUpadteManager", "Start to install " + info.getTitle());
        manager.activity.getHandler().sendEmptyMessage(511);
    }

    @Override
    public void onDownloadComplete(DownloadInfo info){
        Log.d("wowReader.VersionUpadteManager", "Error encounterred for " + info.getTitle() + " Code: " + info.getStatus());
        // Every failure (-1 download failed, -2 bad checksum, -4 no space) posts 509, and any
        // queued 509 is removed first.
        if(info.getStatus() < 0){
            manager.activity.getHandler().removeMessages(509);
            manager.activity.getHandler().sendEmptyMessage(509);
        }
    }

    @Override
    public String getDownloadDir(){
        // Downloads land in the activity's resource directory, so this reads the activity at call
        // time.
        return manager.activity.resourceDir;
    }

    @Override
    public Context getContext(){
        return manager.mContext;
    }
}
