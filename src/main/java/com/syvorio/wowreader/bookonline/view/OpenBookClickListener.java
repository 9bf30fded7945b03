/*
 * Click listener for the detail page's read button that opens the stored book through
 * openBookFile.
 */
package com.syvorio.wowreader.bookonline.view;

import android.view.View;

class OpenBookClickListener implements View.OnClickListener {
    
    final BookDetailPageView detailPage;
	OpenBookClickListener(BookDetailPageView bdfpv){
	    detailPage= bdfpv;
	}
	   public void onClick(View view) {
	       detailPage.openBookFile();
	}

}
