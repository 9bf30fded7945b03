/*
 * Advances the page picker by one; the SeekBar itself caps progress at its max, the page count.
 */
package com.googlecode.ixmedor;

import android.view.View;

class PickerPlusListener implements View.OnClickListener {
    PickerPlusListener(PagePickerDialog picker) { this.picker=picker; }
    
    final PagePickerDialog picker;

    public void onClick(View view) {
        picker.pageSeekBar.incrementProgressBy(1);

    }

}
