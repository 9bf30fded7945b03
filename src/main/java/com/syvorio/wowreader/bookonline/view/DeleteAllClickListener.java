/*
 * Click handler that logs a book-delete statistics event tagged FROM_ALLDEL, then hands off to the
 * page's confirmDelete.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

class DeleteAllClickListener implements android.view.View.OnClickListener {
	final LocalCategoryPageView page;
	
	DeleteAllClickListener(LocalCategoryPageView page){
		this.page=page;
	}

	@Override
	public void onClick(View v) {

        com.solvefen.ActivityStats.onEvent(page.activity,"WR_book_delete", "FROM_ALLDEL");
        page.confirmDelete();
      }
}
