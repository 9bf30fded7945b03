/*
 * Turns download-service events into messages for a DownloadMessageHandler so their UI work runs
 * on that handler's looper. Update and finish events both carry the task list, and the handler
 * hands that list back to onTasksLoaded. onTasksLoaded redraws the downloading list only while the
 * local category page is the current, visible page.
 */
package com.syvorio.wowreader.bookonline;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvorio.wowreader.bookonline.download.DownloadListener;
import com.syvorio.wowreader.bookonline.download.DownloadTaskInfo;
import com.syvorio.wowreader.bookonline.view.LocalCategoryPageView;

import java.util.List;

class ClientDownloadHandler implements DownloadListener{

    final BookOnlineActivity activity;

    public ClientDownloadHandler(BookOnlineActivity activity){
        this.activity = activity; 
    }
    
    private static final String TAG = "ClientDownLoadHandler";

    /**
     * These codes must stay equal to the literal cases 2 to 5 in DownloadMessageHandler.
     */
    private static final int MSG_OTHER_DOWNLOADED_FINISHED = 2;
    private static final int MSG_FULL_DISK_ERROR_TOAST = 3;
    private static final int MSG_SD_CARD_REMOVED = 4;
    private static final int MSG_SD_CARD_SWITCHED = 5;
    
    /**
     * Bundle keys; DownloadMessageHandler reads the same strings as literals, so renaming one side
     * breaks the lookup.
     */
    private static final String EXTRA_DATA_KEY_CATEGORY="category";
    private static final String EXTRA_DATA_KEY_ID="id";
    
    /**
     * Bound to the looper of the thread that builds this object; DownloadServiceConnection builds
     * it in onServiceConnected, which Android runs on the main thread.
     */
    private Handler mHandler = new DownloadMessageHandler(this);
    
    @Override
    public void onTaskAdded(DownloadTaskInfo info) {
        Log.v(TAG, "downloadTaskFinished!!!!!");

        String category = info.getName();
        // The title travels as msg.obj, while category and id go in the bundle.
        Message message = mHandler.obtainMessage(MSG_OTHER_DOWNLOADED_FINISHED,info.getTitle());
        Bundle bundle=new Bundle();
        bundle.putString(EXTRA_DATA_KEY_CATEGORY, category);
        bundle.putString(EXTRA_DATA_KEY_ID, info.getId());
        message.setData(bundle);
        mHandler.sendMessage(message);
    }
    
    @Override
    public void onTaskRemoved(DownloadTaskInfo info) {
    
    }

    @Override
    public void onTasksLoaded(List taskInfos) {
        MainViewController mainViewController = activity.getPageState();
        LocalCategoryPageView localView = (LocalCategoryPageView)DynamicViewFactory.getInstance().getLocalBookView();
        // Identity check: the page state must be the very LocalCategoryPageView object from the
        // factory, and any failed condition drops the list with no retry.
        if(mainViewController==null || localView==null
                || mainViewController!=localView || !localView.isShown()||!localView.isDownloadingShown()){
            return;
        }
        
        Log.i(TAG,"===download manager dialog showing. update it!!! ===");
        localView.updateDownloadingList(taskInfos);
    }

    @Override
    public void onTasksUpdated(List taskInfos) {
        Message message = mHandler.obtainMessage(MSG_SD_CARD_REMOVED,taskInfos);
        mHandler.sendMessage(message);
    }
    
    @Override
    public void onTasksFinished(List taskInfos) {
        Message message = mHandler.obtainMessage(MSG_SD_CARD_SWITCHED,taskInfos);
        mHandler.sendMessage(message);
    }

    @Override
    public void onAllFinished() {
        Log.d(TAG,"Show toast when disk full error happened!");
        mHandler.sendEmptyMessage(MSG_FULL_DISK_ERROR_TOAST);
    }
}
