/*
 * Binds the activity to the in-process download service. On connect it stores the service from the
 * local binder and registers the activity's download listener, creating one only if none exists,
 * so reconnects reuse the same object. On disconnect it clears the service reference but keeps the
 * listener.
 */
package com.syvorio.wowreader.bookonline;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.syvorio.wowreader.bookonline.service.downloadservice.DownloadService;

class DownloadServiceConnection implements ServiceConnection{

    final BookOnlineActivity activity;
    
    DownloadServiceConnection(BookOnlineActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d("BookOnlineActivity","Down service connected!");
        // This cast only succeeds for a binder from the same process.
        DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
        activity.downloadService = binder.getService();
        if(activity.downloadCallback==null){
            activity.downloadCallback = new ClientDownloadHandler(activity);
        }
        activity.downloadService.registerClientHandler(activity.downloadCallback);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d("BookOnlineActivity","Down service disconnected!");
        activity.downloadService = null;
    }

}
