/*
 * Click handler that makes the favorite the navigator's current list, shows an opening toast, logs
 * a statistics event and posts message code 4 to the favorites page's refresh handler.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.adapter.BookListItem;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

/**
 * Opens the chosen favorite for reading.
 */
class FavoriteOpenListener implements View.OnClickListener {
    final FavoritesPageView.FavoritesAdapter owner;
    final BookListItem favorite;

    FavoriteOpenListener(FavoritesPageView.FavoritesAdapter adapter, BookListItem item) {
        owner = adapter;
        favorite = item;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        owner.activity.getNavigator().setCurrentList(favorite);
        ResourceHelper.showToastText(owner.activity,
                owner.activity.getString(R.string.bookonline_chapter_opening));
        com.solvefen.ActivityStats.onEvent(owner.activity, "WR_online_read", "FROM_FAVORITES");
        // The 50 ms delay makes the handler run on a later message-loop pass, after this click
        // returns.
        owner.pageView.refreshHandler.sendEmptyMessageDelayed(4, 50);
    }
}
