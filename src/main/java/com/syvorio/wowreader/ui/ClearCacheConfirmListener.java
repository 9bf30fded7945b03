/*
 * On confirm, shows the activity's managed dialog with id 2, then starts a ClearCacheThread that
 * clears the cache off the UI thread.
 */
package com.syvorio.wowreader.ui;

import android.content.DialogInterface;

class ClearCacheConfirmListener implements DialogInterface.OnClickListener {
	
	final SettingHandler dialog;
	
	ClearCacheConfirmListener(SettingHandler dialog) {
		this.dialog = dialog;
	}

  @SuppressWarnings("deprecation")
  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt){
    dialog.settingActivity.showDialog(2);
    new ClearCacheThread(this).start();
  }
  
}
