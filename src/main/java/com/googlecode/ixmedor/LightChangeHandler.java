/*
 * Receives brightness-change messages from the light panel and applies them as a fraction of the
 * slider's range.
 */
package com.googlecode.ixmedor;

import android.os.Handler;
import android.os.Message;

class LightChangeHandler extends Handler {
    final PageLightControlPanel panel;

    LightChangeHandler(PageLightControlPanel panel) {this.panel = panel;}

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        // change light message
        case 1:
            if(panel.brightnessSeekBar != null) {
                // arg1 is the slider progress, so 40 of max 100 gives 0.4.
                float percent = 1.0f * msg.arg1 / panel.brightnessSeekBar.getMax();
                panel.applyBrightness(percent);
            }
        }

    }
};
