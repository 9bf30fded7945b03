package com.syvorio.wowreader.bookonline.view;

import android.util.Log;
import android.view.View;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.data.BookItem;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

class AddFavoriteListener implements View.OnClickListener{
    final BookDetailPageView detailPage;
    AddFavoriteListener(BookDetailPageView dfpv){
        detailPage= dfpv;
    }
    /**
     * Swaps the favorite buttons and marks the item selected. It then calls add with the id and
     * cover URL on a new FavoritesStore. The toast adds a space after the name.
     */
    public void onClick(View view){
    	BookItem item=detailPage.detailItem.getBook();
    	Log.v("BookDetailPageView","add ["+item.getId()+"] to MyFavorites");
    	ResourceHelper.showToastText(detailPage.activity, detailPage.activity.getString(R.string.bookonline_favorites_add, item.getName()+" "));
    	Log.v("BookDetailPageView","MyFavoritesFlag ["+detailPage.detailItem.isSelected()+"]");
		detailPage.addFavoriteButton.setVisibility(View.GONE);
	    detailPage.removeFavoriteButton.setVisibility(View.VISIBLE);
		
	    detailPage.detailItem.setSelected(true);
	    
	    Long id=Long.valueOf(item.getId());
	    String coverUrl=item.getCoverUrl();
	    com.syvorio.wowreader.bookonline.local.FavoritesStore dataManager=new com.syvorio.wowreader.bookonline.local.FavoritesStore();
            	dataManager.add(id.longValue(), coverUrl);
        
    }
}
