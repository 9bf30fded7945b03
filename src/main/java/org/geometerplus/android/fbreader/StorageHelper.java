/*
 * Tracks the mounted storage volumes reported by StorageUtils and reacts to device status codes
 * from StorageManager. refreshStorageList rebuilds the shared list, from the colon-separated
 * volume list on multi-card devices or as one synthetic SD entry otherwise. updateCachePath and
 * the storage-changed toast read that list right after a refresh. handleStorageStatus picks an
 * action per status code, and handleSdCardRemoved uses currentPath to decide whether the volume in
 * use is gone. One instance is created lazily on FBReader.instance.
 */
package org.geometerplus.android.fbreader;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.syvorio.sysprop.StorageUtils;
import com.syvorio.wowreader.R;
import com.syvorio.wowreader.update.ExtStorageInfo;
import com.syvorio.wowreader.update.StorageManager;

import org.geometerplus.app.AppPaths;
import org.geometerplus.library.Library;

import java.util.ArrayList;

public class StorageHelper {
	private static final String TAG = "wowReader.StorageHelper";

	private static StorageHelper instance = null;

	private StorageManager storage = null;

	private Context mContext;

	/**
	 * Starts at the library path and changes only through setCurrentPath; isCurrentStorageGone
	 * checks it against mounted volumes.
	 */
	private String currentPath = AppPaths.getLibraryPath();

	private ArrayList storages = new ArrayList();

	protected StorageHelper(Context context) {
		instance = this;
		mContext = context;
		storage = StorageManager.getInstance(mContext, mContext.getContentResolver());
	}

	/**
	 * Applies the first listed volume whose path prefixes the given path, e.g. /mnt/sdcard for
	 * /mnt/sdcard/books/a.epub; with no match the book path is left unchanged. Both callers
	 * refresh the list first.
	 */
	private void updateCachePath(String path) {
		ExtStorageInfo info = null; 
		for (int i = 0; i < storages.size(); i++) {
			info = (ExtStorageInfo) storages.get(i);
			if (path.startsWith(info.path)) {
				Log.v(TAG, "change default cache root path[" + info.path + "]");
				storage.applyBookPath(info.path);
				break;
			}
		}
	}
	
	/**
	 * Shows nothing unless exactly one volume is listed; type 0 is labeled SD, 1 USB, and any
	 * other value gets no prefix.
	 */
	private void showStorageChangedToast(Context context) {
        refreshStorageList();
        if (storages.size() != 1) {
            Log.v(TAG, "there is more than 1 storage dev!");
        } else {
            ExtStorageInfo storageInfo = (ExtStorageInfo) storages.get(0);
            if (storageInfo != null) {
                String type = (0 == storageInfo.type ? "SD" : (1 == storageInfo.type ? "USB" : "")); 
                String label = type + context.getResources().getString(R.string.storage_label) + storageInfo.name + ":) ";
                String txt = mContext.getString(R.string.change_default_storage_info, label);
                Toast toast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.setText(txt);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
            }
        }
	}

	/**
	 * Rebuilds the list under its own lock and keeps only mounted volumes. One failing volume
	 * lookup clears the whole list and stops, so no partial list survives. On a single-card device
	 * a synthetic entry named C at the SD card path is added unless the status is 4.
	 */
	private void refreshStorageList() {
		synchronized (storages) {
			storages.clear();
			if (storage.isMultiCards()) {
				String volumes[] = StorageUtils.getVolumeList().split(":");
				int count = volumes.length;
				for (int i = 0; i < count; i++) {
					try {
						ExtStorageInfo info = new ExtStorageInfo();
						info.name = volumes[i];
						info.path = StorageUtils.getPathOf(volumes[i]);
						info.label = StorageUtils.getStateOf(volumes[i]);
						String type = StorageUtils.getTypeOf(volumes[i]);
						// 1 marks a USB disk, 0 an SD card
						if ("udisk".equalsIgnoreCase(type)) {
							info.type = 1;
						} else {
							info.type = 0;
						}
						Log.v(TAG, "dev[" + i + "]" + "name[" + info.name + "]path[" + info.path + "]state[" + info.label + "]");
						String bindPath = StorageUtils.getBindPath();
						if (info.path.equalsIgnoreCase(bindPath)) {
							info.primary = 1;
						} else {
							info.primary = 0;
						}
						if ("mounted".equalsIgnoreCase(info.label)) {
							storages.add(info);
						}
					} catch (Exception ex) {
						Log.e(TAG, "Exception happens:" + ex);
						storages.clear();
						break;
					}
				}
			} else {
				Log.v(TAG, "setupExternalStorageInfo: single cards!");
				// status 4: no storage device present
				if (storage.getStorageDevStatus() != 4) {
					ExtStorageInfo info = new ExtStorageInfo();
					info.name = "C";
					info.path = AppPaths.getSdcardPath();
					info.label = "mounted";
					info.type = 0;
					storages.add(info);
				}
			}
		}
	}

