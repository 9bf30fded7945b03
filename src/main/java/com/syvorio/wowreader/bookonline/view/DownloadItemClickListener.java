/*
 * Toggles a download task between paused and running when its row in the local page's downloading
 * list is tapped.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;
import android.widget.AdapterView;

import com.syvorio.wowreader.bookonline.download.DownloadTaskInfo;
import com.syvorio.wowreader.bookonline.service.downloadservice.DownloadService;

class DownloadItemClickListener implements AdapterView.OnItemClickListener {

    final LocalCategoryPageView page;

    DownloadItemClickListener(LocalCategoryPageView page) {
        this.page = page;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DownloadService svc = page.activity.getDownloadService();
        // Nothing happens when the download service is null or the position is beyond the
        // adapter's last index.
        if (svc != null && position <= page.downloadingAdapter.getCount() - 1) {
            DownloadTaskInfo info = (DownloadTaskInfo) page.downloadingAdapter.getItem(position);
            int status = info.getStatus();
            // Statuses 2 and 6 resume the task, and any other status pauses it.
            if (status == DownloadTaskInfo.STATUS_PAUSED || status == DownloadTaskInfo.STATUS_DEAD_LINK) {
                // So tapping a running task pauses it, and tapping it again once paused resumes
                // it; a dead-link task is also retried by resuming.
                svc.resumeTask(info);
            } else {
                // pause downloading task
                svc.pauseTask(info);
            }
        }
    }

}
