/*
 * Keeps a list of download status observers and forwards each report of path, file and status code
 * to them in registration order.
 */
package com.syvorio.wowreader.bookonline.observer;

import android.util.Log;

import java.util.ArrayList;

public class DownloadStatusObservable implements DownloadStatusSubject {

    private final static String TAG = "DownloadStatusObservale";
    private ArrayList mObservers;

    public DownloadStatusObservable() {
        mObservers = new ArrayList();
    }
    
    @Override
    public void addObserver(DownloadStatusObserver observer) {
        // A duplicate registration only logs, so each observer hears a report once.
        if (mObservers.indexOf(observer)>=0) {
            Log.d(TAG, "observer already is added");
        } else {
            mObservers.add(observer);
        }        
    }
    
    @Override
    public void removeObserver(DownloadStatusObserver observer) {
        int i = mObservers.indexOf(observer);
        if (i>=0) {
            mObservers.remove(i);
        }
    }

    @Override
    public void notifyStatus(String path, String file, int status) {
        // The count is read once, so an observer added mid-notification misses that report.
        int cnt = mObservers.size();
        for (int i = 0; i < cnt; i++) {
            ((DownloadStatusObserver)mObservers.get(i)).onStatusChanged(path, file, status);
        }
    }

}
