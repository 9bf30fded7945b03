/*
 * Shows or hides a FontControlPanel from handler messages: codes 0 and 1 make it visible, 2 and 3
 * set it GONE, and any other code leaves it unchanged.
 */
package org.geometerplus.android.fbreader;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class VisibilityHandler extends Handler {
	final FontControlPanel toolMenu;

	VisibilityHandler(FontControlPanel toolMenu) {
		this.toolMenu = toolMenu;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case 0:
			toolMenu.setVisibility(View.VISIBLE);
			break;
		case 1:
			toolMenu.setVisibility(View.VISIBLE);
			break;
		case 2:
			toolMenu.setVisibility(View.GONE);
			break;
		case 3:
			toolMenu.setVisibility(View.GONE);
			break;
		}
	}
};
