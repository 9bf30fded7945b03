/*
 * Click listener for the prompt's OK button: it opens the wireless settings through HttpUtil,
 * using the activity held by its owning NetworkSettingPrompt.
 */
package com.syvorio.wowreader.bookonline.api;

import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener {
    
    PositiveClickListener(NetworkSettingPrompt owner) {
        this.owner = owner;
    }

    private NetworkSettingPrompt owner;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        HttpUtil.openWirelessSettings(owner.activity);

    }
}
