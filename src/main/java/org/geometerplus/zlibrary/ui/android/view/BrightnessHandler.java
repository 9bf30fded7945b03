/*
 * Handler that receives a brightness change as a 0 to 100 value in arg1 and applies it to the
 * static reader instance.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.os.Handler;
import android.os.Message;

import org.geometerplus.android.fbreader.FBReader;

class BrightnessHandler extends Handler {
	final static int MSG_CHANGE_LIGHT = 1;

	final LightPageBtnView widget;
	
	BrightnessHandler(LightPageBtnView widget) {
		this.widget = widget;
	}

	@Override
	public void handleMessage(final Message msg) {
		switch (msg.what) {
		case MSG_CHANGE_LIGHT:
			// For example arg1 70 gives 0.7; nothing is applied while no reader instance exists.
			float brightness = msg.arg1 / 100.0f;

			if (FBReader.instance != null) {
				FBReader.instance.setBrightness(brightness);
			}
			break;
		}
	}
}
