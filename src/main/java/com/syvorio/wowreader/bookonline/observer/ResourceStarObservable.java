/*
 * Keeps a list of star observers and, on requestStarRefresh, posts a message that
 * StarUpdateHandler later handles on its Looper by calling onStarUpdate on each observer. Refresh
 * is therefore asynchronous: observers are updated when the message is processed, not during the
 * request.
 */
package com.syvorio.wowreader.bookonline.observer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvorio.wowreader.bookonline.BookOnlineActivity;

import java.util.ArrayList;

public class ResourceStarObservable implements StarObservable {

    private final static String TAG = "ResourceStarObservable";

    private final BookOnlineActivity activity;
    
    /**
     * Package-visible so that StarUpdateHandler can read it when the message arrives.
     */
    ArrayList mObservers;
    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that constructs this object.
     */
    private Handler mHandler = new StarUpdateHandler(this);
    
    private static final int MSG_UPDATE_STAR = 1;
    
    public ResourceStarObservable(Context context) {
        // The context must be a BookOnlineActivity, otherwise this cast throws ClassCastException.
        activity = (BookOnlineActivity)context;
        mObservers = new ArrayList();               
    }
    
    @Override
    public void addObserver(StarObserver observer) {
        if (mObservers.indexOf(observer)>=0) {
            Log.d(TAG, "observer already is added");
        } else {
            mObservers.add(observer);
        }
    }
    
    @Override
    public void removeObserver(StarObserver observer) {
        int i = mObservers.indexOf(observer);
        if (i>=0) {
            mObservers.remove(i);
        }
    }
    

    @Override
    public void startStarUpdate(StarObserver observer) {
        Log.d(TAG, "start star update!");
    }

    @Override
    public void requestStarRefresh() {
        // Each call queues a separate message, so several requests lead to several update passes.
        Message msg = mHandler.obtainMessage(MSG_UPDATE_STAR);
        mHandler.sendMessage(msg);
    }

    @Override
    public void stopStarUpdate() {
        Log.d(TAG, "stop star update!");
    }

}
