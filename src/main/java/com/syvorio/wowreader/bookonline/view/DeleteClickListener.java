/*
 * On click, records a WR_book_delete stats event tagged FROM_DEL and then asks the detail page to
 * confirm, so nothing is deleted directly here.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

import com.solvefen.ActivityStats;

class DeleteClickListener implements View.OnClickListener
{
    final BookDetailPageView page;
    
    DeleteClickListener(BookDetailPageView bookdetailpageview)
    {
        page = bookdetailpageview;
    }
    
    public void onClick(View view)
    {
        ActivityStats.onEvent(page.activity, "WR_book_delete", "FROM_DEL");
        page.confirmDelete();        
    }
}
