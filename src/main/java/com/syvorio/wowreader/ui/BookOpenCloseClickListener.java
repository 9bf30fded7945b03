/*
 * Closes the book-open screen on a click: it first clears the library singleton's force-quit flag,
 * then finishes the activity.
 */
package com.syvorio.wowreader.ui;

import android.view.View;

class BookOpenCloseClickListener implements View.OnClickListener{

	final BookOpenActivity activity;
	
	BookOpenCloseClickListener(BookOpenActivity act)
	{
		activity = act;
	}

	@Override
	public void onClick(View v) {
		org.geometerplus.library.Library.getInstance().setForceQuit(false);
		activity.finish();
	}

}
