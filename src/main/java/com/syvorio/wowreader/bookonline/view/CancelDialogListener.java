/*
 * Dialog button listener that keeps a FavoritesPageView reference but does nothing when its button
 * is pressed.
 */
package com.syvorio.wowreader.bookonline.view;

import android.content.DialogInterface;

 class CancelDialogListener implements DialogInterface.OnClickListener  {
		final FavoritesPageView page;
		CancelDialogListener(FavoritesPageView fpv){
    		page=fpv;
    	}
        public void onClick(DialogInterface dialog, int whichButton){
         
        }
    }
