/*
 * Cancel listener for the network-settings prompt; it keeps its owning NetworkSettingPrompt but
 * takes no action when the dialog is cancelled.
 */
package com.syvorio.wowreader.bookonline.api;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {
    CancelListener(NetworkSettingPrompt owner) {
        this.owner = owner;
    }

    private NetworkSettingPrompt owner;

    @Override
    public void onCancel(DialogInterface dialog) {
        // Do nothing
    }
}
