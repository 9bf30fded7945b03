/*
 * Click listener for the prompt's cancel button; it keeps its owning NetworkSettingPrompt and does
 * nothing beyond the dialog's default dismissal.
 */
package com.syvorio.wowreader.bookonline.api;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {
    NegativeClickListener(NetworkSettingPrompt owner) {
        this.owner = owner;
    }

    private NetworkSettingPrompt owner;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Do nothing
    }
}
