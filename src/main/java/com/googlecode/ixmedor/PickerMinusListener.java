/*
 * Decrements the page picker by one, but never below page 1.
 */
package com.googlecode.ixmedor;

import android.view.View;

class PickerMinusListener implements View.OnClickListener {
    PickerMinusListener(PagePickerDialog picker) {this.picker = picker;}

    public void onClick(View view) {
        // Progress 1 is the first page, while the bar's own floor is 0.
        if (picker.pageSeekBar.getProgress() > 1) {
            picker.pageSeekBar.incrementProgressBy(-1);
        }
    }
    final PagePickerDialog picker;

}
