/*
 * Click handler that closes the activity behind a FavoritesPageView, which it reaches through the
 * page's activity field, kept from construction on.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

class FavoritesFinishClickListener implements View.OnClickListener{
    final FavoritesPageView page;
    FavoritesFinishClickListener(FavoritesPageView fpv){
        page= fpv;;
    }
    /**
     * Finishes the whole hosting activity, not only this page.
     */
    public void onClick(View view){
         page.activity.finish();;
    }
}
