/*
 * On confirming the storage dialog, reads the path of the checked radio button, has the storage
 * manager select that path, then calls reset on the activity.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;
import android.widget.RadioGroup;

class BookOpenRadioClickListener implements DialogInterface.OnClickListener{
	
	final BookOpenActivity activity;
	final RadioGroup radioGroup;
	
	BookOpenRadioClickListener(BookOpenActivity act, RadioGroup grp)
	{
		activity = act;
		radioGroup = grp;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		// 属于哪个radio
		String path;
		path = activity.getCheckedStoragePath(radioGroup);
		
		activity.storageManager.selectStorage(path);
		
		activity.reset();
	}
}
