/*
 * On OK, reports the picker's slider position as the chosen page to the registered listener, if
 * there is one.
 */
package com.googlecode.ixmedor;

import android.content.DialogInterface;

class PickerOkListener implements DialogInterface.OnClickListener {
    final PagePickerDialog picker;

    PickerOkListener(PagePickerDialog picker) {this.picker = picker;}

    public void onClick(DialogInterface dialog, int which) {
        if (picker.pageSelectedListener != null) {
            // Progress is used directly as the 1-based page number.
            picker.pageSelectedListener.onPageSelected(dialog,
                    picker.pageSeekBar.getProgress());
        }

    }

}
