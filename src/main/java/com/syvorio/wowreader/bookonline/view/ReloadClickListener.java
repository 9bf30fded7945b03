/*
 * Each click calls the favorites page's showDeleteAllConfirm and does nothing else.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

class ReloadClickListener implements View.OnClickListener{
    final FavoritesPageView page;
    ReloadClickListener(FavoritesPageView fpv){
        page= fpv;;
    }
    public void onClick(View view){
    	page.showDeleteAllConfirm();
    }
}
