/*
 * Dialog button handler that empties the local category page: each pass takes the adapter's last
 * item, removes it from the list and deletes it through the book source. The loop ends once the
 * adapter is empty, and the page is refreshed afterwards.
 */
package com.syvorio.wowreader.bookonline.view;

import android.content.DialogInterface;

import com.syvorio.wowreader.bookonline.adapter.BookListItem;
import com.syvorio.wowreader.bookonline.local.ResourceOperation;

class ClearAllListener implements DialogInterface.OnClickListener {
    final LocalCategoryPageView owner;

    ClearAllListener(LocalCategoryPageView page) {
        owner = page;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.content.DialogInterface.OnClickListener#onClick(android.content
     * .DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ResourceOperation operation = owner.activity.getBookSource();
        BookListItem one;
        while (!owner.bookAdapter.isEmpty()) {
            one = (BookListItem) owner.bookAdapter.getItem(owner.bookAdapter
                    .getCount() - 1);
            owner.bookAdapter.remove(one);
            operation.delete(one, owner.activity);
        }
        owner.refreshCurrentView();
    }
}
