/*
 * Dialog click listener that keeps the widget's message handler. Any button of any dialog ends in
 * the back handling of the static FBReader.instance.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.content.DialogInterface;

import org.geometerplus.android.fbreader.FBReader;

class UnsupportedFormatBackPressListener implements DialogInterface.OnClickListener {
	final WidgetMessageHandler owner;

	UnsupportedFormatBackPressListener(WidgetMessageHandler owner) {
		this.owner = owner;
	}
	/**
	 * Any dialog button acts as a back press in the reader. FBReader.instance must be set.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		FBReader.instance.onBackPressed();
	}
}
