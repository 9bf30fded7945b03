/*
 * Handles message 1 from the brightness panel: progress in arg1 is divided by the seek bar's
 * maximum and passed to applyBrightness, so 40 of 100 gives 0.4.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.os.Handler;
import android.os.Message;

class LightControlHandler extends Handler {
	final LightControl lightControl;
	
	LightControlHandler(LightControl lightControl) {
		this.lightControl = lightControl;
	}
	
	@Override
	public void handleMessage(final Message msg) {
		switch (msg.what) {
		case 1:
			if (lightControl.seekBar != null) {
			lightControl.applyBrightness((float) msg.arg1
					/ (float) lightControl.seekBar.getMax());
			
			}
			break;
		}
	}
}
