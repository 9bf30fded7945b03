/*
 * Writes a checkbox's new state into the CheckableItem at the adapter position fixed when the
 * listener was created.
 */
package com.syvorio.wowreader.bookonline.adapter;

import android.widget.CompoundButton;

class MyCommentCheckListener implements CompoundButton.OnCheckedChangeListener {

	final int position;
	final MyCommentAdapter adapter;
	
	MyCommentCheckListener(MyCommentAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}
	
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Throws if the position is out of range.
		CheckableItem item = (CheckableItem)adapter.getItem(position);
		item.setChecked(isChecked);
	}

}
