/*
 * Starts opening a tapped chapter unless another one is already opening.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;
import android.widget.AdapterView;

import com.syvorio.wowreader.bookonline.online.NovelItem.NovelChapter;

class ChapterItemClickListener implements AdapterView.OnItemClickListener {

    final BookChapterDetailView page;

    ChapterItemClickListener(BookChapterDetailView page) {
        this.page = page;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Setting chapterOpening and currentChapter before sending the message keeps a second tap
        // out and lets ChapterOpenHandler and getView find the chosen chapter.
        if (!page.chapterOpening) {
            page.chapterOpening = true;
            NovelChapter chapter = page.adapter.getItem(position);
            page.setCurrentChapter(chapter);

            // open book via message
            page.mHandler.sendEmptyMessageDelayed(2, 50);
            page.adapter.notifyDataSetChanged();
            page.adapter.notifyDataSetInvalidated();
        }
    }
}
