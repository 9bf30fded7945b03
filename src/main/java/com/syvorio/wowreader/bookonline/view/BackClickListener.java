/*
 * Click listener that finishes the activity of the given CategorySearchPageView, closing that
 * screen.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

class BackClickListener implements View.OnClickListener {
    final CategorySearchPageView backPage;

    BackClickListener(CategorySearchPageView searchpageview) {
        backPage = searchpageview;
    }

    public void onClick(View view) {
        backPage.activity.finish();
    }
}
