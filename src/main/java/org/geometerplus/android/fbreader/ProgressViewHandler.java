package org.geometerplus.android.fbreader;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * Codes 0 and 1 show the panel, 2 and 3 hide it, and 10 sets the light level. Any other code is
 * ignored.
 */
class ProgressViewHandler extends Handler {
	final ControlPanel view;

	ProgressViewHandler(ControlPanel view) {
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
			// arg1 carries the bar position; the panel takes it as a fraction of the maximum
			if (view.lightBar != null) {
				view.setLightLevel((1.0f * message.arg1)/view.lightBar.getMax());
			}
			break;
		}
	}
};