	/**
	 * Creates the helper on FBReader.instance on first use; the constructor itself stores the new
	 * object in instance.
	 */
	public static StorageHelper getInstance() {
		if (instance == null) {
			new StorageHelper(FBReader.instance);
		}
		return instance;
	}

	// true unless a mounted volume still holds the current path
	private boolean isCurrentStorageGone() {
		boolean isGone = true;
		String volumes = StorageUtils.getVolumeList();
		if (volumes.equalsIgnoreCase("")) {
			Log.v(TAG, "getVolumeList: empty!");
		} else {
			String[] list = StorageUtils.getVolumeList().split(":");
			int count = list.length;
			// An empty array arises only when the list holds nothing but colons, since split drops
			// trailing empty strings; a list with no mounted match falls through with isGone still
			// true.
			if (count == 0) {
				return true;
			}
			for (int i = 0; i < count; i++) {
				try {
					String name = list[i];
					String path = StorageUtils.getPathOf(list[i]);
					String state = StorageUtils.getStateOf(list[i]);
					if ("mounted".equalsIgnoreCase(state)) {
						Log.v(TAG, "name[" + name + "]path[" + path + "]state[" + state + "]currentPath[" + currentPath + "]");
						// The && binds tighter than ||: the path counts as present if it starts
						// with the volume path, or if it lies under /sdcard while the volume is
						// under /mnt/sdcard. Example: currentPath /sdcard/books with volume
						// /mnt/sdcard fails the first test but passes the second.
						if ((currentPath + "/").startsWith(path) || (currentPath + "/").startsWith("/sdcard") && path.startsWith("/mnt/sdcard")) {
							isGone = false;
							break;
						}
					}
				} catch (Exception ex) {
					Log.e(TAG, "Exception happens:" + ex);
					isGone = true;
					break;
				}
			}
		}
		return isGone;
	}

	public void setCurrentPath(String path) {
		currentPath = path;
	}

	/**
	 * Status 4 only shows a message; 1 creates the book directory and 3 selects the single device,
	 * both flagging the library for rebuild, with 3 also toasting; 0 and 2 refresh the list and
	 * point the book path at the volume holding path.
	 */
	public void handleStorageStatus(String path) {
		int newStorageStatus = storage.getStorageDevStatus();
		switch (newStorageStatus) {
		case 4:
			Log.v(TAG, "There is no storage dev");
			FBReader.instance.showMessage(R.string.msg_no_sd);
			break;
		case 1:
			Log.v(TAG, "Valid,but need to init book directory");
			storage.initBookDirectory();
			Library.getInstance().setNeedsRebuild(true);
			break;
		case 2: {
			Log.v(TAG, "multiple storage...");
			refreshStorageList();
			updateCachePath(path);
			break;
		}
		case 3:
			Log.v(TAG, "Change storage silently");
			storage.selectSingleDevice();
			Library.getInstance().setNeedsRebuild(true);
			showStorageChangedToast(mContext);
			break;

		case 0:
			Log.v(TAG, "storage valid!");
			refreshStorageList();
			updateCachePath(path);
			break;
		default:
			Log.v(TAG, "unknow dev status");
			break;
		}
	}

	/**
	 * Returns false and does nothing while the current path is still on a mounted volume;
	 * otherwise warns, flags the library for rebuild, tells the activity and returns true.
	 */
	public boolean handleSdCardRemoved() {
		boolean currentSDRemoved = isCurrentStorageGone();
		Log.v(TAG, "using SD is removed?[" + currentSDRemoved + "]");
		if (!currentSDRemoved) {
			Log.w(TAG, ("ignore this storage removed events!"));
			return false;
		} else {
			Toast.makeText(FBReader.instance, mContext.getString(R.string.unexpected_sd_removed), Toast.LENGTH_LONG).show();
			Library.getInstance().setNeedsRebuild(true);
			FBReader.instance.onStorageRemoved();
			return true;
		}
	}

    /**
     * Reports StorageManager's multi-card state, not whether any volume is mounted.
     */
    public boolean isStorageAvailable() {
        return storage.isMultiCards();
    }
}
