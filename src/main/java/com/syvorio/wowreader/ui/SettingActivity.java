/*
 * Runs the reader's settings screen: buttons for returning, clearing everything, clearing the page
 * cache and picking a storage device, plus two checkboxes whose starting state is read from shared
 * preferences. Storage handling centres on storageList, which loadStorageList rebuilds from the
 * storage manager and which addStorageOptions and getSelectedPath index in the same order to map
 * radio buttons back to device paths. Storage state changes arrive through mediaReceiver, which is
 * registered in onResume with the filter built in onCreate and unregistered in onPause.
 * handleStorageState reacts to the manager's status code by posting messages to mHandler or
 * opening the selection dialog. onCreate must run first, because it creates storageManager, which
 * almost every other method uses.
 */
package com.syvorio.wowreader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.BookOnlineActivity;
import com.syvorio.wowreader.update.ExtStorageInfo;

import java.io.File;
import java.util.ArrayList;

public class SettingActivity extends Activity{

	private static final String TAG = "wowReader.SettingActivity";
	/**
	 * Sent back as the result code by finishSetting when the screen was opened with INTENT_KEY set
	 * to FROM_ONLINE.
	 */
	public static final int REQUEST_CODE_DO_SOME_SETTINGS = 100;
	private Button mReturnImgButton = null;
	private Button clearAllButton = null;
	private Button clearCacheButton = null;
	Dialog clearAllProgressDialog = null;
	Dialog clearCacheProgressDialog = null;
	Dialog progressDialog = null;
	/**
	 * Assigned in onCreate; initMediaFilter, loadStorageList, handleStorageState,
	 * addStorageOptions and selectStorage all dereference it.
	 */
	com.syvorio.wowreader.update.StorageManager storageManager = null;
	Dialog storageSelectionDialog = null;
	/**
	 * Raw list of ExtStorageInfo entries rebuilt by loadStorageList; its order must match the
	 * radio buttons created from it, because getSelectedPath maps a checked button back to an
	 * entry by position.
	 */
	private ArrayList storageList = new ArrayList();
	/**
	 * Created on first use and then reused, so a new message replaces the text of the toast
	 * already on screen.
	 */
	private Toast toast = null;
	private Button selectStorageButton = null;
	private Dialog noSdDialog = null;
	Dialog settingsDialog = null;

	/**
	 * Dialog ids handled by onCreateDialog; any other id yields no dialog.
	 */
	private static final int DIALOG_CLEAR_ALL_PROGRESS_KEY = 1;
	private static final int DIALOG_CLEAR_ALL_CACHE_PROGRESS_KEY = 2;

	private static final int MSG_CLEAR_ALL = 10;
	private static final int MSG_CLEAR_CACHE = 11;
	private static final int MSG_CLEAR_CACHE_FILE_FAILED = 12;
	
	/**
	 * Handler message codes; handleStorageState posts MSG_HIDE_DEV_LIST_DIALOG,
	 * MSG_SDCARD_IS_MOUNTED and MSG_SDCARD_IS_REMOVED to mHandler.
	 */
	private static final int MSG_HIDE_CLEAR_ALL_CACHE_DIALOG = 21;
	private static final int MSG_HIDE_DIALOG = 20;

	private static final int MSG_SDCARD_IS_REMOVED = 30;
	private static final int MSG_SDCARD_IS_MOUNTED = 40;
	private static final int MSG_SHOW_DEV_LIST_DIALOG = 50;
	private static final int MSG_HIDE_DEV_LIST_DIALOG = 60;

	IntentFilter mediaFilter;
    private Context mContext;
    private CheckBox disableThumbnailCheckBox;
	CheckBox developerCheckBox;
	
