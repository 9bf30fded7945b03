/*
 * Handles a tap on the remove-from-favorites button of a book detail page. It shows a toast naming
 * the book and swaps the add and remove buttons. When the page's item is marked selected, it
 * clears that mark and drops the book from the favorites store.
 */
package com.syvorio.wowreader.bookonline.view;

import android.util.Log;
import android.view.View;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.data.BookItem;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

import com.syvorio.wowreader.bookonline.local.FavoritesStore;

class FavoriteRemoveClickListener implements View.OnClickListener {
	final BookDetailPageView pageView;
	
	FavoriteRemoveClickListener(BookDetailPageView pageView) {
		this.pageView = pageView;
	}
	
	@Override
	public void onClick(View v) {
		BookItem bookItem = pageView.detailItem.getBook();
		Log.v("BookDetailPageView", "remove [" + bookItem.getId() + "] in MyFavorites");
		ResourceHelper.showToastText(pageView.activity, pageView.activity.getString(R.string.bookonline_favorites_del, bookItem.getName()+" "));
		Log.v("BookDetailPageView", "MyFavoritesFlag [" + pageView.detailItem.isSelected() + "]");
		
		// The buttons are swapped even when the item is not selected, so the page shows the add
		// button after every tap.
		pageView.addFavoriteButton.setVisibility(View.VISIBLE);
		pageView.removeFavoriteButton.setVisibility(View.GONE);
		
		if(pageView.detailItem.isSelected()) {
			pageView.detailItem.setSelected(false);
			// The store entry is keyed by the book id as a Long, and a new FavoritesStore is
			// created for each removal.
			Long bookId = Long.valueOf(bookItem.getId());
			
			FavoritesStore mDownloadBookEngine = new FavoritesStore();
			mDownloadBookEngine.remove(bookId);

		}
	}
}
