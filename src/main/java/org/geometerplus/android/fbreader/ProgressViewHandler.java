/*
 * Applies messages to a LightControl: codes 0 and 1 make it visible, 2 and 3 set it GONE, 10 sets
 * its light level from arg1, and other codes are ignored.
 */
package org.geometerplus.android.fbreader;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import org.geometerplus.zlibrary.ui.android.view.LightControl;

class ProgressViewHandler extends Handler {
	final LightControl view;

	ProgressViewHandler(LightControl view) {
		this.view = view;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case 0:
			view.setVisibility(View.VISIBLE);
			break;
		case 1:
			view.setVisibility(View.VISIBLE);
			break;
		case 2:
			view.setVisibility(View.GONE);
			break;
		case 3:
			view.setVisibility(View.GONE);
			break;
		case 10:
			// arg1 carries the bar position, 0..100
			view.setLightLevel(message.arg1);
			break;
		}
	}
};
