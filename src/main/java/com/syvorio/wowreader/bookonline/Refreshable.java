/*
 * SdCardStateReceiver calls refresh on each menu listener after every storage broadcast.
 */
package com.syvorio.wowreader.bookonline;

public interface Refreshable{
    void refresh();
}
