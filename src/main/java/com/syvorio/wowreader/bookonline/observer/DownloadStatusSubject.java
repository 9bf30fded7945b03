/*
 * Registration and broadcast contract for download status observers.
 */
package com.syvorio.wowreader.bookonline.observer;

public interface DownloadStatusSubject {
    public void addObserver(DownloadStatusObserver observer);
    public void notifyStatus(String path, String file, int status);
    public void removeObserver(DownloadStatusObserver observer);
}
