/*
 * Click handler for a favorite's download button that records the favorite as the navigator's
 * current list. A progress of 0 cancels: a queued task with the same id has its task, saved file
 * and local record deleted, a canceled toast is shown, and status 1 is reported. With an empty
 * queue it only reports status 1. Any other progress starts a download through the book source.
 * The button then shows the downloading label.
 */
package com.syvorio.wowreader.bookonline.view;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.adapter.BookListItem;
import com.syvorio.wowreader.bookonline.download.DownloadTaskInfo;
import com.syvorio.wowreader.bookonline.local.LocalDataManager;
import com.syvorio.wowreader.bookonline.util.AppConfig;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

import java.util.List;

class FavoriteDownloadListener implements View.OnClickListener {
    final FavoritesPageView.FavoritesAdapter owner;
    final BookListItem favorite;
    final FavoritesPageView.FavoritesAdapter.ViewHolder holder;

    /**
     * Listens to clicks on the download button in the bookmarked items list.
     */
    FavoriteDownloadListener(FavoritesPageView.FavoritesAdapter adapter, BookListItem item,
            FavoritesPageView.FavoritesAdapter.ViewHolder viewHolder) {
        owner = adapter;
        favorite = item;
        holder = viewHolder;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {

        owner.activity.getNavigator().setCurrentList(favorite);

        if (favorite.getProgress() == 0) {
            // With no download service nothing changes, not even the button text.
            if (owner.activity.getDownloadService() == null) {
                return;
            }
            List list = owner.activity.getDownloadService().getTasks();
            Log.v("wowSearch:FavoritesViewAdapter", "list[" + list.size()
                    + "]id[" + favorite.getBook().getId() + "]");
            // An empty queue reports status 1 for the book id, deletes nothing and returns before
            // the button text changes.
            if (list.size() == 0) {
                owner.activity.getBookStore().notifyStatus(
                        "book",
                        favorite.getBook().getId(), 1);
                return;
            } else {
                // Any exception while cancelling is swallowed, and execution still reaches the
                // button update below.
                try {
                    for (int i = 0; i < list.size(); i++) {
                        DownloadTaskInfo task = (DownloadTaskInfo) list.get(i);
                        // TextUtils.equals accepts nulls and treats two nulls as equal.
                        if (TextUtils.equals(task.getId(), favorite.getBook().getId())) {
                            if (owner.activity.getDownloadService() != null) {
                                owner.activity.getDownloadService().deleteTask(task);
                                // The task's name serves as the resource type both for the file
                                // path and the status report.
                                String resType = task.getName();
                                String resId = task.getId();
                                // Delete saved file
                                String fName = AppConfig.getResourceFilePath(
                                        resType, task.getSavePath());
                                ResourceHelper.deleteFileOrDirectory(fName);
                                LocalDataManager.getInstance().removeRecord(
                                        resType, resId);

                                // Notify cancel and update UI
                                ResourceHelper
                                        .showToastText(
                                                owner.activity,
                                                String.format(
                                                        owner.activity
                                                                .getString(R.string.download_book_canceled),
                                                        favorite.getBook()
                                                                .getName()));

                                owner.activity.getBookStore().notifyStatus(
                                        resType, resId, 1);
                            }
                            // Stops at the first matching task; later tasks with the same id stay
                            // queued.
                            break;
                        }
                    }
                } catch (Exception e) {
                    // ignored
                }
            }

        } else {
            owner.activity.getBookSource().download(favorite, owner.activity, null,
                    true);
        }
        // Reached by every path except the unbound-service and empty-queue returns.
        holder.downloadButton.setText(owner.activity
                .getString(R.string.resource_downloading));
    }
}
