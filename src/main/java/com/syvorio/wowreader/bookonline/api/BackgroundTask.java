/*
 * Only names the thread and sets its priority; like any HandlerThread, it must be started before
 * its looper can back a Handler.
 */
package com.syvorio.wowreader.bookonline.api;

import android.os.HandlerThread;
import android.os.Process;

/**
 * Low-priority looper thread for background item work; the activity quits it when it stops.
 */
public class BackgroundTask extends HandlerThread {

    public BackgroundTask() {
        super("BackgroundTask", Process.THREAD_PRIORITY_BACKGROUND);
    }
}
