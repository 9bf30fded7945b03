/*
 * Reads CategorySearchPageView's fields directly and navigates through its hostPage, running on
 * the looper of the thread that created the handler.
 */
package com.syvorio.wowreader.bookonline.view;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Message 1 starts a search for the typed text and navigates to the result view. Message 2 clears
 * the search box.
 */
class CategorySearchHandler extends Handler {
	final CategorySearchPageView page;
	
	CategorySearchHandler(CategorySearchPageView page){
		this.page=page;
	}

@Override
public void handleMessage(Message msg) {
	String viewKey;
    switch (msg.what) { // 点击搜索图标
      case 1:
        // searchTag is set first because the view key below is built from it.
        page.searchTag = "SEARCH_RESULT_BOOK"; 
        page.activity.getNavigator().setBackAllowed(true);

        // The keyword is stored before navigateTo, so the navigator already holds it when the
        // result view is reached.
        page.activity.getNavigator().setKeyword(page.searchText.getText().toString());
        Log.v(CategorySearchPageView.class.getSimpleName(),"MSG_SEARCH_BOOK["+ page.activity.getNavigator().getKeyword()+"]");
        // The result view key is the current path plus "/SEARCH_RESULT_BOOK".
        viewKey = page.activity.getNavigator().getRoute() + "/" + page.searchTag;
        page.hostPage.navigateTo(viewKey);
        if (null != page.suggestionThread) { // 如果后台线程查询未完成，强制关闭线程。
          page.suggestionThread.quit();
        }
        // Codes other than 1 and 2 match no case and do nothing.
        return;
      case 2:
        page.searchText.setText("");
        break;
    }
  }
}
