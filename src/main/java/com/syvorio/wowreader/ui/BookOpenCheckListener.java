/*
 * On click, clears skipExisting on the owning BookOpenActivity and copies the checkbox state into
 * overwriteAll, reading the checkbox at click time.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;
import android.widget.CheckBox;

class BookOpenCheckListener implements DialogInterface.OnClickListener {
	
	final BookOpenActivity activity; 
	final CheckBox checkBox; 
	
	BookOpenCheckListener(BookOpenActivity a, CheckBox cb) {
		activity = a;
		checkBox = cb; 
	}
	
	@Override
	public void onClick(DialogInterface arg0, int arg1)
	{
		activity.skipExisting = false;
		activity.overwriteAll = checkBox.isChecked();
	}
}
