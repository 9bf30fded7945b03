/*
 * Opens chapters for BookChapterDetailView on the handler's thread: what 1 launches the reader,
 * and what 2 launches it if the book file is present or otherwise starts downloading the current
 * chapter.
 */
package com.syvorio.wowreader.bookonline.view;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvorio.wowreader.bookonline.online.NovelItem.NovelChapter;

import java.util.ArrayList;
import java.util.List;

class ChapterOpenHandler extends Handler {

    final BookChapterDetailView page;

    ChapterOpenHandler(BookChapterDetailView page) {
        this.page = page;
    }

    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {
        case 1:
            page.openBookInReader();
            break;
        case 2:
            boolean fileExist = page.openBookInReader();

            // On false chapterOpening stays true, so the row keeps its progress bar and
            // onStatusChanged can later send what 1.
            if (!fileExist) {
                page.chapterOpening = true;
                NovelChapter chapter = page.getCurrentChapter();
                Log.v("BookChapterDetailView", "chapter:seq[" + chapter.getSeq() + "]title[" + chapter.getTitle() + "]");
                List<String> currentChapters = new ArrayList<String>();
                currentChapters.add(chapter.getSeq());
                page.openChapters(currentChapters);
            } else {
                // The reader was launched, so further chapter taps are accepted.
                page.chapterOpening = false;
            }

            break;
        }
    }

}
