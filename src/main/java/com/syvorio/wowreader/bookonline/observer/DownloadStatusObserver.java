/*
 * Callback receiving a download's path, file and integer status.
 */
package com.syvorio.wowreader.bookonline.observer;

public interface DownloadStatusObserver {

    public void onStatusChanged(String path, String file, int status);

}
