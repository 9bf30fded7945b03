/*
 * Item click listener for LocalCategoryPageView's downloaded books that records the tapped item in
 * the activity's navigator and opens its detail route through the page's hostPage.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;
import android.widget.AdapterView;

import com.syvorio.wowreader.bookonline.adapter.BookListItem;

class DownloadedBookClickListener implements AdapterView.OnItemClickListener {

    DownloadedBookClickListener(final LocalCategoryPageView page) {
        channelPage = page;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int pos, long ID) {
        // Marks a navigation in progress and stores the clicked item before the navigator path is
        // read, so both are set before navigateTo runs.
        channelPage.activity.getNavigator().setBackAllowed(true);
        // getItem must return a BookListItem, or the cast throws.
        channelPage.activity.getNavigator().setCurrentList((BookListItem)channelPage.bookAdapter.getItem(pos));
        // The detail path extends the current path, e.g. "/a" becomes "/a/DETAIL_BOOK".
        String uri = channelPage.activity.getNavigator().getRoute() + "/DETAIL_BOOK";
        channelPage.hostPage.navigateTo(uri);
    }

    /**
     * Set once in the constructor; it supplies activity, bookAdapter and hostPage to onItemClick.
     */
    final LocalCategoryPageView channelPage;
}
