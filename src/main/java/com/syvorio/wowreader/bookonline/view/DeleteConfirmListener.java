package com.syvorio.wowreader.bookonline.view;

import android.content.DialogInterface;

import com.syvorio.wowreader.bookonline.adapter.BookListItem;

/**
 * Removes every item from the adapter, last first, calling remove with each item's id on a new
 * FavoritesStore. The page reloads once at the end, even when it was already empty.
 */
class DeleteConfirmListener implements DialogInterface.OnClickListener  {
    	final FavoritesPageView page;
		DeleteConfirmListener(FavoritesPageView fpv){
    		page=fpv;
    	}
        public void onClick(DialogInterface dialog, int whichButton){
        	while(!page.adapter.isEmpty()){
            	BookListItem item=(BookListItem)page.adapter.getItem(page.adapter.getCount()-1);
            	page.adapter.remove(item);
            	long id=Long.parseLong(item.getId());
            	Long idL=Long.valueOf(id);
            	com.syvorio.wowreader.bookonline.local.FavoritesStore dataManager=new com.syvorio.wowreader.bookonline.local.FavoritesStore();
            	dataManager.remove(idL);
            }
        	page.reloadPage();	
        }
    }
