/*
 * Runs download events on the looper it was created on. Code 2 reads category and id from the
 * bundle and updates the book store and source helper, and code 3 shows a toast. Codes 4 and 5
 * both pass msg.obj as the task list to onTasksLoaded, and other codes are ignored.
 */
package com.syvorio.wowreader.bookonline;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

import java.util.List;

class DownloadMessageHandler extends Handler{
    final ClientDownloadHandler downloadHandler;
    DownloadMessageHandler(ClientDownloadHandler downloadHandler){
        this.downloadHandler = downloadHandler;
    }
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 2://another download finished
            Bundle data=msg.getData();
            String category=data.getString("category");
            String id=data.getString("id");
            downloadHandler.activity.getBookStore().notifyStatus(category,id,2);
            downloadHandler.activity.getSourceHelper().addItem();
            break;
        case 3://disk full
            ResourceHelper.showToastRes(downloadHandler.activity, R.string.no_space_to_continue_down);
            break;
        case 4://task list changed
        case 5://tasks finished
            downloadHandler.onTasksLoaded((List) msg.obj);
            break;
          }
    }
}
