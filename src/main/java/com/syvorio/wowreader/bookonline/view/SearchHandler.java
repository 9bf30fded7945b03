/*
 * Drives navigation of the search result page from messages: 1 clears the keyword and returns to
 * /SEARCH_BOOK, 2 stores the current search text as the keyword and opens
 * /SEARCH_BOOK/SEARCH_RESULT_BOOK, and 3 appends results.
 */
package com.syvorio.wowreader.bookonline.view;

import android.os.Handler;
import android.os.Message;

class SearchHandler extends Handler
{
    final CategorySearchResultPageView searchPage;

    SearchHandler(CategorySearchResultPageView searchpageview)
    {
        searchPage = searchpageview;
    }

    public void handleMessage(Message message)
    {
        switch(message.what)
        {
            case 1:
                searchPage.activity.getNavigator().setKeyword("");
                // The keyword is set first, so it changes even when pageContainer is null and
                // navigation is skipped.
                if(searchPage.pageContainer != null)
                    searchPage.pageContainer.navigateTo("/SEARCH_BOOK");
                break;
            case 2:
                searchPage.activity.getNavigator().setBackAllowed(true);
                searchPage.activity.getNavigator().setKeyword(searchPage.searchText.getText().toString());
                if(searchPage.pageContainer != null)
                    searchPage.pageContainer.navigateTo("/SEARCH_BOOK/SEARCH_RESULT_BOOK");
                break;
            case 3:
                searchPage.appendResults();
                break;
        }
    }
}
