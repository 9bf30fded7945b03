package com.syvorio.wowreader.bookonline.view;

import android.os.Handler;
import android.os.Message;

import com.syvorio.wowreader.bookonline.adapter.BookListItem;

class FavoritesUpdateHandler extends Handler {
    
    final FavoritesPageView page;
    
   FavoritesUpdateHandler(FavoritesPageView fpv){
       page=fpv;
   }
    /**
     * Runs under the adapter's lock. Message 1 removes msg.obj, a BookListItem, and refreshes.
     * Message 2 refreshes only on the last page when fewer than mItemCount items remain. Neither
     * refreshes without a bound page.
     */
    public void handleMessage(Message msg) {
        synchronized(page.adapter) {
            switch(msg.what) {

                case 1:
                    page.adapter.remove((BookListItem)msg.obj);
                    if(page.page!=null) {
                    	page.refresh();
                    }
                    break;
                case 2:
                    if(page.pageNumber==page.pageCount&&page.adapter.getCount()<page.mItemCount){
                        if(page.page!=null)page.refresh();
                    }
                    break;
            }
        }
    }
}
