/*
 * Runnable that builds and shows an AlertDialog asking the user to change network settings. OK
 * opens the wireless settings, while cancel and back do nothing. The dialog is kept in
 * HttpUtil.networkDialog. Because run shows a dialog, it must execute on a Looper thread, normally
 * the activity's UI thread.
 */
package com.syvorio.wowreader.bookonline.api;

import android.app.AlertDialog;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.BookOnlineActivity;

final class NetworkSettingPrompt implements Runnable {
    
    final BookOnlineActivity activity;

    NetworkSettingPrompt(BookOnlineActivity activity){
        this.activity=activity;
    }
    
    public void run(){
        HttpUtil.networkDialog = new AlertDialog.Builder(activity)
        .setTitle(activity.getString(R.string.dialog_title))
        .setMessage(activity.getString(R.string.network_setting_msg))
        .setPositiveButton(activity.getString(R.string.dialog_button_ok), new PositiveClickListener(this))
        .setNegativeButton(activity.getString(R.string.dialog_button_cancel), new NegativeClickListener(this))
        .setOnCancelListener(new CancelListener(this))
        .create();
        HttpUtil.networkDialog.show();
    }

}
