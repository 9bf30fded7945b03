/*
 * Lets the user browse mounted storage and import txt, epub and pdf books into the library
 * directory, either one file or every book under a folder. A storage list (library, local storage,
 * then each mounted device from loadStorageDevices) is shown first. Picking an entry opens a file
 * list whose rows, built by loadDirectoryEntries as positional ArrayLists, are wrapped in an
 * ArrayListCursor for a SimpleCursorAdapter. UI work goes through mHandler and the listener
 * helpers that receive this activity. When a target already exists, importBooks blocks on copyLock
 * in waitBeforeOverwrite while the handler shows the overwrite dialog, so it only works when
 * called away from the handler's thread. The static currentPath is shared with FileSortComparator,
 * which resolves row names against it.
 */
package com.syvorio.wowreader.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.service.BookService;
import com.syvorio.wowreader.update.ArrayListCursor;
import com.syvorio.wowreader.update.ExtStorageInfo;
import com.syvorio.wowreader.update.StorageManager;

import org.geometerplus.zlibrary.ui.android.app.AndroidLibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BookOpenActivity extends ServiceCallbackActivity implements View.OnLongClickListener{

    /**
     * Orders file-list rows with directories before files; sortMode 1 sorts by name, 2 by size, 3
     * by date and 4 by extension, while 0 and unknown modes fall back to case-insensitive name
     * order. Cases 2 and 3 fall through, so equal sizes go on to the date test and equal dates go
     * on to the type test.
     */
    public static class FileSortComparator implements Comparator {
        int sortMode = 0;
        public FileSortComparator(int mode){
            sortMode = mode;
        }
        /**
         * Each argument is a row from loadDirectoryEntries: index 2 holds the name, 4 the modified
         * time and 5 the length.
         */
        public int compare(Object obj1, Object obj2) {

            ArrayList file1 = (ArrayList)obj1;
            ArrayList file2 = (ArrayList)obj2;
            String f1Name = null;
            String f2Name = null;
            File f1 = null, f2 = null;
            Long size1 = 0L;
            Long size2 = 0L;
            int ret = 0;
            f1Name = file1.get(2).toString();
            f2Name = file2.get(2).toString();
            // Rows are resolved against the static currentPath, so it must name the directory the
            // rows were listed from; a row whose file has gone is neither a directory nor a file
            // and skips the first two branches.
            f1 = new File(BookOpenActivity.currentPath + "/" + f1Name);
            f2 = new File(BookOpenActivity.currentPath + "/" + f2Name);

            // A directory against a file returns -1, so folders always come before files
            // regardless of sortMode.
            if (f1.isDirectory() && f2.isFile()) {
                ret = -1;
            } else if (f1.isFile() && f2.isDirectory()) {
                ret = 1;
            } else {
                switch (sortMode) {
                    case 0:
                        break;

                    case 1:
                        return f1Name.compareToIgnoreCase(f2Name);

                    case 2:
                        // Two folders have no meaningful length, so they break out to the name
                        // comparison at the end.
                        if (f1.isDirectory() && f2.isDirectory()) {
                            break;
                        }
                        size1 = Long.parseLong(file1.get(5).toString());
                        size2 = Long.parseLong(file2.get(5).toString());
                        // Ascending by length: sizes 300 and 100 give 200, so the larger file
                        // sorts later.
                        if (size1 != size2) return (int) (size1 - size2);
                        // falls through to the date order

                    case 3:
                        // from here on the names hold the dates
                        f1Name = file1.get(4).toString();
                        f2Name = file2.get(4).toString();
                        Long d1 = Long.parseLong(f1Name);
                        Long d2 = Long.parseLong(f2Name);

                        // Newer first: modified times 200 and 100 return -1, so the row with 200
                        // comes before the one with 100.
                        if (d1 > d2) return -1;
                        else if (d1 < d2) return 1;
                        // falls through to the type order

                    case 4:
                        if (f1.isDirectory() && f2.isDirectory())
                            return f1Name.compareToIgnoreCase(f2Name);
                        if (f2.isFile() && f1.isFile()) {
                            // Files without an extension come first: "notes" against "a.epub"
                            // gives i = -1 and j = 1, returning -1; two extensions are compared
                            // including the dot, so ".epub" sorts before ".txt", and equal
                            // extensions fall back to the full name.
                            int i = f1Name.lastIndexOf(".");
                            int j = f2Name.lastIndexOf(".");
                            if (i == -1 && j != -1) {
                                return -1;
                            }
                            if (j == -1 && i != -1) {
                                return 1;
                            }
                            if (i == -1 && j == -1) {
                                return f1Name.compareToIgnoreCase(f2Name);
                            }
                            String subf1Name = f1Name.substring(i);
                            String subf2Name = f2Name.substring(j);
                            if (!subf1Name.equalsIgnoreCase(subf2Name)) {
                                return subf1Name.compareToIgnoreCase(subf2Name);
                            }
                            return f1Name.compareToIgnoreCase(f2Name);
                        }
                        break;

                    default:
                        break;
                }
                // Reached for mode 0, unknown modes, two folders in size order, and rows that are
                // neither both files nor both folders in type order.
                ret = f1Name.compareToIgnoreCase(f2Name);
            }
            return ret;
        }
    }

    private static final String TAG = "wowReader.BookOpenActivity";

    public  static final int REQUEST_CODE_IMPORT_BOOK	    = 100;
    /**
     * Sent as arg1 of the directory-import done message when the user cancelled; being negative,
     * it cannot be mistaken for a count of imported books.
     */
    private static final int CANCEL_IMPORTING_BOOKS_CODE    = -101;


    /**
     * what codes posted to mHandler; the import and storage methods below post them instead of
     * touching the UI directly.
     */
    private static final int MSG_INIT_BOOK_OPEN                     = 0;
    private static final int MSG_OPEN_BOOK_FILE_DONE                = 1;
    private static final int MSG_IMPORT_BOOK_FILE_IN_DIRECTORY_DONE = 2;
    private static final int MSG_IMPORT_SAME_FILE_CONFIRM           = 3;
    private static final int MSG_IMPORT_NONE                        = 4;
    private static final int MSG_IMPORT_FILE_IN_BOOK_FOLDER         = 5;
    private static final int MSG_IMPORT_ALL_FILES_IN_BOOK_FOLDER    = 6;
    private static final int MSG_INIT_BOOKS_IN_BOOK_DIRECTORY       = 7;
    private static final int MSG_SHOW_SEL_DEFAULT_STORAGE_LOCATION  = 8;
    private static final int MSG_HIDE_SEL_DEFAULT_STORAGE_LOCATION  = 9;
    private static final int MSG_CHANGE_DEFAULT_STORAGE_LOCATION    = 10;
    private static final int MSG_REFRESH_ALL_VIEWS                  = 100;
    private static final int MSG_RETURN_PARENT_VIEWS                  = 101;


    private final String TXT_EXTENSION  = "txt";
    private final String EPUB_EXTENSION = "epub";
    private final String PDF_EXTENSION  = "pdf";


    private static final String ROOT_MNT_PATH = "/mnt";

    private static final String EXT_STORAGE_STATE_MOUNTED = "mounted";

    private static final String EXT_STORAGE_STRING_SD   = "mmc";
    private static final String EXT_STORAGE_STRING_USB  = "udisk";
    private static final String EXT_STORAGE_STRING_MMC  = "mmc";

    /**
     * Read once when the class loads; goUpDirectory and navigateBack compare parent paths against
     * it.
     */
    static final String ROOT_LOCAL_LIBRARY_PATH = org.geometerplus.app.AppPaths.getLibraryPath();


    private static final int EXT_STORAGE_TYPE_SD    = 0;
    private static final int EXT_STORAGE_TYPE_USB   = 1;
    private static final int EXT_STORAGE_TYPE_MMC   = 2;


    // book list view code
    private static final int DIALOG_IMPORT_KEY          = 0;

    /**
     * Chunk size in bytes for each read and write in copyFile.
     */
    private static final int OPERATION_BUFFER_SIZE   = 4096;

    private static final int OP_IMPORT_SINGLE_BOOK_FILE     = 0;
    private static final int OP_IMPORT_BOOK_DIRECTORY       = 1;


    /**
     * Stored as the last column of each row; FileDetailBinder hides type, size and time for the
     * folder and return codes.
     */
    private static final int BOOK_FILE_TYPE_FOLDER  = 10;
    private static final int BOOK_FILE_TYPE_TXT     = 20;
    private static final int BOOK_FILE_TYPE_EPUB    = 30;
    private static final int BOOK_FILE_TYPE_PDF     = 40;
    private static final int BOOK_FILE_TYPE_RETURN  = 50;


    /**
     * Keys of the storage-list maps; updateDevAdapter binds them to the icon, name and detail
     * views in that order.
     */
    private static final String DEV_MENU_ITEM_ICON  = "icon";
    private static final String DEV_MENU_ITEM_NAME  = "name";
    private static final String DEV_MENU_ITEM_DETALI  = "detail";


    private Context mContext;

    /**
     * Also the starting value of currentPath, so the first listing before any choice is the sdcard
     * path.
     */
    private static final String INITSD = org.geometerplus.app.AppPaths.getSdcardPath();

    /**
     * Static, so it outlives one activity instance; reset and onDestroy clear it.
     */
    static ArrayList cachedBooks   = new ArrayList();

    /**
     * Static and shared with FileSortComparator; openDirectory, goUpDirectory and navigateBack are
     * the writers shown here.
     */
    static String currentPath = INITSD;
    String currentBookPath;
    String destFileName;
    /**
     * Static list position restored by openDirectory; reset and onDestroy set it back to 0.
     */
    static int savedSelection = 0;

    /**
     * Index into entries; both confirm dialogs read the row name (column 2) from this position, so
     * it must be set before they are shown.
     */
    static int selectedPosition = 0;

    private ListView fileTreeList;
    List storageDevList;
    Dialog storageDialog;

    private Toast toast;

    private AdapterView currentListView  = null;

    private ListView fileListView = null;
    /**
     * Rows of the current directory; index 0 is always the return row when a directory was loaded.
     */
    ArrayList entries = new ArrayList();
    private SimpleCursorAdapter cursorAdapter = null;
    private Cursor cursor = null;

    /**
     * Filled by collectBookFiles and used only inside importBooks, which holds this list's lock
     * for the whole copy loop.
     */
    ArrayList bookPaths = new ArrayList();

    /**
     * Folder whose books importBooks copies; nothing is copied when it is null or not a directory.
     */
    File importSourceDir = null;

    /**
     * Set by cancelling the progress dialog; importBooks checks it before each file, so the file
     * in progress still finishes.
     */
    boolean cancelImport;

    /**
     * Monitor the import thread waits on in waitBeforeOverwrite until another thread notifies it
     * after the overwrite answer.
     */
    final Object copyLock = new Object();

    /**
     * While true, importBooks stops asking about existing targets; importBooks sets it false at
     * the start and the end of every run.
     */
    boolean overwriteAll = false;

    /**
     * When true, an existing target is left as it is and the source is not copied; nothing in this
     * class resets it.
     */
    boolean skipExisting = false;

    private boolean importing = false;

    PowerManager.WakeLock wakeLock;

    /**
     * -1 until a storage entry is chosen; at 0 (EXT_STORAGE_TYPE_SD) going up returns to the
     * storage list, at 2 the /mnt parent does, and 3 turns into 0 once the parent reaches the
     * library path.
     */
    int rootType = -1;

    private Button mReturnImgButton;

    BookService bookService;




    /**
     * Mounted devices in the order shown; radio button i in the storage dialog maps back to
     * element i, and loadStorageDevices rebuilds it under its own lock.
     */
    ArrayList storageDevices = new ArrayList();
    /**
     * Paths found by collectBookPaths; resolveLocalPath consults them only while hasScannedBooks
     * is true, and initViews clears both.
     */
    ArrayList bookFilePaths = new ArrayList();
    boolean hasScannedBooks = false;

    StorageManager storageManager = null;


    /**
     * show toast
     * @param message message shown
     */
    final void showMessage(String message) {
        toast.setText(message);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * show string in toast
     * @param id resource id of string
     */
    void showStringToast(int id) {
        showMessage(getText(id).toString());
    }

    /**
     * get the target path of a file: a scanned book with the same name, else the library path
     * @param fileName file name
     * @return target path of the file
     */
    private String resolveLocalPath(String fileName) {
        String retPatn;
        String temp;
        String curFileName = "";

        int bookSize = 0;

        if (hasScannedBooks) {
            bookSize = bookFilePaths.size();
            if (bookSize > 0) {
                for(int i = 0; i < bookSize; ++i){
                    temp = (String)bookFilePaths.get(i);
                    int dotPosition = temp.lastIndexOf('/');
                    if (dotPosition != -1) {
                        curFileName = temp.substring(dotPosition+1).toLowerCase().intern();
                    }
                    else {
                        curFileName = "";
                    }

                    if (curFileName.equalsIgnoreCase(fileName)) {
                        retPatn = temp;
                        return retPatn;
                    }
                }
            }
        }

        retPatn = org.geometerplus.app.AppPaths.getLibraryPath() + "/" + fileName;

        return retPatn;
    }

    /**
     * ask whether to import the selected book or all books of the selected folder
     * @param opMode operation mode
     */
    void showImportSingleConfirm(int opMode) {

        String confirmStr = "";


        if (opMode == OP_IMPORT_SINGLE_BOOK_FILE) {
            // The row name comes from entries at selectedPosition, not from any parameter, and
            // opMode only chooses the wording.
            confirmStr = getString(R.string.dialog_import_book_in_bookdir_info, ((ArrayList) entries.get(selectedPosition)).get(2).toString());
        }
        else {
            confirmStr = getString(R.string.dialog_import_all_books_in_bookdir_info, ((ArrayList) entries.get(selectedPosition)).get(2).toString());
        }
        new AlertDialog.Builder(this).
                setTitle(R.string.msg_title_info).
                setMessage(confirmStr).
                setPositiveButton(R.string.dialog_yes, new BookOpenImportInfoClickListener(this)).
                show();
        // The library is marked for rebuild as soon as the dialog shows, whatever the user then
        // answers.
        org.geometerplus.library.Library.getInstance().setNeedsRebuild(true);
    }

    /**
     * hide file list view and show storage list
     * @param needReset mark the library for refresh
     */
    final void hideFileList(boolean needReset) {
        Log.v(TAG, "hide file list view");

        fileListView.setVisibility(View.GONE);

        loadStorageDevices();
        refreshStorageList();

        refreshStorageDevices(needReset);

        reset();
    }

    /**
     * refresh library with storage status
     * @param needReset mark the library for refresh
     */
    private void refreshStorageDevices(boolean needReset) {
        int status = 0;
        boolean isStatusValid = true;

        status = storageManager.getStorageDevStatus();
        Log.v(TAG, "refreshStorageDev[" + storageDevList.size() + "]" + "primary[" + storageManager.isExternalMounted() + "]" + "status[" + status + "]");

        if (needReset) {
            // Done before the status check so the rebuild request stands even when the status
            // turns out invalid.
            org.geometerplus.library.Library.getInstance().setNeedsRebuild(true);
        }

        switch(status) {
            case 0:
                Log.v(TAG, "valid,hide storage dialog if ...");
                mHandler.sendEmptyMessage(MSG_HIDE_SEL_DEFAULT_STORAGE_LOCATION);
                break;

            case 1:
                Log.v(TAG, "valid,init book directory");
                storageManager.initBookDirectory();
                mHandler.sendEmptyMessage(MSG_HIDE_SEL_DEFAULT_STORAGE_LOCATION);
                break;

            case 2:
                Log.v(TAG, "show storage dialog");
                mHandler.sendEmptyMessage(MSG_SHOW_SEL_DEFAULT_STORAGE_LOCATION);
                isStatusValid = false;
                break;

            case 3:
                Log.v(TAG, "change storage silently");
                storageManager.selectSingleDevice();
                break;

            case 4:
                showStringToast(R.string.msg_no_sd);
                Log.v(TAG, "there is no storage dev");
                break;

            default:
                Log.v(TAG, "unknow dev status");
                break;
        }

        if (isStatusValid) {
            mHandler.sendEmptyMessageDelayed(MSG_INIT_BOOKS_IN_BOOK_DIRECTORY, 200);
        }
    }

    /**
     * add all storage device to dialog
     * @param parent dialog to show
     */
    private void fillStorageRadios(RadioGroup parent) {
        String activePath = storageManager.getStoragePath();
        String storageLabel = mContext.getResources().getString(R.string.storage_label);
        for (int i = 0; i < storageDevices.size(); ++i) {
            ExtStorageInfo curStorage = (ExtStorageInfo)storageDevices.get(i);
            String name = storageLabel + curStorage.name + ":) ";
            String path = curStorage.path;
            RadioButton temp = new RadioButton(this);
            // The button is added to the group before it is checked, since the group checks by the
            // child's id.
            parent.addView(temp);
            if (i == 0 && !path.equals(activePath)) {
                parent.check(temp.getId());
            }
            if (path.equals(activePath)) {
                temp.setText(name + mContext.getResources().getString(R.string.active_storage));
                Log.v(TAG, "check it[" + i + "]id[" + temp.getId() + "]");
                parent.check(temp.getId());
            }
            else {
                temp.setText(name);
            }
        }

        Log.v(TAG, "check id[" + parent.getCheckedRadioButtonId() + "]");
    }

    /**
     * check whether both files exist
     */
    private boolean bothExist(File file, File default_file) {
        // Guards the delete in copyFile so a target is removed only when the source is also
        // present.
        return file.exists() && default_file.exists();
    }

    /**
     * reload the file list
     * @param position selected position
     */
    private void reloadFileList(int position) {
        showFileList();
    }

    /**
     * ask whether to import all books of the selected folder
     */
    final void showImportAllConfirm(int position) {
        // Like showImportSingleConfirm, reads the folder name at selectedPosition; the position
        // argument is not used.
        final String msg = getString(R.string.dialog_import_all_confirm, ((ArrayList) entries.get(selectedPosition)).get(2).toString());
        new AlertDialog.Builder(this).
                setTitle(R.string.message_dialog_title).
                setMessage(msg).
                setPositiveButton(R.string.dialog_yes, new ImportBooksClickListener(this)).
                setNegativeButton(R.string.dialog_no, new BookOpenNoOpClickListener(this)).
                show();
    }

    /**
     * get selected path
     * @param parent select dialog
     * @return target path
     */
    String getCheckedStoragePath(RadioGroup parent) {
        int index = getCheckedIndex(parent);
        String retPatn = null;
        if (storageDevices != null && storageDevices.size() != 0 && index <= storageDevices.size() - 1) {
            ExtStorageInfo tempInfo = (ExtStorageInfo)storageDevices.get(index);
            retPatn = tempInfo.path;
        }
        return retPatn;
    }

    /**
     * get file extension name
     * @param select_file selected file
     * @return file extension
     */
    private String getFileExtension(File select_file) {
        String retExtention = "";

        if (null == select_file) {
            return null;
        }

        if (select_file.isFile()) {
            String fileName = select_file.getName();
            int dotPosition = fileName.lastIndexOf('.');
            if (dotPosition != -1) {
                retExtention = fileName.substring(dotPosition+1).toLowerCase().intern();
            }
            else {
                retExtention = "";
            }
        }
        else {
            return null;
        }

        return retExtention;
    }

    /**
     * open a directory
     * @param directory directory to open
     */
    final void openDirectory(String directory) {
        storageManager.initBookDirectory();

        fileTreeList = (ListView) findViewById(R.id.file_tree_list);
        fileTreeList.setItemsCanFocus(false);
        fileTreeList.setOnItemClickListener(treeItemClickListener);

        currentPath = directory;
        loadCurrentDirectory();
        showFileList();
        setTitle(getCurrentPath());
        currentListView.setSelection(savedSelection);
    }

    /**
     * get index of the selected storage
     * @param parent select dialog
     * @return index of the checked button, 0 if none
     */
    private int getCheckedIndex(RadioGroup parent) {
        if (parent != null) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                RadioButton temp = (RadioButton) parent.getChildAt(i);
                int id = temp.getId();
                if (id == parent.getCheckedRadioButtonId()) {
                    return i;
                }
            }
        }

        return 0;
    }

    /**
     * copy a file to new location
     * @param file_in file need to be copied
     * @param file_out file copied to the target
     * @return true if operated successfully
     * @throws IOException
     */
    private final boolean copyFile(File file_in, File file_out) throws IOException {
        if (file_in.getAbsolutePath().equalsIgnoreCase(file_out.getAbsolutePath())) {
            return true;
        }

        boolean ret = true;

        if (file_out.exists() && bothExist(file_in, file_out)) {
            file_out.delete();
        }

        FileInputStream fis = new FileInputStream(file_in);
        FileOutputStream fos = new FileOutputStream(file_out);
        byte mem[] = new byte[OPERATION_BUFFER_SIZE];



        try {
            while (true) {
                int length = fis.read(mem);

                // read returns -1 at end of stream; any other count, including a short one, is
                // written in full before the next read.
                if (length == -1) {
                    ret = true;
                    break;
                }
                fos.write(mem, 0, length);
            }
        } catch (IOException e) {

            ret = false;

        } finally {
            // be sure to flush and close all streams ...
            fos.flush();
            fos.close();
            fis.close();
        }

        if (!ret) {
            try {

                Log.v(TAG, "Failed to import file[" + file_out.getName() + "]. So Delete it!");
                file_out.delete();

            }catch (Exception e) {
                // nothing to do!
            }
        }

        return ret;
    }

    /**
     * init activity layout
     */
    private void initWindow() {
        // The platform requires window features to be requested before setContentView, so the
        // no-title request comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.book_open_tree);

        // The filter needs storageManager, which onCreate sets before calling this method.
        initMediaFilter();
        // View setup is posted instead of run inline, so it happens after onCreate has returned.
        mHandler.sendEmptyMessage(MSG_INIT_BOOK_OPEN);
    }

    /**
     * set up the filter for storage mount and eject events
     */
    private void initMediaFilter() {
        if (!storageManager.isMultiCards()) {
            mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        }
        else {
            mediaFilter = new IntentFilter(com.syvorio.sysprop.StorageUtils.ACTION_MEDIA_EXT_MOUNTED);
            mediaFilter.addAction(com.syvorio.sysprop.StorageUtils.ACTION_MEDIA_EXT_EJECT);
        }
        // Media broadcasts carry a file: URI as data, and a filter without a data scheme would not
        // match them.
        mediaFilter.addDataScheme("file");
    }

    IntentFilter mediaFilter;
    /**
     * get availalbe storage devices
     */
    private void loadStorageDevices() {
        synchronized (storageDevices) {
            // Clear out of date device
            storageDevices.clear();
            String volumeStr = "";

            if (storageManager.isMultiCards()) {
                volumeStr = com.syvorio.sysprop.StorageUtils.getVolumeList();
                String[] volumes = volumeStr.split(":");
                int len = volumes.length;
                for (int i = 0; i < len; ++i) {
                    try {
                        ExtStorageInfo info = new ExtStorageInfo();
                        info.name = volumes[i];
                        info.path = com.syvorio.sysprop.StorageUtils.getPathOf(volumes[i]);
                        info.label = com.syvorio.sysprop.StorageUtils.getStateOf(volumes[i]);
                        String typeStr = com.syvorio.sysprop.StorageUtils.getTypeOf(volumes[i]);
                        if (EXT_STORAGE_STRING_USB.equalsIgnoreCase(typeStr)) {
                            info.type = EXT_STORAGE_TYPE_USB;
                        }
                        else {
                            info.type = EXT_STORAGE_TYPE_SD;
                        }
                        Log.v(TAG, "dev[" + i + "]name[" + info.name + "]path[" + info.path + "]state[" + info.label + "]");
                        String primaryPath = com.syvorio.sysprop.StorageUtils.getBindPath();
                        if (info.path.equalsIgnoreCase(primaryPath)) {
                            info.primary = 1;
                        }
                        else {
                            info.primary = 0;
                        }

                        if (EXT_STORAGE_STATE_MOUNTED.equalsIgnoreCase(info.label)) {
                            storageDevices.add(info);
                        }
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Exception happens:" + e);
                        storageDevices.clear();
                        break;
                    }
                }
            }
            else {
                Log.v(TAG, "setupExternalStorageInfo: single cards!");
                // status 4: no storage device
                if (storageManager.getStorageDevStatus() != 4) {
                    ExtStorageInfo info = new ExtStorageInfo();
                    info.name = "C";
                    info.path = org.geometerplus.app.AppPaths.getSdcardPath();
                    info.label = EXT_STORAGE_STATE_MOUNTED;
                    info.type = EXT_STORAGE_TYPE_SD;
                    storageDevices.add(info);
                }
            }
        }
    }

    /**
     * invoked when user press Back button
     */
    private void doBackPressed() {
        // finish the other open activities before leaving
        if (AndroidLibrary.getInstance() != null) {
            ((AndroidLibrary)AndroidLibrary.getInstance()).finish();
        }

        if (org.geometerplus.library.Library.getInstance().getCurrentActivity() != null) {
            org.geometerplus.library.Library.getInstance().getCurrentActivity().finish();
            org.geometerplus.library.Library.getInstance().setCurrentActivity(null);
        }

        super.onBackPressed();

        finish();
    }

    /**
     * load all files under the directory
     * @param dir directory to load
     */
    private void loadDirectoryEntries(File dir) {
        if (dir != null) {
            File[] files = dir.listFiles();

            entries.clear();

            ArrayList file_info = new ArrayList();
            int type = 0;

            file_info.add(type);
            file_info.add(R.drawable.uponelevel);
            file_info.add(getResources().getString(R.string.bookshelf_return));
            file_info.add(true);
            file_info.add(0xefffffff);
            file_info.add(1);
            file_info.add(BOOK_FILE_TYPE_RETURN);

            entries.add(file_info);

            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    String fileabsolutepathname = files[i].getName();

                    // Hidden entries and the file-system recovery folder are never listed.
                    if (fileabsolutepathname == null || fileabsolutepathname.startsWith(".") || fileabsolutepathname.equals("lost+found"))
                        continue;

                    file_info = new ArrayList();
                    file_info.add(entries.size());

                    if (files[i].isFile()) {
                        String fileExtention = getFileExtension(files[i]);

                        if (fileExtention.equalsIgnoreCase(TXT_EXTENSION)) {
                            type = BOOK_FILE_TYPE_TXT;
                        }
                        else if (fileExtention.equalsIgnoreCase(EPUB_EXTENSION)) {
                            type = BOOK_FILE_TYPE_EPUB;
                        }
                        else if (fileExtention.equalsIgnoreCase(PDF_EXTENSION)) {
                            type = BOOK_FILE_TYPE_PDF;
                        }
                        else {
                            // Files of any other extension are dropped before a row is added, so
                            // the switch below always finds an icon.
                            continue;
                        }

                        switch (type) {
                            case BOOK_FILE_TYPE_TXT:
                                file_info.add(R.drawable.book_txt);
                                break;

                            case BOOK_FILE_TYPE_EPUB:
                                file_info.add(R.drawable.book_epub);
                                break;

                            case BOOK_FILE_TYPE_PDF:
                                file_info.add(R.drawable.book_pdf);
                                break;
                        }
                    }
                    else {
                        type = BOOK_FILE_TYPE_FOLDER;
                        file_info.add(R.drawable.book_folder);
                    }

                    file_info.add(fileabsolutepathname);
                    file_info.add(files[i].isFile());
                    file_info.add(files[i].lastModified());
                    file_info.add(files[i].length());
                    file_info.add(type);


                    entries.add(file_info);
                }
            }
        }
    }

    /**
     * build list to show all available devices
     * @return list with storaged device
     */
    private List buildStorageList() {
        List data = new ArrayList();
        String loclaStr     = mContext.getResources().getString(R.string.storage_label);
        String localStrNoSign = mContext.getResources().getString(R.string.storage_label_no_sign);
        Map<String, Object> map = null;

        // local library
        map = new HashMap<String, Object>();
        map.put(DEV_MENU_ITEM_ICON, R.drawable.ic_list_library_folder);
        map.put(DEV_MENU_ITEM_NAME, mContext.getResources().getString(R.string.local_library));
        map.put(DEV_MENU_ITEM_DETALI, mContext.getResources().getString(R.string.local_library));
        data.add(map);

        // local storage
        map = new HashMap<String, Object>();
        map.put(DEV_MENU_ITEM_ICON, R.drawable.ic_list_library_folder);
        map.put(DEV_MENU_ITEM_NAME, localStrNoSign);
        map.put(DEV_MENU_ITEM_DETALI, localStrNoSign);
        data.add(map);

        for (int i = 0; i < storageDevices.size(); ++i) {
            ExtStorageInfo temp = (ExtStorageInfo)storageDevices.get(i);
            if (temp == null) {
                break;
            }
            map = new HashMap<String, Object>();
            switch(temp.type) {
                case EXT_STORAGE_TYPE_MMC:
                    map.put(DEV_MENU_ITEM_ICON, R.drawable.icon_sdcard);
                    break;

                case EXT_STORAGE_TYPE_USB:
                    map.put(DEV_MENU_ITEM_ICON, R.drawable.icon_udisk);
                    break;

                case EXT_STORAGE_TYPE_SD:
                default:
                    map.put(DEV_MENU_ITEM_ICON, R.drawable.icon_sdcard);
                    break;
            }
            if (!storageManager.isMultiCards()) {
                map.put(DEV_MENU_ITEM_NAME, localStrNoSign);
            }
            else {
                if (temp.path.equalsIgnoreCase(org.geometerplus.app.AppPaths.getSdcardPath())) {
                    map.put(DEV_MENU_ITEM_NAME, loclaStr + temp.name + ":)");
                    map.put(DEV_MENU_ITEM_DETALI, getString(R.string.active_storage));
                }
                else {
                    map.put(DEV_MENU_ITEM_NAME, loclaStr + temp.name + ":)");
                }
            }

            data.add(map);
        }

        return data;
    }

    /**
     * show a dialog that user select active storage
     */
    final void showStorageDialog() {
        if (storageDialog != null) {
            try {
                storageDialog.dismiss();
            }catch (Exception e) {
                // nothing need to be done
            }
        }
        LayoutInflater inflater = LayoutInflater.from(BookOpenActivity.this);
        View contents = inflater.inflate(R.layout.storage_sel, null);
        RadioGroup parent = (RadioGroup) contents.findViewById(R.id.rg_storage);
        if (parent != null) {
            fillStorageRadios(parent);
        }

        storageDialog = new AlertDialog.Builder(this).
                setTitle(R.string.msg_title_info).
                setView(contents).
                setCancelable(false).
                setPositiveButton(R.string.btn_ok, new BookOpenRadioClickListener(this, parent)).
                show();
    }

    /**
     * init the views and bind the book service
     */
    final void initViews() {
        ((TextView) findViewById(R.id.title)).setText(R.string.book_open_info);
        mReturnImgButton = (Button) findViewById(R.id.title_return_btn);
        mReturnImgButton.setOnClickListener(new BookOpenCloseClickListener(this));

        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 0);

        fileListView = (ListView) findViewById(R.id.filepath_list);
        fileListView.setItemsCanFocus(false);
        fileListView.setOnItemClickListener(itemClickListener);
        fileListView.setOnItemLongClickListener(itemLongClickListener);
        fileListView.setOnScrollListener(scrollListener);
        currentListView = fileListView;
        fileListView.setOnLongClickListener(this);
        fileListView.setVisibility(View.GONE);

        bookFilePaths.clear();
        hasScannedBooks = false;
        fileTreeList = (ListView) findViewById(R.id.file_tree_list);
        fileTreeList.setItemsCanFocus(false);
        fileTreeList.setOnItemClickListener(treeItemClickListener);

        hideFileList(false);

        Intent serviceIntent = new Intent();
        serviceIntent.setClass(this, BookService.class);
        getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * load the files under current directory
     */
    final void loadCurrentDirectory() {
        if (currentPath.length() > 0) {

            File dir = new File(currentPath);

            if (dir.exists()) {
                loadDirectoryEntries(dir);
            }
        }
    }

    /**
     * go the parent directory
     */
    final void goUpDirectory() {
        Log.v(TAG, "path = " + currentPath);
        if (currentPath.equalsIgnoreCase("/") || rootType == EXT_STORAGE_TYPE_SD) {
            hideFileList(false);
            return;
        }

        File file = new File(currentPath);
        file = file.getParentFile();
        if (file == null) return;
        if (rootType == 3 && file.getAbsolutePath().equals(ROOT_LOCAL_LIBRARY_PATH)) {
            rootType  = EXT_STORAGE_TYPE_SD;
        }

        if (file != null) {
            String abPath = file.getAbsolutePath();
            if (abPath.equalsIgnoreCase(ROOT_MNT_PATH) && rootType== EXT_STORAGE_TYPE_MMC) {
                hideFileList(false);
            }
            else {
                currentPath = file.getAbsolutePath();
                Log.v(TAG, "parent path = " + currentPath);
                loadCurrentDirectory();
                showFileList();
                setTitle(getCurrentPath());
            }
        }
    }

    /**
     * refresh file list view
     */
    final void showFileList() {

        fileListView.setVisibility(View.VISIBLE);
        setupFileAdapter();
    }


    /**
     * create the listadapter
     */
    private void setupFileAdapter() {
        String[] from = new String[] {"id", "icon", "name", "isfile", "modify", "size", "type"};
        cursor = new ArrayListCursor(from, entries);
        if (fileListView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
            cursorAdapter = new SimpleCursorAdapter(this,
                    R.layout.library_tree_item, cursor,
                    new String[] { "icon", "name", "type", "size", "modify" },
                    new int[] { R.id.library_tree_item_icon, R.id.library_tree_item_name, R.id.file_type, R.id.file_size, R.id.file_time });
            cursorAdapter.setViewBinder(new FileDetailBinder());
        }

        fileListView.setAdapter(cursorAdapter);
    }

    /**
     * Book files show their type, size and time; folders and the return row show only icon and
     * name.
     */
    private class FileDetailBinder implements SimpleCursorAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int column) {
            // Returning false for the icon and name columns leaves them to the adapter's default
            // image and text binding.
            final String name = cursor.getColumnName(column);
            if (name.equals("icon") || name.equals("name")) {
                return false;
            }
            // Each bound column rereads the row's type, so folders and the return row get empty
            // type, size and time fields.
            final int type = cursor.getInt(cursor.getColumnIndex("type"));
            String text = "";
            if (type != BOOK_FILE_TYPE_FOLDER && type != BOOK_FILE_TYPE_RETURN) {
                if (name.equals("type")) {
                    // Any book type other than txt or epub is shown as pdf, since only those three
                    // types reach this branch.
                    text = type == BOOK_FILE_TYPE_TXT ? TXT_EXTENSION : type == BOOK_FILE_TYPE_EPUB ? EPUB_EXTENSION : PDF_EXTENSION;
                } else if (name.equals("size")) {
                    text = android.text.format.Formatter.formatFileSize(mContext, cursor.getLong(column));
                } else {
                    // Reached for the "modify" column; the stored milliseconds are shown in the
                    // device's default date-time format.
                    text = java.text.DateFormat.getDateTimeInstance().format(new java.util.Date(cursor.getLong(column)));
                }
            }
            ((TextView) view).setText(text);
            return true;
        }
    }

    /**
     * import all books of the selected directory into the library directory
     */
    final void importBooks (){

        if (null == entries || entries.size() < 0) {
            return ;
        }

        int success = 1;
        int books = 0;
        long tStart = System.currentTimeMillis();
        long temp = tStart;
        synchronized (bookPaths) {
            if (importSourceDir != null && importSourceDir.isDirectory()) {
                // Both paths get a trailing "/" so "/lib2" is not taken as lying inside "/lib"; a
                // source inside the library only posts MSG_IMPORT_ALL_FILES_IN_BOOK_FOLDER and
                // returns without a done message.
                if ((importSourceDir.getAbsolutePath() + "/").toLowerCase().startsWith(
                        (org.geometerplus.app.AppPaths.getLibraryPath() + "/").toLowerCase())) {
                    Message msg = Message.obtain();
                    msg.what = MSG_IMPORT_ALL_FILES_IN_BOOK_FOLDER;
                    mHandler.sendMessage(msg);
                    return ;
                }
                importing = true;
                overwriteAll = false;
                bookPaths.clear();
                collectBookFiles(new File(importSourceDir.getAbsolutePath()));
                temp = System.currentTimeMillis();
                Iterator iter = bookPaths.iterator();
                while (iter.hasNext() && !cancelImport) {
                    String path = (String)iter.next();
                    File fIn = new File(path);
                    if (fIn.isFile()) {
                        String filePath = resolveLocalPath(fIn.getName());
                        File fOut = new File(filePath);

                        // importing is always true inside this loop, so in practice only
                        // overwriteAll decides whether to ask.
                        if (importing && !overwriteAll) {
                            waitBeforeOverwrite(fIn, fOut, fIn.getName());
                        }
                        if (skipExisting && fOut.exists()) {
                            continue;
                        }

                        try {
                            if (!copyFile(fIn, fOut)) {
                                success = 0;
                            }
                            else {
                                books++;
                                if (bookService != null) {
                                    // Every 20th imported book passes true to addBook; with 45
                                    // books that is the 20th and 40th, and the final addBook(null,
                                    // true) after the loop covers the rest.
                                    if (books % 20 == 0) {
                                        bookService.addBook(fOut.getPath(), true);
                                    }
                                    else {
                                        bookService.addBook(fOut.getPath(), false);
                                    }
                                }
                            }
                        } catch(Exception e) {
                            Log.e(TAG, "Error in copy file![" + e + "]");
                            // A thrown copy error resets the count but the loop goes on with the
                            // next file.
                            books = 0;
                        }

                    }

                }
            }

            if(success==0 || cancelImport) {
                Log.v(TAG, "Failed to copy all books!!!![" + cancelImport + "][" + books + "]");
                books = 0;
            }
            if (cancelImport) {
                books = CANCEL_IMPORTING_BOOKS_CODE;
            }
            long tEnd = System.currentTimeMillis();
            Log.v(TAG, "import books[" + books + "]cost[" + (tEnd - tStart) + "]copy[" + (tEnd - temp) + "]");

            // Flags and the path list are reset before the done message is posted, ready for the
            // next import.
            importing = false;
            overwriteAll = false;
            bookPaths.clear();
            if (bookService != null) {
                bookService.addBook(null, true);
            }
        }

        Message msg = Message.obtain();
        msg.arg1 = books;
        msg.what = MSG_IMPORT_BOOK_FILE_IN_DIRECTORY_DONE;
        mHandler.sendMessage(msg);
    }

    /**
     * open current book
     */
    final void openReadAndImport() {
        Intent intent = new Intent (mContext, ReadAndImportActivity.class);
        intent.putExtra("CurrentBookPath", currentBookPath);
        intent.putExtra("CurrentDestFileName", destFileName);
        startActivity(intent);
    }

    /**
     * get current path
     * @return current path
     */
    final String getCurrentPath() {
        return currentPath;
    }

    /**
     * before return to library need to check storage
     */
    private void checkStorageState() {
        // status 4: no storage device
        if (storageManager.getStorageDevStatus() == 4) {
            return;
        }

        boolean needRefresh = false;

        try {
            File sdcardDir = new File(org.geometerplus.app.AppPaths.getAppDirPath());
            if (!sdcardDir.exists()) {
                sdcardDir.mkdir();
                needRefresh = true;
            }
            else if (!sdcardDir.isDirectory()) {
                sdcardDir.delete();
                sdcardDir.mkdir();
                needRefresh = true;
            }

            File bookShelfDir = new File(org.geometerplus.app.AppPaths.getLibraryPath());
            if (!bookShelfDir.exists()) {
                bookShelfDir.mkdir();
                needRefresh = true;
            }
            else if (!bookShelfDir.isDirectory()) {
                bookShelfDir.delete();
                bookShelfDir.mkdir();
                needRefresh = true;
            }

            String[] children = bookShelfDir.list();
            if (children != null && children.length == 0) {
                needRefresh = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "checkChangedState exception:" + e);
        }

        if (needRefresh) {
            org.geometerplus.library.Library.getInstance().setNeedsRebuild(true);
        }
    }

    /**
     * show all available storage in list view
     */
    private void refreshStorageList() {
        updateDevAdapter();
    }

    /**
     * update adapter
     */
    private void updateDevAdapter() {

        if (storageDevList != null) {
            storageDevList.clear();
            storageDevList = null;
        }

        storageDevList = buildStorageList();
        SimpleAdapter devlistAdapter = new SimpleAdapter(
                mContext,
                storageDevList,
                R.layout.library_tree_item,
                new String[] {DEV_MENU_ITEM_ICON, DEV_MENU_ITEM_NAME, DEV_MENU_ITEM_DETALI},
                new int[] { R.id.library_tree_item_icon, R.id.library_tree_item_name, R.id.library_tree_item_detail});

        fileTreeList.setAdapter(devlistAdapter);

        setTitle(mContext.getResources().getString(R.string.import_storage_title_label));
        Log.v(TAG, "setDevListAdapter!!!");
    }

    // reload the file list if it is shown, else the storage list
    final void toggleFileListOrStorage() {
        if (fileListView.getVisibility() == View.VISIBLE) {
            loadCurrentDirectory();
            showFileList();
        }
        else {
            loadStorageDevices();
            refreshStorageList();
            refreshStorageDevices(false);

            reset();
        }
    }

    /**
     * Returns false while the file list is hidden, so onBackPressed falls back to the default
     * handling. The rules match goUpDirectory, except that a null parent also returns false and
     * the new directory is loaded by a BookOpenRefreshThread instead of inline.
     */
    private boolean navigateBack() {
        if (fileListView.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (currentPath.equalsIgnoreCase("/") || rootType == EXT_STORAGE_TYPE_SD) {
            hideFileList(false);
            return true;
        }

        File file = new File(currentPath);
        file = file.getParentFile();
        if (file == null) return false;
        if (rootType == 3 && file.getAbsolutePath().equals(ROOT_LOCAL_LIBRARY_PATH)) {
            rootType  = EXT_STORAGE_TYPE_SD;
        }

        String abPath = file.getAbsolutePath();
        if (abPath.equalsIgnoreCase(ROOT_MNT_PATH) && rootType== EXT_STORAGE_TYPE_MMC) {
            hideFileList(false);
            return true;
        }

        currentPath = file.getAbsolutePath();
        Log.v(TAG, "parent path = " + currentPath);
        new BookOpenRefreshThread(this).start();
        return true;
    }

    // 显示选择是否覆盖的界面给用户
    public void waitBeforeOverwrite(File fIn, File fOut, String msg) {
        if (fOut.exists()) {
            mHandler.removeMessages(MSG_IMPORT_SAME_FILE_CONFIRM);
            Message msgPanlAlert = Message.obtain();
            msgPanlAlert.obj = msg;
            msgPanlAlert.what = MSG_IMPORT_SAME_FILE_CONFIRM;
            mHandler.sendMessage(msgPanlAlert);
            synchronized (copyLock) {
                try {
                    Log.v(TAG, "beforeCopyFiles: wait");
                    copyLock.wait();
                    Log.v(TAG, "beforeCopyFiles: after wait");
                } catch (InterruptedException e) {}
            }
        }
    }

    /**
     * show dialog which whether to overwrite
     * @param exsitFileName name of the existing file
     */
    public void showSameFileDialog(String exsitFileName) {
        LayoutInflater inflater = LayoutInflater.from(BookOpenActivity.this);
        View contents = inflater.inflate(R.layout.import_same_files_dlg, null);
        TextView tvInfo = (TextView)contents.findViewById(R.id.import_info);
        CheckBox cBox = (CheckBox)contents.findViewById(R.id.import_checkbox);

        tvInfo.setText(getString(R.string.book_import_file_exsit, exsitFileName));

        AlertDialog m_Inquiry_Dialog = new AlertDialog.Builder(BookOpenActivity.this).create();
        m_Inquiry_Dialog.setTitle(getString(R.string.confirm_dialog_title));
        m_Inquiry_Dialog.setView(contents);

        // The OK listener receives the check box; cancel, dismiss and back-cancel each have their
        // own listener.
        m_Inquiry_Dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btn_ok), new BookOpenCheckListener(this, cBox));
        m_Inquiry_Dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new BookOpenFlagOnClickListener(this));
        m_Inquiry_Dialog.setOnDismissListener(new BookOpenDismissListener(this));
        m_Inquiry_Dialog.setOnCancelListener(new BookOpenCancelListener(this));
        m_Inquiry_Dialog.show();
    }
    // 判断该文件是txt, epub, pdf格式
    public boolean isBookFile(File file) {
        // Directories and missing paths get a null extension and are never books; the comparison
        // ignores case.
        String str = getFileExtension(file);

        if (str == null) {
            return false;
        }

        if (str.equalsIgnoreCase(TXT_EXTENSION) ||
                str.equalsIgnoreCase(EPUB_EXTENSION) ||
                str.equalsIgnoreCase(PDF_EXTENSION)) {
            return true;
        }

        return false;
    }

    // collect the paths of book files outside the library directory
    public void collectBookPaths(File pathName) {
        try {
            if ((pathName != null) && (pathName.canRead())) {
                if (pathName.isDirectory()) {
                    String fileNames[] = pathName.list();
                    if (fileNames != null) {
                        for (int i = 0; i < fileNames.length; ++i)
                            collectBookPaths(new File(pathName, fileNames[i]));
                    }
                } else if (isBookFile(pathName)) {
                    String filePath = pathName.getAbsolutePath();
                    int dotPosition = filePath.lastIndexOf('/');
                    if (dotPosition != -1) {
                        filePath = filePath.substring(0, dotPosition).toLowerCase().intern();
                    }
                    else {
                        filePath = "";
                    }
                    if(org.geometerplus.app.AppPaths.getLibraryPath().equalsIgnoreCase(filePath)) return;
                    Log.v(TAG,"add book path[" + pathName.getAbsolutePath() + "]");
                    bookFilePaths.add(pathName.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null argument, a directory or a missing path.
     */
    public String getFileNameIfFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }

        return file.getName();
    }

    /**
     * Same walk as collectBookPaths but with no library filter, adding every readable book under
     * pathName to bookPaths.
     */
    public void collectBookFiles(File pathName) {
        try {
            if ((pathName != null) && (pathName.canRead())) {
                if (pathName.isDirectory()) {
                    String fileNames[] = pathName.list();
                    if (fileNames != null) {
                        for (int i = 0; i < fileNames.length; ++i)
                            collectBookFiles(new File(pathName, fileNames[i]));
                    }
                } else if (isBookFile(pathName)) {
                    bookPaths.add(pathName.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // method invoked when back pressed
    @Override
    public void onBackPressed() {
        // Back first climbs the file list; only when the storage list is showing does the activity
        // handle back itself.
        if (!navigateBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        // storageManager is obtained before initWindow because initMediaFilter reads it.
        storageManager = StorageManager.getInstance(mContext, getContentResolver());
        initWindow();
    }

    /**
     * Dialog 0 is the progress of a folder import; cancelling it stops the import after the
     * current file.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 0) {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.book_import_progress));
            pd.setIndeterminate(true);
            pd.setCancelable(true);
            // The import loop checks the flag between files, so the file being copied completes.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    cancelImport = true;
                }
            });
            return pd;
        }
        return super.onCreateDialog(id);
    }

    final void errorDialogWithMsg(int messageId) {
        try {
            // dismissDialog throws when dialog 0 was never shown, so both calls are attempted and
            // their exceptions ignored.
            dismissDialog(0);
            removeDialog(0);
        } catch (Exception e) {
        }
        new AlertDialog.Builder(this).setTitle(R.string.msg_title_info).setMessage(messageId)
                .setPositiveButton(R.string.btn_ok, new BookOpenNoOpClickListener(this)).show();
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");
        String defaultPath = org.geometerplus.app.AppPaths.getSdcardPath();
        cachedBooks.clear();
        savedSelection = 0;

        mountReceiver = null;

        if (bookService != null) {
            try {
                getApplicationContext().unbindService(serviceConnection);
            }catch (Exception e) {
                e.printStackTrace();
            }

            bookService = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.solvefen.ActivityStats.onPause(this);
        checkStorageState();

        Log.v(TAG, "onPause");
        if (mountReceiver != null) {
            unregisterReceiver(mountReceiver);
        }

        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.solvefen.ActivityStats.onResume(this);
        Log.v(TAG, "onResume");
        registerReceiver(mountReceiver, mediaFilter);
        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_ALL_VIEWS, 200);
        if (org.geometerplus.library.Library.getInstance().isForceQuit()) {
            Log.w(TAG, "QUIT!!!");
            doBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v(TAG, "onStop");
    }



    /**
     * Clears the static book cache and list position; hideFileList and the storage branch of
     * toggleFileListOrStorage call it after rebuilding the storage list.
     */
    public void reset() {
        String defaultPath = org.geometerplus.app.AppPaths.getSdcardPath();
        cachedBooks.clear();
        savedSelection = 0;
    }



    /**
     * handler for the ui messages
     */
    Handler mHandler = new BookOpenHandler(this);

    /**
     * Each listener receives this activity; initViews and openDirectory attach them to the lists.
     */
    private AdapterView.OnItemClickListener treeItemClickListener = new BookOpenPathClickListener(this);

    private AdapterView.OnItemClickListener itemClickListener = new BookOpenItemClickListener(this);
    private AdapterView.OnItemLongClickListener itemLongClickListener = new BookOpenItemLongClickListener(this);
    private AbsListView.OnScrollListener scrollListener = new BookOpenScrollListener(this);
    boolean isActive = false;

    private ServiceConnection serviceConnection = new BookOpenServiceConnection(this);

    /**
     * Returning true consumes long clicks on the list view itself.
     */
    @Override
    public boolean onLongClick(View v) {
        Log.v(TAG, "onLongClick");
        return true;
    }

    public void onLongPress(MotionEvent e) {
        Log.v(TAG, "onLongPress");
    }

    /**
     * Registered in onResume, unregistered in onPause and dropped in onDestroy.
     */
    private BroadcastReceiver mountReceiver = new ExternalStorageReceiver(this);
}
