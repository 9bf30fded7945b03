/*
 * When the detail item's progress is 0, a click cancels the download; otherwise it refreshes
 * comments and then reports the source.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

class ToggleClickListener implements View.OnClickListener {
    final BookDetailPageView page;

    ToggleClickListener(BookDetailPageView bookdetailpageview) {
        page = bookdetailpageview;
    }

    public void onClick(View view) {
        if(page.detailItem.getProgress() == 0) {
            page.cancelDownload();
        } else {
            page.refreshComments();
            page.reportSourceFrom();
        }
    }
}
