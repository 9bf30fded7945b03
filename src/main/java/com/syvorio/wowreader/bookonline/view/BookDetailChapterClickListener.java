/*
 * Hands a tapped chapter to the BookDetailPageView and leaves the opening itself to the page's
 * handler through message 4.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;
import android.widget.AdapterView;

import com.syvorio.wowreader.bookonline.online.NovelItem;

class BookDetailChapterClickListener implements AdapterView.OnItemClickListener {
    
    final BookDetailPageView detailPage;
	BookDetailChapterClickListener(BookDetailPageView bdfpv){
	    detailPage= bdfpv;
	}
   /**
    * Clicks are ignored while a chapter is opening. The clicked chapter becomes current and the
    * list redraws to show its loading row. Message 4 is posted after 50 ms.
    */
   public void onItemClick(AdapterView parent, View view, int position, long id) {
    	if(detailPage.chapterOpening) return;
        // Set before any other step, so a second tap during the delay returns at once; this class
        // never clears it.
        detailPage.chapterOpening=true;
    	NovelItem.NovelChapter item=(NovelItem.NovelChapter)detailPage.chapterAdapter.getItem(position);
    	detailPage.setCurrentChapter(item);
    	detailPage.chapterAdapter.notifyDataSetChanged();
    	detailPage.chapterAdapter.notifyDataSetInvalidated();
    	// The delay returns control to the looper, so the redraw requested above can run before
    	// message 4 is handled.
    	detailPage.mHandler.sendEmptyMessageDelayed(4,50L);
    }
}
