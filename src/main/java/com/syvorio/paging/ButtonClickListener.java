/*
 * Maps a clicked view to its index among the children of the sheet's button container and reports
 * that index.
 */
package com.syvorio.paging;

import android.view.View;

/**
 * Reports a click on one of an ActionSheet's buttons with the button's index.
 */
class ButtonClickListener implements View.OnClickListener {
	final ActionSheet sheet;

	ButtonClickListener(ActionSheet sheet) {
		this.sheet = sheet;
	}

	@Override
	public void onClick(View v) {
		int position = sheet.buttonContainer.indexOfChild(v);
		// A view that is not a child of the container gives -1 and is ignored.
		if (position >= 0) {
			sheet.notifyButtonClick(position);
		}
	}
}
