/*
 * Runs BookDetailPageView actions on the handler's thread, chosen by message code: 1 loads the
 * detail icon and shows it as the cover, 2 opens the book file, 3 opens the local book, and 4
 * opens a chapter for reading.
 */
package com.syvorio.wowreader.bookonline.view;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.data.DataManager;
import com.syvorio.wowreader.bookonline.online.NovelItem;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

class DetailHandler extends Handler {
    final BookDetailPageView page;

    DetailHandler(BookDetailPageView bookdetailpageview) {
        page = bookdetailpageview;
    }

    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                page.detailItem.loadIcon();
                page.coverImage.setImageDrawable(page.detailItem.getIcon());
                break;
            case 2:
                page.openBookFile();
                break;
            case 3:
                page.openLocalBook();
                break;
            case 4: {

                // A local copy wins: if openLocalBook succeeds, nothing is fetched and
                // chapterOpening is cleared.
                if (page.openLocalBook()) {
                    page.chapterOpening = false;
                    break;
                } else {
                    page.chapterOpening = true;
                    NovelItem.NovelChapter current = page.getCurrentChapter();
                    // With no current chapter, the detail list is loaded synchronously on this
                    // thread and its first entry is used; a null or empty list shows the
                    // network_disconnect toast, restores the read_online label and clears
                    // chapterOpening.
                    if (current == null) {
                        DataManager manager =  DataManager.getInstance();
                        List list = manager.loadDetail(page.detailItem.getBook());
                        if (list == null || list.size() == 0) {
                            ResourceHelper.showToastText(page.activity, page.activity.getString(R.string.network_disconnect));
                            page.readOnlineButton.setText(page.activity.getString(R.string.read_online));
                            page.chapterOpening = false;
                            break;
                        }
                        current = (NovelItem.NovelChapter) list.get(0);
                    }
                    Log.v("BookDetailPageView", "chapter:seq[" + current.getSeq() + "]title[" + current.getTitle() + "]");

                    // Only the chosen chapter's seq is requested; chapterOpening stays true once
                    // the request is handed to loadCommentsOption.
                    List chapters = new ArrayList();
                    chapters.add(current.getSeq());

                    page.loadCommentsOption(chapters, false);
                }   break;
            }
        }
    }
}
