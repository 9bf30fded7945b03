/*
 * On click, records a statistics event and shows dialog 0; unless an import is already running, it
 * then marks the activity busy, clears cancelImport and starts ImportWakeLockThread.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

import com.syvorio.wowreader.R;

class ImportBooksClickListener implements DialogInterface.OnClickListener {
	
	final BookOpenActivity activity; 
	
	ImportBooksClickListener(BookOpenActivity a) {
		activity = a;
	}
	
	@Override
	public void onClick(DialogInterface arg0, int which)
	{
		com.solvefen.ActivityStats.onEvent(this.activity, "WR_import");
		this.activity.showDialog(0);
		// Dialog 0 is shown before this check, so a click while busy shows it along with the busy
		// error.
		if (activity.isActive)
		{
			activity.errorDialogWithMsg(R.string.busy_importing_books);
			return ;
		}
		activity.isActive = true;
		activity.cancelImport = false;
		Thread wakeLockThread = new ImportWakeLockThread(this);
		wakeLockThread.start();
	}
}
