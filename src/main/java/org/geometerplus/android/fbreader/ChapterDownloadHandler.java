/*
 * Turns download-task callbacks into messages posted to a DownloadMessageHandler that is given
 * this listener. A new task posts code 2 with its title and a bundle holding its category and id.
 * Updated and finished task lists are posted under codes 4 and 5, and the all-finished callback
 * posts an empty code 3. A removed task is not posted at all: it is logged and reported directly
 * through FBReader.instance.
 */
package org.geometerplus.android.fbreader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.download.DownloadListener;
import com.syvorio.wowreader.bookonline.download.DownloadTaskInfo;

import java.util.List;

class ChapterDownloadHandler implements DownloadListener {

    private static final String TAG = "wowReader.ChapterDownLoadHandler";
    private static final String EXTRA_DATA_KEY_CATEGORY = "category";
    private static final String EXTRA_DATA_KEY_ID = "id";
    final FBReader activity;
    private static final int MSG_OTHER_DOWNLOADED_FINISHED = 2;
    private static final int MSG_FULL_DISK_ERROR_TOAST = 3;
    private static final int MSG_SD_CARD_REMOVED = 4;
    private static final int MSG_SD_CARD_SWITCHED = 5;

    public ChapterDownloadHandler(FBReader activity) {
        this.activity = activity;
    }

    @Override
    public void onTaskAdded(DownloadTaskInfo info) {
        String category = info.getName();
       
        // The task title travels as the message object, while the category (read from the task
        // name) and the id go in the data bundle under the two key constants.
        Message msg = mHandler.obtainMessage(MSG_OTHER_DOWNLOADED_FINISHED,
                info.getTitle());
        Bundle b = new Bundle();
        b.putString(EXTRA_DATA_KEY_CATEGORY, category);
        b.putString(EXTRA_DATA_KEY_ID, info.getId());
        msg.setData(b);
        mHandler.sendMessage(msg);
        
    }

    @Override
    public void onTaskRemoved(DownloadTaskInfo info) {
        Log.i(TAG, "dowloadTaskFailed![" + info + "]");
        // Checked on the shared activity instance, so a removal does not raise another network
        // error while one is already displayed.
        if (!FBReader.instance.isNetworkErrorShown()) {
            FBReader.instance.showErrorMessage(R.string.open_online_book_network_error);
        }
    }

    @Override
    public void onTasksLoaded(List list) {
        Log.i(TAG, ("updateDownloadingList!!!!!!"));
    }

    @Override
    public void onTasksUpdated(List infos) {
        Message msg = mHandler.obtainMessage(MSG_SD_CARD_REMOVED, infos);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onTasksFinished(List list) {
        Message msg = mHandler.obtainMessage(MSG_SD_CARD_SWITCHED, list);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onAllFinished() {
        Log.d(TAG, "Show toast when disk full error happened!");
        mHandler.sendEmptyMessage(MSG_FULL_DISK_ERROR_TOAST);
    }

    /**
     * Field initializers run before the constructor body, so the handler exists before any
     * callback can post to it.
     */
    private Handler mHandler = new DownloadMessageHandler(this);
}
