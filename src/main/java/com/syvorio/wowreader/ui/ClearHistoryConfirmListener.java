/*
 * On confirm, shows the activity's managed dialog with id 1, then starts a ClearHistoryThread so
 * the clearing runs off the UI thread.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

class ClearHistoryConfirmListener implements DialogInterface.OnClickListener {
	
	final SettingHandler dialog;
	
	ClearHistoryConfirmListener(SettingHandler dialog) {
		this.dialog = dialog;
	}

  @SuppressWarnings("deprecation")
  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt) {
    dialog.settingActivity.showDialog(1);
    new ClearHistoryThread(this).start();
  }
  
}
