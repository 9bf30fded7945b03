package com.syvorio.wowreader.bookonline.observer;

/**
 * Star view that can be refreshed, checked for validity and queried for data.
 */
public interface StarObserver {
    public void onStarUpdate();
    public boolean isValid();
    public Object getData();
}
