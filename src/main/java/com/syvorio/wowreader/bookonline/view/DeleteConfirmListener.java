package com.syvorio.wowreader.bookonline.view;

import android.content.DialogInterface;

import com.syvorio.wowreader.bookonline.adapter.BookListItem;

/**
 * Removes every item from the adapter, last first, calling b with each item's id on a new
 * org.geometerplus.a.b.d. The page reloads once at the end, even when it was already empty.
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
            	long id=item.getId();
            	Long idL=Long.valueOf(id);
            	org.geometerplus.a.b.d dataManager=new org.geometerplus.a.b.d();
            	dataManager.b(idL);
            }
        	page.reloadPage();	
        }
    }
