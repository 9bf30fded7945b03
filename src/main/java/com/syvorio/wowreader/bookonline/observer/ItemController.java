/*
 * Contract for forwarding item additions and item notifications to a single listener.
 */
package com.syvorio.wowreader.bookonline.observer;

public interface ItemController {
    public void setListener(ItemListener listener);
    public void clearListener(ItemListener listener);
    public void addItem();
    public void notifyItem(String key, String fileName);
}
