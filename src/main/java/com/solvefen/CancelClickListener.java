/*
 * Dialog button handler that cancels its dialog whichever button was pressed.
 */
package com.solvefen;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
