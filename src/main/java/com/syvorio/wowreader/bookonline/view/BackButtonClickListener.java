/*
 * Closes the host activity when the chapter page's back button is tapped, by calling finish on it.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

class BackButtonClickListener implements View.OnClickListener {

    final BookChapterDetailView page;

    BackButtonClickListener(BookChapterDetailView page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        page.activity.finish();
    }

}
