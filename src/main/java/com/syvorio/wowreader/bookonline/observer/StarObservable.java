/*
 * Contract for registering star observers and requesting star refreshes.
 */
package com.syvorio.wowreader.bookonline.observer;

public interface StarObservable {
    public void addObserver(StarObserver observer);
    public void removeObserver(StarObserver observer);  
    public void startStarUpdate(StarObserver userData);
    public void requestStarRefresh();
    public void stopStarUpdate();
}
