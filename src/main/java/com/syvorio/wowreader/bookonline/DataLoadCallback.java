/*
 * Load outcome callback; MainViewBase.postCallback delivers only onLoaded, on its handler.
 */
package com.syvorio.wowreader.bookonline;

public interface DataLoadCallback {
    void onLoaded();
    void onLoadFailed();
}