	/**
	 * Builds the toast once, centred on screen, and on every call resets its text and short
	 * duration before showing it.
	 */
	final void showToast(int text_id) {
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        
        String text = getText(text_id).toString();
        toast.setText(text);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
	
	/**
	 * Created with this activity; storage events are routed through it as messages rather than
	 * acted on directly.
	 */
	Handler mHandler = new SettingHandler(this);

	/**
	 * Registered in onResume against mediaFilter and unregistered in onPause; onDestroy sets it to
	 * null.
	 */
	private BroadcastReceiver mediaReceiver = new MediaStateReceiver(this);

	/**
	 * Picks the mounted and eject actions for either the multi-card or the single-card case. The
	 * "file" data scheme is required because an IntentFilter with no scheme only matches intents
	 * that carry no data, and media broadcasts carry a file URI.
	 */
	private void initMediaFilter() {
		if (!storageManager.isMultiCards()) {
			mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
			mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		} else {
			mediaFilter = new IntentFilter(com.syvorio.sysprop.StorageUtils.ACTION_MEDIA_EXT_MOUNTED);
			mediaFilter.addAction(com.syvorio.sysprop.StorageUtils.ACTION_MEDIA_EXT_EJECT);
		}
		mediaFilter.addDataScheme("file");
	}

	/**
	 * Rebuilds storageList while holding its lock. In multi-card mode the volume list is split on
	 * ":" and only mounted volumes are kept, so "a:b" with b unmounted leaves only a; any
	 * exception empties the list so no partial result remains. In single-card mode there is one
	 * entry named "C" at the sdcard path, unless the status code is 4.
	 */
	private void loadStorageList() {
        synchronized (storageList) {
            storageList.clear();
            if (storageManager.isMultiCards()) {
                String dev_list = com.syvorio.sysprop.StorageUtils.getVolumeList();
                String[] devices = dev_list.split(":");
                int num = devices.length;
                ExtStorageInfo dev;
                try {
                    for (int i = 0; i < num; i++) {
                        dev = new ExtStorageInfo();
                        dev.name = devices[i];
                        dev.path = com.syvorio.sysprop.StorageUtils.getPathOf(devices[i]);
                        dev.label = com.syvorio.sysprop.StorageUtils.getStateOf(devices[i]);
                        // The type ignores case: a "udisk" volume gets 1, which addStorageOptions
                        // labels USB, and anything else gets 0, labelled SD.
                        if ("udisk".equalsIgnoreCase(com.syvorio.sysprop.StorageUtils.getTypeOf(devices[i]))) {
                            dev.type = 1;
                        } else {
                            dev.type = 0;
                        }
                        Log.v(TAG, "dev[" + i + "]name[" + dev.name + "]path[" + dev.path + "]state[" + dev.label + "]");
                        String bindPath = com.syvorio.sysprop.StorageUtils.getBindPath();
                        // The bind path is compared ignoring case, and the matching volume is
                        // marked as primary.
                        if (dev.path.equalsIgnoreCase(bindPath)) {
                            dev.primary = 1;
                        } else {
                            dev.primary = 0;
                        }

                        // Because unmounted volumes are skipped, list positions can differ from
                        // positions in the devices array.
                        if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(dev.label))
                        {
                            storageList.add(dev);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception happens:" + e);
                    storageList.clear();
                }             
            } else {
                Log.v(TAG, "setupExternalStorageInfo: single cards!");
                int defaultStorageStatus = storageManager.getStorageDevStatus();
                // 4: no storage device available
                if (defaultStorageStatus != 4) {
                    ExtStorageInfo dev = new ExtStorageInfo();
                    dev.name = "C";
                    dev.path = org.geometerplus.app.AppPaths.getSdcardPath();
                    dev.label = Environment.MEDIA_MOUNTED;
                    dev.type = 0;
                    storageList.add(dev);
                }
            }
        }
	}

	/**
	 * Maps the storage manager's status code to an action. storageNotified makes mount and removal
	 * notices alternate: starting from true, status 4 posts MSG_SDCARD_IS_REMOVED and sets the
	 * flag to false, and a later status 0 posts MSG_SDCARD_IS_MOUNTED and sets it back. A second 4
	 * in a row only shows the toast.
	 */
	private void handleStorageState() {
	    int storageDevStatus = storageManager.getStorageDevStatus();

	    switch(storageDevStatus) {
	    case 0:
	        Log.v(TAG, "valid,hide storage dialog if ...");
	        mHandler.sendEmptyMessage(MSG_HIDE_DEV_LIST_DIALOG);
	        if (!storageNotified) {
	            mHandler.sendEmptyMessage(MSG_SDCARD_IS_MOUNTED);
	        }
	        storageNotified = true;
	        break;
	    // Unlike case 0, this path posts MSG_SDCARD_IS_MOUNTED whatever the flag holds, after
	    // initialising the book directory.
	    case 1:
	        Log.v(TAG, "valid,init book directory");
	        storageManager.initBookDirectory();
	        mHandler.sendEmptyMessage(MSG_HIDE_DEV_LIST_DIALOG);
	        storageNotified = true;
	        mHandler.sendEmptyMessage(MSG_SDCARD_IS_MOUNTED);
	        break;
	    // The selection dialog is opened as not cancelable, so the user has to confirm a device.
	    case 2:
	        Log.v(TAG, "show storage dialog!!!!!!!");
            storageNotified = true;
            loadStorageList();
            showStorageSelectionDialog(false);
            break;
	    case 3:
	        Log.v(TAG, "change storage silently");
	        storageManager.selectSingleDevice();
            storageNotified = true;
	        mHandler.sendEmptyMessage(MSG_SDCARD_IS_MOUNTED);
	        break;
	    case 4:
            Log.v(TAG, "there is no storage dev");
            showToast(R.string.msg_no_sd);
            if (storageNotified) {
                mHandler.sendEmptyMessage(MSG_SDCARD_IS_REMOVED);
            }
            storageNotified = false;
            break;
	    default:         
	        Log.v(TAG, "unknow dev status");
  	        break;
	    }
	}
	
    /**
     * Starts true so that the first status 4 posts a removal notice.
     */
    private boolean storageNotified = true;

	/**
	 * Dismisses any open no-storage or selection dialog before re-evaluating, so an old dialog is
	 * not left beneath the one handleStorageState may open.
	 */
	final void refreshStorageState() {
        if (noSdDialog != null) {
            noSdDialog.dismiss();
            noSdDialog = null;
        }
        if (storageSelectionDialog != null) {
            storageSelectionDialog.dismiss();
            storageSelectionDialog = null;
        }
	    handleStorageState();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.setting);
        // Acts as the default result; finishSetting replaces it only when the screen was opened
        // from the online view.
        setResult(RESULT_CANCELED);
        ((TextView) findViewById(R.id.title)).setText(R.string.bookshelf_setting);
        mContext = this;
        // Must be assigned before the isMultiCards check below and before initMediaFilter, since
        // both use it.
        storageManager = com.syvorio.wowreader.update.StorageManager.getInstance(mContext, getContentResolver());

        mReturnImgButton = (Button) findViewById(R.id.title_return_btn);
        mReturnImgButton.setOnClickListener(new SettingsActionClickListener(this));

        clearAllButton = (Button) findViewById(R.id.clear_all_btn);
        clearAllButton.setOnClickListener(new ClearAllClickListener(this));

        clearCacheButton = (Button) findViewById(R.id.clear_cache_btn);
        clearCacheButton.setOnClickListener(new SettingsOkClickListener(this));

        // setup the button of selecting storage
        selectStorageButton = (Button)findViewById(R.id.sel_storage_btn);
        selectStorageButton.setOnClickListener(new SelectStorageClickListener(this));
        // With a single card there is nothing to choose between, so the button and its description
        // are hidden.
        if (!storageManager.isMultiCards()) {
            selectStorageButton.setVisibility(View.GONE);
            TextView descTxt = (TextView) findViewById(R.id.sel_storage_desc);
            descTxt.setVisibility(View.GONE);
        }

		disableThumbnailCheckBox = (CheckBox) findViewById(R.id.bookonline_disable_load_thumbnail);
        // Default values when the preference is not stored: thumbnails enabled (disable flag
        // false), developer error reports on (true).
        boolean disableThumbnail = getSharedPreferences("settings", 0).getBoolean("settings_disable_load_thumbnail", false);
        disableThumbnailCheckBox.setChecked(disableThumbnail);
        disableThumbnailCheckBox.setOnCheckedChangeListener(new DisableThumbnailCheckedListener(this));
		
        developerCheckBox = (CheckBox) findViewById(R.id.developer_used);
        boolean developerUsed = getSharedPreferences("developer", 0).getBoolean("settings_developer_error_report", true);
        developerCheckBox.setChecked(developerUsed);
        developerCheckBox.setOnCheckedChangeListener(new DeveloperSettingsActivity(this));
        
		// Builds the filter that onResume uses when it registers mediaReceiver.
		initMediaFilter();
	}
	
	/**
	 * Replaces any existing selection dialog, dismissing the old one and ignoring failures from
	 * that. It adds one radio button per storageList entry and passes the group to the OK
	 * listener. handleStorageState passes false so the dialog cannot be dismissed without a
	 * choice; selectStorage passes true.
	 */
	private void showStorageSelectionDialog(boolean isCancelable) {
        Log.v(TAG, "showDefaultStorageSelectionDlg");
        // showing storage selection dialog
        int msgId = R.string.msg_title_info;
        if (storageSelectionDialog != null) {
            try {
                storageSelectionDialog.dismiss();
            } catch (Exception e) {
            }
            
        }
        View layout = LayoutInflater.from(this).inflate(R.layout.storage_sel, null); 
        RadioGroup radioGroup = (RadioGroup)layout.findViewById(R.id.rg_storage);
        if (null != radioGroup) {
            addStorageOptions(radioGroup);
        }
        storageSelectionDialog = new AlertDialog.Builder(this)
        .setTitle(msgId)
        .setView(layout)
        .setCancelable(isCancelable)
        .setPositiveButton(R.string.btn_ok, new StorageSelectionOkListener(this, radioGroup))
        .show();

    }
    /**
     * Adds a radio button per entry, labelled "SD" or "USB", then the storage label, the device
     * name and ":) ". The first button is checked if it is not the current path, so some option is
     * always checked; the entry matching the current path gets the active suffix and is checked,
     * overriding that default. With entries [A, B] and current path B, A is checked first and B
     * ends up checked.
     */
    private void addStorageOptions(RadioGroup rg) {
        ExtStorageInfo dev = null;
        RadioButton radioBtn = null;
        String curPath = storageManager.getStoragePath();
        String storageLabel = mContext.getResources().getString(R.string.storage_label);
        String typeLabel = "";
        String label = "";
        String devPath = "";
        for (int j = 0; j < storageList.size(); j++) {
            radioBtn = null;
            dev = (ExtStorageInfo) storageList.get(j);
            typeLabel = "";
            if (dev.type == 0) {
                typeLabel = "SD";
            } else if (1 == dev.type) {
                typeLabel = "USB";
            }
            label = typeLabel + storageLabel + dev.name + ":) ";
            devPath = dev.path;
            radioBtn = new RadioButton(this);
            // The button goes into the group before rg.check uses its id, because the group
            // assigns an id to a child added without one.
            rg.addView(radioBtn);
            if ((0 == j) && (!devPath.equals(curPath))) {
                rg.check(radioBtn.getId());
            }
            if (devPath.equals(curPath)) {
                radioBtn.setText(label + mContext.getResources().getString(R.string.active_storage));
                Log.v(TAG, "check it[" + j + "]id[" + radioBtn.getId() +"]");
                rg.check(radioBtn.getId());
            } else {
                radioBtn.setText(label);
            }
        }
        Log.v(TAG, "check id[" + rg.getCheckedRadioButtonId() + "]");
    }
    /**
     * Returns the path of the checked entry, or null when the list is empty or the index is beyond
     * its end. It assumes storageList has not been reloaded since the radio buttons were built.
     */
    final String getSelectedPath(RadioGroup rg) {
        int index = getCheckedIndex(rg);
        if (storageList == null || storageList.size() == 0 || index > (storageList.size()-1) ) {
            return null;
        }
        ExtStorageInfo devInfo = (ExtStorageInfo)storageList.get(index);
        return devInfo.path;
    }
    /**
     * Returns the position of the checked child, or 0 when rg is null or no child matches, so with
     * nothing checked the first entry is used.
     */
    private int getCheckedIndex(RadioGroup rg) {
        int index = 0;
        int max = 0;
        if (rg != null) {
            max = rg.getChildCount();
            for (int i = 0; i < max; i++) {
                if (((RadioButton) rg.getChildAt(i)).getId() == rg.getCheckedRadioButtonId()) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * The contents are removed first because File.delete fails on a directory that is not empty.
     */
    private void deletePath(String strPath)
    {
    	clearDirectoryContents(strPath);
            String filePath = strPath.toString();
            File myFilePath = new File(filePath);
            myFilePath.delete();
    }

    /**
     * Empties a directory but keeps the directory itself. It returns false when the path is
     * missing or is not a directory, and otherwise returns true once any entry is seen, whether or
     * not its deletion succeeded. Subdirectories are cleared recursively and then removed through
     * deletePath.
     */
    private boolean clearDirectoryContents(String strPath)
    {
            boolean bfile = false;
            File dir = new File(strPath);

            if (!dir.exists())
            {
            return bfile;
            }

            if (!dir.isDirectory())
            {
            return bfile;
            }

            String[] tempList = dir.list();
            File temp = null;
            for ( int i = 0; i < tempList.length; i++ )
            {
                if ( strPath.endsWith( File.separator ) )
                {
                    temp = new File( strPath + tempList[i] );
                }
                else
                {
                    temp = new File( strPath + File.separator + tempList[i] );
                }
                if ( temp.isFile() )
                {
                	temp.delete();
                    bfile = true;
                }
                if ( temp.isDirectory() )
                {
                	clearDirectoryContents(strPath+"/"+tempList[i]);
                	deletePath(strPath + "/" + tempList[i]);
                    bfile = true;
                }
            }
            return bfile;
    }

	@Override
	protected Dialog onCreateDialog(int id) {
	    // The value from super is replaced in every branch below.
	    Dialog dialog = super.onCreateDialog(id);
	    switch (id) {
	        case DIALOG_CLEAR_ALL_PROGRESS_KEY:
		        dialog = new ProgressDialog(this);
		        ((ProgressDialog) dialog).setMessage(getString(R.string.bookshelf_setting_clear_all_progress));
		        ((ProgressDialog) dialog).setIndeterminate(true);
		        ((ProgressDialog) dialog).setCancelable(true);
		        break;
	    	case DIALOG_CLEAR_ALL_CACHE_PROGRESS_KEY:
		        dialog = new ProgressDialog(this);
		        ((ProgressDialog) dialog).setMessage(getString(R.string.bookshelf_setting_clear_all_cache_progress));
		        ((ProgressDialog) dialog).setIndeterminate(true);
		        ((ProgressDialog) dialog).setCancelable(true);
		     break;
	    	default:
	    		dialog = null;
	    		break;
	   }
	   return dialog;
	}

	/**
	 * Clears the recent-books list and sets the library's rebuild, sync and update-check flags;
	 * the return value is always 0.
	 */
	public int resetReaderState(){
		org.geometerplus.library.Library.getInstance().clearRecentBooks();
		org.geometerplus.library.Library.getInstance().setNeedsRebuild(true);
		org.geometerplus.library.Library.getInstance().setSyncing(true);
		org.geometerplus.library.Library.getInstance().setCheckUpdatesNow(true);

		return 0;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mediaReceiver = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the ActivityStats.onResume call in onResume.
		com.solvefen.ActivityStats.onPause(this);
		Log.v(TAG, "onPause");
		 // The null check keeps onPause from passing a null receiver to unregisterReceiver after
		 // onDestroy has cleared it.
		 if (mediaReceiver != null) {
		     unregisterReceiver(mediaReceiver);
		 }
	}

	@Override
	protected void onResume() {
		super.onResume();
		com.solvefen.ActivityStats.onResume(this);

		registerReceiver(mediaReceiver, mediaFilter);// register media notification receiver 
		Log.v(TAG, "onResume");
		// When the library reports a forced quit, the screen closes as soon as it resumes.
		if (org.geometerplus.library.Library.getInstance().isForceQuit()) {
	        Log.w(TAG, "QUIT!!!");
	        doBackPressed();
	    }
	}

	/**
	 * Finishes the AndroidLibrary instance and the library's recorded current activity, clears
	 * that record, then closes this screen.
	 */
	private void doBackPressed() {
		if(org.geometerplus.zlibrary.ui.android.app.AndroidLibrary.getInstance() != null){
			org.geometerplus.zlibrary.ui.android.app.AndroidLibrary clib = (org.geometerplus.zlibrary.ui.android.app.AndroidLibrary) org.geometerplus.zlibrary.ui.android.app.AndroidLibrary.getInstance();
			clib.finish();
		}
		if(org.geometerplus.library.Library.getInstance().getCurrentActivity() != null){
			org.geometerplus.library.Library.getInstance().getCurrentActivity().finish();
			org.geometerplus.library.Library.getInstance().setCurrentActivity(null);
		}
		super.onBackPressed();
		finish();
	}

	/**
	 * If the screen was opened with INTENT_KEY set to FROM_ONLINE, it returns result code 100 with
	 * an intent naming BookOnlineActivity; otherwise the RESULT_CANCELED set in onCreate stands.
	 */
	final void finishSetting() {
        Intent intent = getIntent();
        String intentKey = intent.getStringExtra("INTENT_KEY");
           
        if ("FROM_ONLINE".equals(intentKey)) {
            Intent i = new Intent(this, BookOnlineActivity.class);
            setResult(REQUEST_CODE_DO_SOME_SETTINGS, i);
        }
        finish();
    }

	/**
	 * Returns 1 when a fresh load finds no storage; otherwise it returns 0 after emptying the
	 * .pages_info and .wowReader folders under wowResource/book on every listed device and
	 * clearing the bootstrap's cached model.
	 */
	final int clearBookCache(){
		if(storageList != null){

	        loadStorageList();
	        if (storageList.size() <= 0) {
	        	return 1;
	        }

	        ExtStorageInfo devInfo;
	        for (int i = 0; i < storageList.size(); i++) {
	            devInfo = (ExtStorageInfo) storageList.get(i);
	            clearDirectoryContents(devInfo.path + "/wowResource/book/.pages_info");
	            devInfo = (ExtStorageInfo) storageList.get(i);
	            clearDirectoryContents(devInfo.path + "/wowResource/book/.wowReader");
	        }
	        org.geometerplus.zlibrary.ui.android.app.ReaderBootstrap.getInstance();
	        if(org.geometerplus.zlibrary.ui.android.app.ReaderBootstrap.getCachedModel()!=null){
	        	org.geometerplus.zlibrary.ui.android.app.ReaderBootstrap.getInstance();
	        	org.geometerplus.zlibrary.ui.android.app.ReaderBootstrap.setCachedModel(null);
	        	System.gc();
	        	System.gc();
	        }
		}
		return 0;
	}

	/**
	 * With status 4 it shows an information dialog, kept in noSdDialog so refreshStorageState can
	 * dismiss it; otherwise it reloads the devices and opens a cancelable selection dialog.
	 */
	final void selectStorage() {
		if (storageManager.getStorageDevStatus() == 4) {
			noSdDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.msg_title_info)
			.setMessage(R.string.msg_no_sd)
			.setPositiveButton(R.string.btn_ok, new SettingActivityNoOpListener(this))
			.show();
		} else {
			loadStorageList();
			showStorageSelectionDialog(true);
		}
	}
}
