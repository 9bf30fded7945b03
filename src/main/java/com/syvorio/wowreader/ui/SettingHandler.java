/*
 * Runs on the thread of the Looper it was created on. The clear threads and the dialog listeners
 * post codes here, and each case touches only the activity's dialogs and toasts. Dialog ids 1 and
 * 2 are the activity's managed progress dialogs for clear-all and clear-cache.
 */
package com.syvorio.wowreader.ui;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvorio.wowreader.R;

/**
 * Message handler of the settings screen. It builds the confirm dialogs of "clear all" (10) and
 * "clear cache" (11), whose listeners reach the screen through settingActivity, closes the
 * progress dialogs when the work threads are done (12, 20, 21) and follows storage changes.
 */
class SettingHandler extends Handler {

	final SettingActivity settingActivity;

	SettingHandler(SettingActivity activity) {
		settingActivity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 10:
			new AlertDialog.Builder(settingActivity)
					.setTitle(R.string.confirm_dialog_title)
					.setMessage(R.string.bookshelf_setting_clear_all_confirm)
					.setPositiveButton(R.string.btn_ok, new ClearHistoryConfirmListener(this))
					.setNegativeButton(R.string.btn_cancel, new ClearHistoryCancelListener(this))
					.show();
			break;
		case 11:
			new AlertDialog.Builder(settingActivity)
					.setTitle(R.string.confirm_dialog_title)
					.setMessage(R.string.bookshelf_setting_clear_all_cache_confirm)
					.setPositiveButton(R.string.btn_ok, new ClearCacheConfirmListener(this))
					.setNegativeButton(R.string.btn_cancel, new ClearCacheCancelListener(this))
					.show();
			break;
		case 12:
			// A failure to delete the cache files still closes the cache progress (dialog 2)
			// before the toast is shown.
			dismiss(2);
			settingActivity.showToast(R.string.bookshelf_setting_clear_cache_file_failed);
			break;
		case 20:
			dismiss(1);
			settingActivity.showToast(R.string.bookshelf_setting_clear_all_done);
			break;
		case 21:
			dismiss(2);
			settingActivity.showToast(R.string.bookshelf_setting_clear_all_cache_done);
			break;
		case 30:
		// Both 30 and 60 close the storage selection dialog; the field is cleared, so a later
		// message of either kind does nothing.
		case 60:
			if (settingActivity.storageSelectionDialog != null) {
				try {
					// dismiss can throw when the dialog's window is already gone; the error is
					// ignored and the field is still cleared.
					settingActivity.storageSelectionDialog.dismiss();
				} catch (Exception e) {
				}
				settingActivity.storageSelectionDialog = null;
			}
			break;
		case 40:
			Log.v("wowReader.SettingActivity", "storage mounted");
			break;
		default:
			break;
		}
	}

	private void dismiss(int id) {
		try {
			// dismissDialog throws IllegalArgumentException for an id that was never shown; it is
			// swallowed, so a late "done" message does no harm.
			settingActivity.dismissDialog(id);
		} catch (Exception e) {
		}
	}
}
