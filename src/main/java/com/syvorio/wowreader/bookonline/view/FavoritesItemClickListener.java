/*
 * Opens the detail page for a tapped favorite. It enables back navigation, stores the tapped
 * BookListItem as the navigator's current list, and navigates to the current route plus
 * "/DETAIL_BOOK", so "/X" becomes "/X/DETAIL_BOOK".
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;
import android.widget.AdapterView;

import com.syvorio.wowreader.bookonline.adapter.BookListItem;

class FavoritesItemClickListener implements AdapterView.OnItemClickListener {
    final FavoritesPageView page;
    FavoritesItemClickListener(FavoritesPageView fpv){
        page= fpv;
    }
   public void onItemClick(AdapterView parent, View view, int position, long id) {
	   page.activity.getNavigator().setBackAllowed(true);
    	BookListItem item=(BookListItem)page.adapter.getItem(position);
        page.activity.getNavigator().setCurrentList(item);
        String route = page.activity.getNavigator().getRoute() + "/DETAIL_BOOK";
        
        page.page.navigateTo(route);
    }
}
