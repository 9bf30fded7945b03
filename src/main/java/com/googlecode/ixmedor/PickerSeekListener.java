/*
 * Keeps the picker slider at page 1 or above and refreshes its "page/max" label on each change.
 */
package com.googlecode.ixmedor;

import android.widget.SeekBar;

class PickerSeekListener implements SeekBar.OnSeekBarChangeListener {
    final PagePickerDialog picker;
    PickerSeekListener(PagePickerDialog picker){ this.picker = picker; }
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {

        if (progress < 1) {
            // Moving to 0 snaps back to 1; this setProgress re-enters onProgressChanged before the
            // label update below.
            seekBar.setProgress(1);
        }

        picker.updatePageText();
    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    public void onStopTrackingTouch(SeekBar seekBar) {

    }

}
