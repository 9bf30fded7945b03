/*
 * On a click, shows the "opening" toast at once, then posts message 1 with a 50 ms delay; the
 * handler turns that message into an openBook call.
 */
package com.syvorio.wowreader.ui;

import android.view.View;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

//点击阅读的监听事件处理器
class ReadAndImportStartClickListener implements View.OnClickListener{
	
	final ReadAndImportActivity activity;
	
	ReadAndImportStartClickListener(ReadAndImportActivity act)
	{
		activity = act;
	}

	@Override
	public void onClick(View v) {

		ResourceHelper.showToastText(activity,activity.getString(R.string.bookonline_chapter_opening));
		activity.mHandler.sendEmptyMessageDelayed(1, 50);
	}
	
}
