/*
 * Runs on the looper it was made on; any message other than 5 is ignored, and this class never
 * sets canShowLight back to false.
 */
package org.geometerplus.android.fbreader;

import android.os.Handler;
import android.os.Message;

/** Messages of the panel manager: 5 allows the brightness panel to open again. */
class ControlPanelHandler extends Handler {
	final ControlPanelManager manager;

	ControlPanelHandler(ControlPanelManager manager) {
		this.manager = manager;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 5) {
			manager.canShowLight = true;
		}
	}
}
