package com.syvorio.wowreader.bookonline.view;

import android.view.View;

class FinishClickListener4 implements View.OnClickListener{
    final FavoritesPageView page;
    FinishClickListener4(FavoritesPageView fpv){
        page= fpv;;
    }
    /**
     * Finishes the whole hosting activity, not only this page.
     */
    public void onClick(View view){
         page.activity.finish();;
    }
}
