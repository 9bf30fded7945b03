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
                searchPage.activity.getPageState().setSearchKeyword("");
                if(searchPage.pageContainer != null)
                    searchPage.pageContainer.openPage("/SEARCH_BOOK");
                break;
            case 2:
                searchPage.activity.getPageState().setNeedRefresh(true);
                searchPage.activity.getPageState().setSearchKeyword(searchPage.searchText.getText().toString());
                if(searchPage.pageContainer != null)
                    searchPage.pageContainer.openPage("/SEARCH_BOOK/SEARCH_RESULT_BOOK");
                break;
            case 3:
                searchPage.appendResults();
                break;
        }
    }
}
