/*
 * Handles a tap on a book in the top-channel list: allows back navigation, stores the tapped
 * BookListItem as the navigator's current list, and navigates parentPage to the current route plus
 * "/DETAIL_BOOK".
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;
import android.widget.AdapterView;

import com.syvorio.wowreader.bookonline.adapter.BookListItem;

class BookItemClickListener implements AdapterView.OnItemClickListener {

    final TopChannelDetailPageView page;

    BookItemClickListener(TopChannelDetailPageView page) {
        this.page = page;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        // get clicked book item
        page.activity.getNavigator().setBackAllowed(true);
        page.activity.getNavigator().setCurrentList((BookListItem) page.adapter.getItem(pos));

        page.pageType = "DETAIL_BOOK";
        // For example, route "top" becomes "top/DETAIL_BOOK".
        String route = page.activity.getNavigator().getRoute() + "/" + page.pageType;
        page.parentPage.navigateTo(route);
    }

}
