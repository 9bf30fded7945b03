/*
 * Single-method callback invoked when an update is broadcast.
 */
package com.syvorio.wowreader.bookonline.observer;

public interface UpdateListener {
   public void update();
}
