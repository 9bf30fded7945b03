/*
 * Runs FavoritesPageView's openBook on the navigator's current item. For message 4, when that
 * returns false, it fetches the chapters through DataManager and opens the first one with
 * openItem.
 */
package com.syvorio.wowreader.bookonline.view;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.data.DataManager;
import com.syvorio.wowreader.bookonline.online.NovelItem;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Favorites-page handler. Message 3 only reads the opening state. Message 4 either clears the
 * waiting flag when a chapter is already opening, or loads the chapter list and opens its first
 * entry.
 */
class FavoriteBookOpenHandler extends Handler {
   
    final FavoritesPageView page;
    
   FavoriteBookOpenHandler(FavoritesPageView fpv){
       page=fpv;
   }
    public void handleMessage(Message msg) {
       
       boolean opening=false;
        switch(msg.what) {

            case 3:
                opening=page.openBook(page.activity.getNavigator().getCurrentList());
                break;
            case 4:
            	opening=page.openBook(page.activity.getNavigator().getCurrentList());
                Log.v("MyFavoritesPageView","chapter:opening["+opening+"]");
                // A true result means openBook took the item, so no chapter list is fetched.
                if(opening){
        	        page.waitingForDownload=false;
                }else{
                	page.waitingForDownload=true;
                	// waitingForDownload is set before loadDetail, and apart from the failure path
                	// below, this handler leaves it true.
                	List chapters=DataManager.getInstance().loadDetail(page.activity.getNavigator().getCurrentList().getBook());
                	// A null or empty list shows a network toast and clears the waiting flag, and
                	// the break skips the open.
                	if(chapters==null||chapters.size()==0){
                		ResourceHelper.showToastText(page.activity, page.activity.getString(R.string.network_disconnect));
                		page.waitingForDownload=false;
                		break;
                	}
                	// Only the first chapter is used; its seq goes into a one-element list for
                	// openItem.
                	NovelItem.NovelChapter chapter=(NovelItem.NovelChapter)chapters.get(0);
                	// setChapter runs before openItem, so the page already holds the chapter when
                	// the item opens.
                	page.setChapter(chapter);
                	Log.v("MyFavoritesPageView","chapter:seq["+chapter.getSeq()+"]title["+chapter.getTitle()+"]");
                	List seqs=new ArrayList();
                	seqs.add(chapter.getSeq());
                	// false is passed as openItem's third argument, and waitingForDownload is
                	// still true afterwards.
                	page.openItem (page.activity.getNavigator().getCurrentList(),seqs,false);
                }
                break;
        }
    }
}
