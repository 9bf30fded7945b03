/*
 * Starts online reading from the detail page. It marks an open in progress, clears the current
 * chapter, logs a stats event, shows a toast, relabels the button, and posts message 4 to the page
 * handler after 50 ms.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

class ReadOnlineClickListener implements View.OnClickListener {
    final BookDetailPageView detailPage;
    ReadOnlineClickListener(BookDetailPageView dfpv){
        detailPage= dfpv;
    }
    public void onClick(View view){
    	// chapterOpening stays true until activate or onStatusChanged clears it, so repeated taps
    	// in the meantime do nothing.
    	if(detailPage.chapterOpening) return;
        detailPage.chapterOpening=true;
    	detailPage.setCurrentChapter(null);
    	 com.solvefen.ActivityStats.onEvent(detailPage.activity, "WR_online_read", "FROM_DETAIL");
    	ResourceHelper.showToastText(detailPage.activity, detailPage.activity.getString(R.string.bookonline_chapter_opening));
        detailPage.readOnlineButton.setText(detailPage.activity.getString(R.string.opening_book));
    	detailPage.mHandler.sendEmptyMessageDelayed(4,50L);
    }
}
