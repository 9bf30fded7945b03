/*
 * Opens the chapter page for the shown book. It enables back navigation, makes the page's
 * detailItem the navigator's current list, and then navigates to the current route extended by
 * "/DETAIL_BOOK_CHAPTER".
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

class OpenChapterDetailListener implements View.OnClickListener{
    final BookDetailPageView detailPage;
    OpenChapterDetailListener(BookDetailPageView dfpv){
        detailPage= dfpv;
    }
    public void onClick(View view){
    	detailPage.activity.getNavigator().setBackAllowed(true);
    	detailPage.activity.getNavigator().setCurrentList(detailPage.detailItem);
        String route = detailPage.activity.getNavigator().getRoute() + "/DETAIL_BOOK_CHAPTER";
        detailPage.pageHost.navigateTo(route);
    }
}
