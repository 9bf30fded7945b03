/*
 * Receiver of item additions and keyed file notifications.
 */
package com.syvorio.wowreader.bookonline.observer;

public interface ItemListener {
    public void addItem();
    public void notifyItem(String key, String fileName);
}
