/*
 * On a click of the close view, clears the library singleton's force-quit flag and finishes the
 * read-and-import activity.
 */
package com.syvorio.wowreader.ui;

import android.view.View;

//点击关闭的事件监听器。
class ReadAndImportCloseClickListener implements View.OnClickListener{
	
	final ReadAndImportActivity activity;
	
	ReadAndImportCloseClickListener(ReadAndImportActivity act)
	{
		activity = act;
	}

	@Override
	public void onClick(View v) {

		org.geometerplus.library.Library.getInstance().setForceQuit(false);
		activity.finish();
	}
}
