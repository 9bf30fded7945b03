/*
 * Applies list changes to the local category page on the handler's thread, holding the page's
 * bookAdapter lock throughout. Code 1 removes the BookListItem passed in msg.obj. Code 2 refreshes
 * a short last page. Code 0 replaces the downloading items with the list in msg.obj.
 */
package com.syvorio.wowreader.bookonline.view;

import android.os.Handler;
import android.os.Message;

import com.syvorio.wowreader.bookonline.adapter.BookListItem;

import java.util.List;

class ListUpdateHandler extends Handler {
	final LocalCategoryPageView page;
	
	ListUpdateHandler(LocalCategoryPageView page){
		this.page=page;
	}

	  @Override
	  public void handleMessage(Message msg)
      {
        synchronized(page. bookAdapter) {
          switch (msg.what) {
          case 1:
            page.bookAdapter.remove((BookListItem) msg.obj);
            if (page.hostPage != null) {
              page.refresh();
            }
            break;
          case 2:
            // Refreshes only on the last page while the adapter holds fewer than mItemCount items
            // and the page is attached to a host.
            if (( page.pageIndex == page.lastPage) && ( page.bookAdapter.getCount() < page.mItemCount) && 
              ( page.hostPage != null)) {
              page.refresh();
            }
            break;
          case 0:
        	  page.setDownloadingItems((List) msg.obj);
            break;
          }
        }
      }
}
