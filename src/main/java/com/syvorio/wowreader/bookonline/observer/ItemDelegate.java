/*
 * Holds at most one ItemListener and forwards addItem and notifyItem to it, doing nothing while no
 * listener is set.
 */
package com.syvorio.wowreader.bookonline.observer;

public class ItemDelegate implements ItemController {
    private ItemListener listener = null;
    
    @Override
    public void setListener(ItemListener listener) {
        // Replaces any previously held listener.
        this.listener = listener;
    }
    
    @Override
    public void addItem() {
        if (listener != null) {
            listener.addItem();
        }
    }
    
    @Override
    public void clearListener(ItemListener listener) {
        // Drops whatever listener is held, whichever listener is passed.
        this.listener = null;
    }
    
    @Override
    public void notifyItem(String key, String fileName) {
        if (listener != null) {
            listener.notifyItem(key, fileName);
        }
    }
}
