/*
 * Runs the bookshelf screen. onCreate checks storage, copies a localized help book on first run,
 * schedules cache cleaning and builds the shelf view, the edit grid menu and the tab popup.
 * onResume registers the media receiver and posts either an init message or a shelf-state check to
 * mHandler. Storage changes go through refreshStorageList, which rebuilds storageList, then
 * through handleStorageState or checkStorageState, which branch on the storage manager's status
 * code. Background tasks read per-book JSON, poll for new chapters and clean caches, and report
 * back by posting Messages to mHandler. The click and back handlers read shared flags (editMode,
 * popupShowing, animating) in a fixed order, and finishInit binds BookService, which onDestroy
 * unbinds.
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
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.syvorio.sysprop.StorageUtils;
import com.syvorio.resource.ResourceManager;
import com.syvorio.paging.ActionSheetPopup;
import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.BookOnlineActivity;
import com.syvorio.wowreader.bookonline.api.JsonCache;
import com.syvorio.wowreader.bookonline.util.AppConfig;
import com.syvorio.wowreader.bookonline.util.BookShelfTabMenu;
import com.syvorio.wowreader.bookonline.util.CacheCleaner;
import com.syvorio.wowreader.bookonline.view.GridMenuView;
import com.syvorio.wowreader.bookonline.view.GridPopupWindow;
import com.syvorio.wowreader.update.ExtStorageInfo;
import com.syvorio.wowreader.update.StorageManager;
import com.syvorio.wowreader.update.UpdateMonitor;
import com.syvorio.wowreader.service.BookService;
import com.syvorio.wowreader.view.BookShelfMenuView;
import com.syvorio.wowreader.view.BookShelvesFrame;
import com.syvorio.wowreader.view.MovableBookShelfView;
import com.syvorio.wowreader.view.ShortcutSearchView;
import com.syvorio.wowreader.view.BookShelfSearchView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.geometerplus.android.fbreader.FBReader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for the navigation tabs, the shelf switch and the edit buttons;
 * onClick tells them apart by comparing the clicked view with the fields that hold them.
 */
public class MovableBookShelvesActivity extends ServiceCallbackActivity implements
		View.OnClickListener {

	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds the dialog for each id and keeps it
	 * until removeDialog is called.
	 */
	public static final int DIALOG_APP_VER_CHECK = 3;
	private static final int DIALOG_IF_QUIT_KEY = 2;
	private static final int DIALOG_REFRESH_ALL_BOOKS_KEY = 1;
	/**
	 * Message codes posted to mHandler. Each must stay distinct from the others, because
	 * removeMessages drops every pending message that has the given code.
	 */
	private static final int MSG_ACTIVITY_STOPPED = 500;
	public static final int MSG_OPEN_ANIMATION_FINISHED = 501;
	private static final int MSG_WAIT_BOOKS_INITIALIZATION = 502;
	private static final int MSG_PRE_CLOSE_ANIMATION = 503;
	private static final int MSG_CLOSE_ANIMATION_STARTED = 504;
	private static final int MSG_CLOSE_ANIMATION_FINISHED = 505;
	public static final int MSG_VER_DOWNLOAD_PROGRESS_UPDATE = 506;
	public static final int MSG_VER_DOWNLOAD_CANCEL = 507;
	
	public static final int MSG_CHECK_CURRENT_VER_IS_LATEST = 508;
	public static final int MSG_DOWNLOADING_NEW_VERSION_FAILED = 509;
 	public static final int MSG_SHOW_CHECK_VERSION_DIALOG = 510;
	public static final int MSG_VER_DOWNLOAD_COMPLETED = 511;
	
	public static final int MSG_CONNECTION_TO_UPDATE_SERVER_FAILED = 512;
	
	
	private static final String TAG = "wowReader.MovableBookShelvesActivity";
	/**
	 * Static, so it outlives a single activity instance; onDestroy clears it after unbinding the
	 * service.
	 */
	static boolean bookServiceBound = false;

	private static final int MSG_REFRESH_ACTIONSHEET_MENU = 400;
	private static final int MSG_CLEAN_CACHE = 0;

	private static final int MSG_BOOK_FILE_INIT_DB = 100;
	private static final int MSG_INIT_STORAGE = 101;
	private static final int MSG_BOOK_FILE_INIT_DB_DONE = 102;
	private static final int MSG_INIT_ALL_VIEWS = 103;
	private static final int MSG_INIT_ALL_BOOKS = 104;
	private static final int MSG_INIT_ALL_BOOKS_UI = 105;
	private static final int MSG_CHECK_BOOK_SHELF_STATE = 200;
	private static final int MSG_SDCARD_IS_REMOVED = 201;
	private static final int MSG_SDCARD_IS_MOUNTED = 202;
	private static final int MSG_HIDE_REFRESH_DIALOG = 203;
	private static final int MSG_SHOW_DEV_LIST_DIALOG = 204;
	private static final int MSG_HIDE_DEV_LIST_DIALOG = 205;
	private static final int MSG_REFRESH_BOOK_SHELF = 301;
	private static final int MSG_REFRESH_BOOK_SHELF_UI = 302;

	private static final int MSG_UP_TO_DATE = 601;
	private static final int MSG_UPDATE_SERIAL_INFO = 602;
	private static final int MSG_DELETE_BOOK_FINISHED = 514;

	/**
	 * One preference file holds several keys: firstrun, cache_clean_time, serial_check_time and
	 * shelfmodel.
	 */
	private static final String PREFERENCE_FILE = "wowReader";
	private static final String PREFERENCE_FIRST_RUN = "firstrun";

	Context mContext;
	StorageManager storageManager;
	LinearLayout naviBar;

	private Button storageButton;

	private ImageView shelfSwitch;

	BookShelfMenuView shelfDecorView;
	ActionPopup popupMenu;
	Dialog storageDialog;
	private Dialog pendingDialog;
	IntentFilter mediaFilter;

	/**
	 * True once a usable storage status has been handled and false after the no-storage case;
	 * handleStorageState uses it to tell a new mount from a repeated event.
	 */
	boolean storageChecked = false;
	/**
	 * Set only by finishInit. Until then onResume posts MSG_BOOK_FILE_INIT_DB, and storage events
	 * start a scan instead of a full reload.
	 */
	boolean initDone = false;

	/**
	 * Recomputed by updateOrientation from the display size at creation and on every configuration
	 * change.
	 */
	private boolean landscape = true;
	boolean pendingSwitch = false;

	/**
	 * Mirrors whether menuPopup is shown, so onConfigurationChanged knows to show the popup again
	 * after rotation.
	 */
	private boolean popupShowing = false;
	private boolean editMode = false;
	private View shortcutView;
	private ShortcutSearchView shortcutSearchView;
	PopupWindow shortcutPopup;
	private BookShelfSearchView searchPanel;
	
	GridMenuView editMenu;
	Animation editMenuExit;
	Animation editMenuEnter;
	
	
	private InputMethodManager inputMethodManager;
	/**
	 * Holds one adapter; initLayout fills slot 0 and hands it to editMenu.
	 */
	GridMenuView.GridMenuAdapter[] editMenuItems = new GridMenuView.GridMenuAdapter[1];
	
	/**
	 * Null until setBookList is called. needsReload treats null as needing a reload, while
	 * isBookListEmpty reports false for null.
	 */
	LinkedList bookList;
	int lastIndex = 0;

	boolean configChanged = false;
	BookService bookService;
	/**
	 * While true, onClick ignores every tap; handleResumeAnimation clears it.
	 */
	boolean animating = false;
	private TextView onlineTab;
	private TextView openTab;
	private TextView editTab;
	TextView moreTab;

	boolean waitingForBooks = false;
	BookShelvesFrame shelvesFrame = null;
	MovableBookShelfView shelfView = null;

	public boolean checkingUpdate = false;
	private GridPopupWindow menuPopup;
	/**
	 * Set false in onPause and onDestroy, so onBookUpdated drops service callbacks while the
	 * screen is not in front.
	 */
	private boolean resumed = true;

	/**
	 * startUpdateAll starts an update thread only while this is true, and clears it first, so a
	 * second request is dropped until the flag is set back.
	 */
	boolean syncing = true;
	ProgressDialog deleteProgress = null;
	private Button deleteButton;
	private Button updateButton;
	private Button syncAllButton;
	private SharedPreferences preferences;


	private Toast toast;
	/**
	 * Static, so the open-mode hint from initLayout survives until handleResumeAnimation reads it
	 * and resets it.
	 */
	private static boolean animationPending = false;

	/**
	 * A list of ExtStorageInfo rebuilt under its own lock. Its order matches the radio buttons
	 * that populateStorageRadios creates, which is what lets getSelectedStoragePath map a checked
	 * index back to a device.
	 */
	private ArrayList storageList = new ArrayList();
	public ProgressDialog updateProgress = null;
	
	
	/**
	 * When true, the update dialog and the download progress dialog get no cancel button and
	 * cannot be cancelled.
	 */
	boolean forceUpdate = false;
	public String resourceDir = Environment.getExternalStorageDirectory() + "/wowResource";

	private ServiceConnection serviceConnection = new BookServiceConnection(this);
	private BroadcastReceiver mediaReceiver = new MediaReceiver(this);
	Handler mHandler = new ShelfActivityHolder(this);

	/**
	 * Reuses a single Toast, so rapid calls replace the text shown instead of queueing several
	 * toasts; a duration of 0 is LENGTH_SHORT.
	 */
	final void showToast(int resourceId) {
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
		}
		CharSequence msg = getText(resourceId);
		toast.setText(msg.toString());
		toast.setDuration(0);
		toast.show();
	}

	public static void setAnimationPending(boolean pendingOpenAnimation) {
		animationPending = pendingOpenAnimation;
	}

	/**
	 * Carries one book's parsed details to the handler as msg.obj with MSG_UPDATE_SERIAL_INFO.
	 */
	class BookInfo {
		String path;
		String wordCount;
		String lastChapterTitle;
		String author;
	}

	/**
	 * Reads each book file's JSON off the main thread and posts one message per file that parses.
	 * Call startLoading, not execute, because it sets files first; an AsyncTask can run only once.
	 */
	class BookInfoLoader extends AsyncTask {
		private List files;

		@Override
		protected Object doInBackground(Object[] params) {
			return loadBookInfo((Integer[]) params);
		}

		protected Integer loadBookInfo(Integer... params) {

			Iterator it = files.iterator();
			while (it.hasNext()) {
				File file = (File) it.next();
				// read serial info from file
				JSONObject json = UpdateMonitor.readJson(file);
				if (json != null) {
					try {
						// getString throws JSONException when a key is missing. The catch below
						// then skips that file, so a file lacking word_count, lchapter_title or
						// author posts nothing.
						String word_count = json.getString("word_count");
						if (word_count == null) {
							word_count = mContext
									.getString(R.string.word_count_unknown);
						}
						String title = json.getString("lchapter_title");
						String author = json.getString("author");
						BookInfo info = new BookInfo();
						info.path = file.getAbsolutePath();
						info.wordCount = word_count;
						info.lastChapterTitle = title;
						info.author = author;

						Message msg = Message.obtain();
						msg.obj = info;
						msg.what = MSG_UPDATE_SERIAL_INFO;
						mHandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			return 0;
		}

		public void startLoading(List files) {
			this.files = files;
			execute(new Integer[]{Integer.valueOf(0)});
		}

	}

	/**
	 * For each book file, reads the stored last chapter sequence and asks the server for chapters
	 * after it. When any come back, it marks the path pending in the Library, posts MSG_UP_TO_DATE
	 * with the path, and appends the new chapters to the cached detail JSON.
	 */
	class BookUpdateChecker extends AsyncTask {

		private List files;

		@Override
		protected Object doInBackground(Object[] params) {
			return checkBookUpdates((Integer[]) params);
		}

		protected Integer checkBookUpdates(Integer... params) {

			Iterator it = files.iterator();
			while (it.hasNext()) {

				File file = (File) it.next();
				// read serial version from file
				JSONObject json = UpdateMonitor.readJson(file);
				if (json != null) {
					try {
						Integer serial = Integer.parseInt(json.getString("lchapter_seq"));
						// The request URL is the host plus the stored chapters_url plus the last
						// sequence; for a stored lchapter_seq of 42 it ends in "&last_seq=42".
						JSONObject roughJson = JsonCache
								.fetchJson(new StringBuffer(AppConfig.getServerHost("http://m.reader-service.example"))
										.append(json.getString("chapters_url"))
										.append("&cn=wowReader&last_seq=")
										.append(serial).toString());
						if (roughJson != null) {
							JSONArray jsonChapter = roughJson.optJSONArray("data");
							// A missing or non-array "data" gives length 0, which is treated as no
							// new chapters.
							int length = jsonChapter != null ? jsonChapter.length() : 0;
							if (length != 0) {
								Log.d("wowReader.MovableBookShelvesActivity", file
										.getName()
										+ " has updated");
								Message msg = Message.obtain();
								msg.obj = file.getAbsolutePath();
								org.geometerplus.library.Library.getInstance().addPendingPath(file.getAbsolutePath());
								msg.what = MSG_UP_TO_DATE;
								mHandler.sendMessage(msg);
								
								JSONArray jsonContent = json.getJSONArray("content");
								JSONObject bookJson = JsonCache
								.fetchJson(new StringBuffer(AppConfig.getServerHost("http://m.reader-service.example"))
										.append("/api/detail?type=book&cn=wowReader&id=")
										.append(json.getString("id")).toString());
								if(bookJson != null){
									JSONObject objBook = bookJson.getJSONObject("data");
									// The cache path is built from the file name without ".ltb"
									// and the book id: for "Foo.ltb" with id 17, the JSON is saved
									// under book/Foo_17/Foo.ltb.
									String bookFileName = file.getName().substring(0, file.getName().lastIndexOf(".ltb"));
									String bookPath = AppConfig.getResourceFilePath("book", bookFileName + "_" + json.getString("id") + "/" + bookFileName + ".ltb"); 
									// Each new chapter is parsed from its string form and appended
									// after the existing content entries, keeping the server's
									// order.
									for(int i=0; i<length; i++){
										jsonContent.put(new JSONObject(jsonChapter.getString(i)));
									}
									objBook.put("content", jsonContent);
									JsonCache.saveJson(bookPath, objBook);
								}
								continue;
							} else {
								Log.v("wowReader.MovableBookShelvesActivity", file.getName()
										+ " have not updated");
								continue;
							}

						} else {
							continue;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			return 0;
		}

		public void startChecking(List files) {
			this.files = files;
			execute(new Integer[]{Integer.valueOf(0)});
		}
	}

	private boolean isLandscape() {
		return landscape;
	}

	/**
	 * Removes files directly inside the folder whose extension is apk; subfolders are not
	 * searched, and a failed delete is ignored.
	 */
	final void deleteApkFiles(String mRootPath) {
		File rootFile = new File(mRootPath + "");
		if(rootFile.exists()) {
			File[] files = rootFile.listFiles();
			if(files != null) {
				for(int i = 0; i < files.length; i++) {
					File f = files[i];
					if(isApkFile(f.getPath())) {
						f.delete();
					}
				}
			}
		}
	}

	/**
	 * Compares the text after the last dot without regard to case, so "Book.APK" matches. A name
	 * with no dot is compared whole, because lastIndexOf gives -1 and the start becomes 0.
	 */
	private boolean isApkFile(String filename) {
		int dot = filename.lastIndexOf(".") + 1;
		String ext = filename.substring(dot, filename.length());
		return ext.toLowerCase().equals("apk");
	}

	/**
	 * Runs CacheCleaner on a background thread; the Integer parameter is ignored.
	 */
	public class CacheCleanTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return cleanCache((Integer[]) params);
		}

		protected Integer cleanCache(Integer... params) {
			CacheCleaner.getInstance().start();
			return 0;
		}
	}

	private void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	/**
	 * Closes any earlier storage dialog before inflating a new one, then fills the radio group
	 * from storageList. dismissable sets whether back can cancel it: true from the storage button,
	 * false from handleStorageState status 2.
	 */
	private void showStorageSelectionDialog(boolean dismissable) {

		Log.v(TAG, "showDefaultStorageSelectionDlg");
		RadioGroup group = null;

		if (storageDialog != null) {
			try {
				storageDialog.dismiss();
			} catch (Exception e) {
			}
		}

		LayoutInflater factory = LayoutInflater.from(this);
		final View selectStorageView = factory.inflate(
				R.layout.storage_sel, null);

		group = (RadioGroup) selectStorageView
				.findViewById(R.id.rg_storage);


		if (group != null) {
			populateStorageRadios(group);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.msg_title_info).setView(
						selectStorageView).setCancelable(dismissable).setPositiveButton(
						R.string.btn_ok, new StorageSelectListener(this, group));
		storageDialog = builder.show();

	}

	/**
	 * Works only in edit mode and while syncing is true; forceUpdate is passed on to the update
	 * thread.
	 */
	private void startUpdateAll(boolean forceUpdate) {

		if (isEditMode() && syncing) {
			syncing = false;
			new BookShelfUpdateThread(this, forceUpdate).start();
		}
	}

	/**
	 * Copies the book list when it is built, so later changes to the shelf's list do not change
	 * what this confirmation acts on.
	 */
	class DeleteConfirmListener implements
			DialogInterface.OnClickListener {
		final LinkedList pendingBooks = new LinkedList();
		final MovableBookShelvesActivity owner = MovableBookShelvesActivity.this;

		DeleteConfirmListener(LinkedList books) {
			pendingBooks.addAll(books);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The progress dialog is kept in deleteProgress so it can be closed later; the
			// listener passes itself to SelectedBooksTask.
			deleteProgress = new ProgressDialog(mContext);
			deleteProgress.setMessage(getString(R.string.msg_delete_book_in_progress));
			deleteProgress.show();
			new SelectedBooksTask(this).start();
		}
	}

	/**
	 * Adds one radio button per storageList entry, in the same order. A type 0 device named n is
	 * labelled "SD" + prefix + n + ":) ". The first button is checked unless it is the active
	 * device, and the active device's button is checked when reached, so the active device wins
	 * when it is present and the first device is checked otherwise.
	 */
	private void populateStorageRadios(RadioGroup group) {

		String activePath = storageManager.getStoragePath();
		String prefix = mContext.getResources().getString(R.string.storage_label);
		ExtStorageInfo storageInfo = null;
		String displayName = null;

		for (int i = 0; i < storageList.size(); i++) {
			storageInfo = (ExtStorageInfo) storageList.get(i);
			displayName = "";
			// type 0: SD card, type 1: USB disk
			if (storageInfo.type == 0) {
				displayName = "SD";
			} else if (1 == storageInfo.type) {
				displayName = "USB";
			}
			
			displayName += prefix + storageInfo.name + ":) ";
			String dev = storageInfo.path;

			RadioButton rbButton = new RadioButton(MovableBookShelvesActivity.this);
			// The button is added to the group before group.check, because RadioGroup gives a
			// child its id when it is added and check needs that id.
			group.addView(rbButton);

			if (i == 0 && !dev.equals(activePath)) {
				group.check(rbButton.getId());
			}

			if (dev.equals(activePath)) {
				displayName += mContext.getResources().getString(R.string.active_storage);
				Log.v(TAG, "check it[" + i + "]" + "id[" + rbButton.getId() + "]");
				group.check(rbButton.getId());
			}

			rbButton.setText(displayName);

		}
		Log.v(TAG, "check id[" + group.getCheckedRadioButtonId() + "]");

	}

	/**
	 * Maps the checked radio index to its storageList entry. Returns null when the list is empty
	 * or the index is past its end.
	 */
	String getSelectedStoragePath(RadioGroup group) {
		int selected =
		       getCheckedStorageIndex(group);
		String path = null;

		if (storageList != null && storageList.size() != 0) {
			if (selected <= storageList.size() - 1) {
				path =
					((ExtStorageInfo) storageList
							.get(selected)).path;
			}
		}
		return path;

	}

	/**
	 * Counts the selected books. With none selected it shows a toast; otherwise it asks for
	 * confirmation with the count. The whole list goes to DeleteConfirmListener, and the No button
	 * only closes the dialog.
	 */
	private void confirmDeleteBooks(LinkedList books) {

		Iterator it = books.iterator();

		int selectedCount = 0;
		while (it.hasNext()) {
			org.geometerplus.library.Book book = (org.geometerplus.library.Book) it.next();
			if (book.isSelected()) {
				selectedCount += 1;
			}
		}
		if (selectedCount == 0) {
			showToast(R.string.msg_please_select_book);
		} else {
			String message = getString(R.string.msg_delete_book_confirm, selectedCount);
			final org.geometerplus.zlibrary.core.resources.TextResource resource = org.geometerplus.zlibrary.core.resources.TextResource.getResource("dialog");
			final org.geometerplus.zlibrary.core.resources.TextResource buttonResource = resource.getChild("button");
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext)
			.setTitle(R.string.msg_title_info).setMessage(
					message);
			alertDialog.setIcon(0);
			alertDialog.setPositiveButton(buttonResource.getChild("yes").getValue(),
					new DeleteConfirmListener(books));

			alertDialog.setNegativeButton(buttonResource.getChild("no").getValue(), null);

			alertDialog.create().show();
		}


	}

	/**
	 * Works only in edit mode. View mode 0 takes the adapter's books and mode 1 takes
	 * shelfView.getBookList(); other modes do nothing.
	 */
	private void deleteSelectedBooks() {

		if (isEditMode()) {
			com.solvefen.ActivityStats.onEvent(mContext, "WR_book_delete", "FROM_BOOKSHELF");
			switch (shelfView.getViewMode()) {
			case 0:
				confirmDeleteBooks(shelfView.getBookAdapter().getBooks());
				break;
			case 1:
				confirmDeleteBooks(shelfView.getBookList());
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Returns the position of the checked button among the group's children, or 0 when the group
	 * is null or no child matches.
	 */
	private int getCheckedStorageIndex(RadioGroup group) {

		int count = 0;
		if (group != null) {
			View child = null;
			RadioButton btn = null;

			for (int i = 0; i < group.getChildCount(); i++) {
				child = group.getChildAt(i);
				btn = (RadioButton) child;
				if (btn.getId() == group.getCheckedRadioButtonId()) {
					return i;
				}
			}
		}

		return count;
	}

	/**
	 * Rebuilds storageList and names the device in a toast only when exactly one device is listed;
	 * with any other count it only writes a log line.
	 */
	private void showStorageChangedToast(Context context) {

		refreshStorageList();
		ExtStorageInfo storageInfo = null;
		if (storageList.size() == 1) {
			storageInfo = (ExtStorageInfo) storageList.get(0);
			if (storageInfo != null) {
				String message = getString(
						R.string.change_default_storage_info,
						(storageInfo.type == 0 ? "SD"
								: 1 == storageInfo.type ? "USB"
										: "")
								+ context.getResources().getString(
										R.string.storage_label)
								+ storageInfo.name + ":) ");

				Toast toast = Toast.makeText(MovableBookShelvesActivity.this, "",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.setText(message);
				toast.setDuration(0);
				toast.show();

			}

		} else {
			Log.v(TAG, "there is more than 1 storage dev!");
		}

	}

	/**
	 * Single-card devices listen for the platform mount and eject actions, multi-card devices for
	 * the extended ones from StorageUtils.
	 */
	private void initMediaFilter() {

		if (!storageManager.isMultiCards()) {
			mediaFilter = new IntentFilter(
					Intent.ACTION_MEDIA_MOUNTED);
			mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		} else {
			mediaFilter = new IntentFilter(
					StorageUtils.ACTION_MEDIA_EXT_MOUNTED);
			mediaFilter.addAction(StorageUtils.ACTION_MEDIA_EXT_EJECT);
		}

		// Media broadcasts carry a file: data URI, and an IntentFilter without a data scheme
		// matches only intents that have no data, so the receiver would get nothing without this
		// line.
		mediaFilter.addDataScheme("file");
	}

	/**
	 * On multi-card devices the colon-separated volume list is split into names; "a:b" gives two
	 * entries. Each name is resolved to a path, a state and a type ("udisk" gives 1, anything else
	 * 0), is marked primary when its path equals the bind path, and is kept only when its state is
	 * "mounted". Any exception clears the list, so partial results are never left behind.
	 */
	private void refreshStorageList() {
		// search storage dev
		synchronized (storageList) {
			storageList.clear();
			if (storageManager.isMultiCards()) {
				String[] devs = StorageUtils.getVolumeList().split(":");
				ExtStorageInfo storageInfo = null;
				try {
					for (int i = 0; i < devs.length; i++) {
						storageInfo = new ExtStorageInfo();
						storageInfo.name = devs[i];
						storageInfo.path = StorageUtils.getPathOf(devs[i]);

						storageInfo.label = StorageUtils.getStateOf(devs[i]);
						if ("udisk".equalsIgnoreCase(StorageUtils.getTypeOf(devs[i]))) {
							storageInfo.type = 1;
						} else {
							storageInfo.type = 0;
						}

						Log.v(TAG, "dev[" + i + "]" + "name["
								+ storageInfo.name + "]path["
								+ storageInfo.path + "]" + "state["
								+ storageInfo.label + "]");

						String bindPath = StorageUtils.getBindPath();
						if (storageInfo.path.equalsIgnoreCase(bindPath)) {
							storageInfo.primary = 1;
						} else {
							storageInfo.primary = 0;
						}

						if ("mounted".equalsIgnoreCase(storageInfo.label)) {
							storageList.add(storageInfo);
						}

					}
				} catch (Exception e) {
					Log.e(TAG, "Exception happens:" + e);
					storageList.clear();
				}
			} else {
				// A single-card device gets at most one entry, for the sdcard path, and none when
				// the status is 4.
				Log.v(TAG, "setupExternalStorageInfo: single cards!");
				// status 4: no storage device
				if (storageManager.getStorageDevStatus() != 4) {
					ExtStorageInfo storageInfo = new ExtStorageInfo();
					storageInfo.name = "C";
					storageInfo.path = org.geometerplus.app.AppPaths.getSdcardPath();
					storageInfo.label = "mounted";
					storageInfo.type = 0;
					storageList.add(storageInfo);
				}
			}

		}

	}

	private void handleStorageState() {

		refreshStorageList();

		switch (storageManager.getStorageDevStatus()) {
		// Status 0: before init a scan runs; after init the refresh dialog and the mounted message
		// are sent only when storage was not already checked, so a repeated event does not reload
		// again.
		case 0:
			Log.v(TAG, "valid,hide storage dialog if ...");

			mHandler.sendEmptyMessage(MSG_HIDE_DEV_LIST_DIALOG);
			if (!initDone) {
				scanStorageAsync(false);
			} else {
				if (!storageChecked) {
					showDialog(DIALOG_REFRESH_ALL_BOOKS_KEY);
					mHandler.sendEmptyMessage(MSG_SDCARD_IS_MOUNTED);
					if (this.storageManager.isMultiCards()) {
						showStorageChangedToast(mContext);
					}
				}
			}

			storageChecked = true;
			syncActiveStorage();

			break;
		// Status 1 creates the book directory first. After init it always refreshes, without the
		// storageChecked test used for status 0.
		case 1:
			Log.v(TAG, "valid,init book directory");
			storageManager.initBookDirectory();
			storageChecked = true;
			mHandler.sendEmptyMessage(MSG_HIDE_DEV_LIST_DIALOG);
			if (!initDone) {
				scanStorageAsync(false);
			} else {
				showDialog(DIALOG_REFRESH_ALL_BOOKS_KEY);
				mHandler.sendEmptyMessage(MSG_SDCARD_IS_MOUNTED);
			}

			syncActiveStorage();
			break;
		// Status 2 shows a selection dialog that cannot be cancelled, and posts no init or refresh
		// message here.
		case 2:
			Log.v(TAG, "show storage dialog!!!!!!!");
			storageChecked = true;
			showStorageSelectionDialog(false);
			break;
		// Status 3 selects the only device without asking. Before init the scan is dismissable;
		// after init the shelf reloads and a toast names the device.
		case 3:
			Log.v(TAG, "change storage silently");
			storageManager.selectSingleDevice();
			storageChecked = true;
			mHandler.sendEmptyMessage(MSG_HIDE_DEV_LIST_DIALOG);
			if (!initDone) {
				scanStorageAsync(true);
			} else {
				showDialog(DIALOG_REFRESH_ALL_BOOKS_KEY);
				mHandler.sendEmptyMessage(MSG_SDCARD_IS_MOUNTED);
				showStorageChangedToast(mContext);
			}
			syncActiveStorage();
			break;
		// Status 4 posts the removed message only when storage had been checked, then clears
		// storageChecked so the next mount counts as new.
		case 4:
			Log.v(TAG, "there is no storage dev");
			showToast(R.string.msg_no_sd);
			mHandler.sendEmptyMessage(MSG_HIDE_DEV_LIST_DIALOG);
			if (!initDone) {
				scanStorageAsync(false);
			} else {
				if (storageChecked) {
					showDialog(DIALOG_REFRESH_ALL_BOOKS_KEY);
					mHandler.sendEmptyMessage(MSG_SDCARD_IS_REMOVED);
				}
			}
			storageChecked = false;
			syncActiveStorage();
			break;
		// Any other status only starts a scan, and only before init.
		default:
			
			if (!initDone) {
				scanStorageAsync(true);
			}
			Log.v(TAG, "unknow dev status");
			break;
		}

	}

	/**
	 * Closes any pending no-storage dialog first, so it does not stay on screen above the new
	 * state.
	 */
	final void recheckStorage() {
		if (pendingDialog != null) {
			pendingDialog.dismiss();
			pendingDialog = null;
		}
		handleStorageState();

	}

	/**
	 * Finishes the reader's activity and the Library's current activity, and clears that
	 * reference, before finishing the shelf, so quitting closes the whole stack.
	 */
	final void doBackPressed() {

		if (org.geometerplus.zlibrary.ui.android.app.AndroidLibrary.getInstance() != null) {
			((org.geometerplus.zlibrary.ui.android.app.AndroidLibrary) org.geometerplus.zlibrary.ui.android.app.AndroidLibrary.getInstance()).finish();
		}
		
		if(org.geometerplus.library.Library.getInstance().getCurrentActivity() != null) {
			org.geometerplus.library.Library.getInstance().getCurrentActivity().finish();
			org.geometerplus.library.Library.getInstance().setCurrentActivity(null);
		}
		super.onBackPressed();
		
		MovableBookShelvesActivity.this.finish();
	}

	/**
	 * Landscape means width greater than height, so a square display counts as portrait.
	 */
	private void updateOrientation() {
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE))
		.getDefaultDisplay();
		landscape = display.getHeight() < display.getWidth();

	}

	/**
	 * Rebuilds the Library's books and then posts MSG_INIT_ALL_BOOKS_UI, in that order, so the UI
	 * redraws from fresh data. Events arriving while paused are dropped.
	 */
	@Override
	public void onBookUpdated(){
		super.onBookUpdated();
		if(!resumed){
			Log.v(TAG, "Ignore onBookUpdated events!");
			return;
		}
		
		org.geometerplus.library.Library.getInstance().updateBooks(true);
		
		mHandler.sendEmptyMessage(MSG_INIT_ALL_BOOKS_UI);
		
		Log.v(TAG, "onBookUpdated!");
	}

	/**
	 * Divides by 1024 at most twice with integer division, truncating before formatting. 5,767,168
	 * gives 5632, then 5, then 5.0; 1536 gives 1.0. The result carries no unit. US symbols keep
	 * "." as the separator, so Float.parseFloat works in locales that write commas.
	 */
	final float toDisplaySize(long size) {
		DecimalFormat format = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));

		if (size >= 1024) {
			size = size / 1024;

			if (size >= 1024) {
				size = size / 1024;
			}

		}
		String string = format.format((float) size);
		float result = Float.parseFloat(string);
		return result;
	}

	/**
	 * Consumes only menu-key presses, toggling the popup; every other key returns false. It is
	 * passed to BookShelfTabMenu.create.
	 */
	private class MenuKeyListener implements View.OnKeyListener {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean result = false;
			if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MENU) {
				result = true;
				toggleMenuPopup();
			}

			return result;
		}
	}

	/**
	 * Shows the popup at the bottom, raised 48 dp, and keeps popupShowing in step with it.
	 */
	void toggleMenuPopup() {
		if (menuPopup != null) {
			if (menuPopup.isShowing()) {
				menuPopup.dismiss();
				popupShowing = false;
			} else {
				menuPopup.showAtLocation(menuPopup.getContentView(), Gravity.BOTTOM, 0, DensityHelper.getInstance().dpToPx(48));
				popupShowing = true;
			}
		}

	}

	final void scanStorageAsync(boolean dismissable) {
		new StorageScanThread(this, dismissable).start();
	}

	public static boolean isAnimationPending() {
		return animationPending;
	}

	/**
	 * Steps must run in this order. The view comes after updateOrientation, and findViewById calls
	 * come after setContentView. Open mode 4 arms the open animation, then the mode is reset to 0
	 * so a later creation does not reuse it. initMediaFilter needs the storageManager set up in
	 * onCreate.
	 */
	private void initLayout() {
		((org.geometerplus.zlibrary.ui.android.task.ActivityRunner) org.geometerplus.zlibrary.core.task.TaskRunner.getInstance()).setActivity(this);
		updateOrientation();
		setContentView(createShelfView());
		getWindow().setBackgroundDrawable(null);
		
		shelvesFrame = (BookShelvesFrame) findViewById(R.id.shelves_frame);
		if (org.geometerplus.library.Library.getInstance().getOpenMode() == 4) {
			Log.v(TAG, "animation true");
			MovableBookShelvesActivity.setAnimationPending(true);
		} else {
			Log.v(TAG, "animation false");
			MovableBookShelvesActivity.setAnimationPending(false);
		}
		org.geometerplus.library.Library.getInstance().setOpenMode(0);
		findNaviViews();
		searchPanel = (BookShelfSearchView) findViewById(R.id.bookshelf_search_panel);
		searchPanel.setActivity(this);
		
		editMenu = (GridMenuView)findViewById(R.id.book_online_edit_menu);
		editMenuExit= AnimationUtils.loadAnimation(this, R.anim.editmenu_exit);
		editMenuEnter= AnimationUtils.loadAnimation(this, R.anim.editmenu_enter);
		
		// Positions here match EditMenuItemClickListener: 0 and 1 call startUpdateAll with true
		// and false, 2 deletes, and 3 toggles edit mode. Each item has three drawables.
		editMenuItems[0] = new GridMenuView.GridMenuAdapter(this, 
        		new String[]{
        		getResources().getString(R.string.select_all),
        		getResources().getString(R.string.unselect_all),
        		getResources().getString(R.string.btn_delete),
        		getResources().getString(R.string.bookshelf_return)
        	},
			new int[][]{
				{
					R.drawable.bookshelf_cancel_all_books_selected,
					R.drawable.bookshelf_cancel_all_books_selected,
					R.drawable.bookshelf_cancel_all_books_selected
				},
				{
					R.drawable.bookshelf_all_books_selected,
					R.drawable.bookshelf_cancel_all_books_selected,
					R.drawable.bookshelf_cancel_all_books_selected
				},
				{
					R.drawable.bookshelf_delbook_btn_normal_bg,
					R.drawable.bookshelf_delbook_btn_focused,
					R.drawable.bookshelf_delbook_btn_focused
				},
				{
					R.drawable.bookshelf_edit_btn_quit_normal_bg,
					R.drawable.bookshelf_edit_btn_quit_focused,
					R.drawable.bookshelf_edit_btn_quit_focused
				}
			}, 13, -1, 1);
		editMenu.setupGrid(this, new EditMenuItemClickListener(), 
				1427256406, 4, 
				R.drawable.bookonline_more_bg,8,12,8,2);
		editMenu.setGridAdapter(editMenuItems[0]);

		editMenuExit.setAnimationListener(new EditMenuExitAnimationListener(this));
		editMenuEnter.setAnimationListener(new EditMenuEnterAnimationListener(this));
		
		// The edit menu starts hidden; the edit tab and item 3 choose the enter or exit animation
		// from its visibility.
		editMenu.setVisibility(View.INVISIBLE);
		menuPopup = BookShelfTabMenu.create(this, new MenuKeyListener());
		initMediaFilter();
	}


	/**
	 * Supplies the shadow, border and arrow drawables by name from ResourceManager.
	 */
	class ActionPopup extends ActionSheetPopup {

		public ActionPopup(Context mContext, View contentView) {
			super(mContext, contentView);
		}

		@Override
		protected Drawable createDropShadow() {
			return ResourceManager.getDrawable("as_drop_shadow");
		}

		@Override
		protected Drawable createContentBorder() {
			return ResourceManager.getDrawable("top_tool_font_bg");
		}

		@Override
		protected Drawable createArrowUp() {
			return ResourceManager.getDrawable("as_arrow_up");
		}

	}

	private void findNaviViews() {
		naviBar = (LinearLayout) findViewById(R.id.shelf_navibar);
		onlineTab = (TextView) findViewById(R.id.shelf_online);
		openTab = (TextView) findViewById(R.id.shelf_open);
		editTab = (TextView) findViewById(R.id.shelf_edit);
		moreTab = (TextView) findViewById(R.id.shelf_more);
		shelfSwitch = (ImageView) findViewById(R.id.bookshelf_switch);
		
		// On single-card devices the storage button is hidden when it exists.
		if (!storageManager.isMultiCards() && storageButton != null) {
			storageButton.setVisibility(View.GONE);
		} 
		
	}

	/**
	 * Status 4 shows a no-storage dialog kept in pendingDialog, so recheckStorage or
	 * showStorageDialog can close it. Status 1 creates the book directory. Other statuses are left
	 * for the later checks.
	 */
	private void checkStorageOnCreate() {
		int status = storageManager.getStorageDevStatus();
		if (status == 4) {
			pendingDialog = new AlertDialog.Builder(mContext).setTitle(
					R.string.msg_title_info).setMessage(R.string.msg_no_sd)
					.setPositiveButton(R.string.btn_ok,
							new MovableShelvesNoOpListener(this)).show();
			storageChecked = false;
		} else if (status == 1) {
			storageManager.initBookDirectory();
		}
		
	}

	private boolean hasStorage() {
		return storageManager.getStorageDevStatus() != 4;
	}

	/**
	 * Creates the shelf view once and reuses it if the layout is built again.
	 */
	private MovableBookShelfView createShelfView() {
		if(shelfView == null) {
			shelfView = new MovableBookShelfView(this);
			shelfView.setActivity(MovableBookShelvesActivity.this);
		}
		return shelfView;
	}

	/**
	 * Posts MSG_BOOK_FILE_INIT_DB_DONE with arg1 0 for status 0 and arg1 1 for status 3 and every
	 * status that reaches default, such as 4. Status 2 shows the dialog instead and posts nothing.
	 */
	final void checkStorageState() {

		refreshStorageList();
		switch (storageManager.getStorageDevStatus()) {
		case 0:
			Log.v(TAG, "current using valid storage");
			storageChecked = true;
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_BOOK_FILE_INIT_DB_DONE;
			msg.arg1 = 0;
			mHandler.sendMessage(msg);
			break;
		case 2:
			Log.v(TAG, "need show storage dialog");
			storageChecked = true;
			showStorageDialog();
			break;
		case 3:
			Log.v(TAG, "change storage silently");
			storageManager.selectSingleDevice();
			storageChecked = true;
			msg = mHandler.obtainMessage();
			msg.what = MSG_BOOK_FILE_INIT_DB_DONE;
			msg.arg1 = 1;
			mHandler.sendMessage(msg);				
			break;
		default:
			msg = mHandler.obtainMessage()	;
			msg.what = MSG_BOOK_FILE_INIT_DB_DONE;
			msg.arg1 = 1;
			mHandler.sendMessage(msg);
			break;
		}

	}

	/**
	 * Like showStorageSelectionDialog, but it also closes pendingDialog, can never be cancelled,
	 * and confirms through StorageDialogConfirmListener.
	 */
	private void showStorageDialog() {

		
		if (pendingDialog != null) {
			try {
				pendingDialog.dismiss();
				pendingDialog = null;
			} catch (Exception e) {}
		}

		if (storageDialog != null) {
			try {
				storageDialog.dismiss();
			} catch (Exception e) {
			}
		}

		LayoutInflater factory = LayoutInflater.from(this);
		final View selectStorageView = factory.inflate(
				R.layout.storage_sel, null);

		RadioGroup group = null;
		group = (RadioGroup) selectStorageView
				.findViewById(R.id.rg_storage);

		
		
		if (group != null) {
			populateStorageRadios(group);

		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(
				R.string.msg_title_info).setView(selectStorageView)
				.setCancelable(false).setPositiveButton(R.string.btn_ok,
						new StorageDialogConfirmListener(this, group));

		storageDialog = builder.show();

	}

	/**
	 * Tab listeners are attached only here, so taps before init do nothing.
	 */
	final void finishInit() {
		onlineTab.setOnClickListener(this);
		openTab.setOnClickListener(this);
		editTab.setOnClickListener(this);
		moreTab.setOnClickListener(this);
		shelfSwitch.setOnClickListener(this);
		initDone = true;
		// dismissDialog throws when the dialog with that id was never shown, so the try lets this
		// run on either path.
		try {
			dismissDialog(DIALOG_REFRESH_ALL_BOOKS_KEY);
			removeDialog(DIALOG_REFRESH_ALL_BOOKS_KEY);
			
		} catch (Exception e) {

		}
		syncActiveStorage();
		// Clears the directory filter before refreshing, so the whole shelf is shown.
		org.geometerplus.library.Library.getInstance().setBookDir(null);
		shelfView.refreshTableView();
		shelfView.notifyDataSetChanged();
		Intent intent = new Intent();
		intent.setClass(MovableBookShelvesActivity.this, BookService.class);
		// Binds through the application context; onDestroy unbinds through the same context, and
		// the two must match.
		getApplicationContext().bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Looks through storageList for the entry whose path equals the active storage path.
	 */
	final void syncActiveStorage() {
		String activePath = storageManager.getStoragePath();

		//Check the active storage is available.
		if (storageList.size() != 0) {
			int i = 0;
			for(i = 0; i < storageList.size(); i++) {
				ExtStorageInfo storageInfo = (ExtStorageInfo) storageList.get(i);
				String dev = storageInfo.path;
				if(dev.equals(activePath)) {
					break;
				}
			}

		}
	}

	/**
	 * Inserts the book only when the path names an existing regular file, so directories and
	 * vanished paths are skipped.
	 */
	@Override
	public void onBookUpdating(String path) {
		super.onBookUpdating(path);

		Log.v(TAG, "onBookUpdating![" + path + "]");
		
		File file = new File(path);
		if(file != null) {
			if(!file.exists()) {
				return;
			}
			
			if(!file.isFile()) {
				return;
			}
		}
		
		org.geometerplus.library.Library.getInstance().insertOneBook(path, false);
	}

	/**
	 * A reload is needed when isNeedsRebuild() is set, when no list has been loaded, when the adapter count
	 * differs from the list size, or when a book's file is an org.geometerplus.zlibrary.core.filesystem.DiskFile that
	 * no longer exists.
	 */
	public boolean needsReload() {
		
		
		if(org.geometerplus.library.Library.getInstance().isNeedsRebuild())
			return true;
		
		if (bookList == null) {
			return true;
		} else {
			
			final int allBookCount = shelfView.getBookAdapter().getCount();
			
			Log.v(TAG, "allBookCount[" + allBookCount + "]size[" + bookList.size() + "]");
			if(allBookCount != bookList.size()) {
				return true;
			} else {
				// Returns at the first disk-backed book whose file is gone, so n books cost at
				// most n exists() checks.
				Iterator it = bookList.iterator();
			while (it.hasNext()) {
				org.geometerplus.library.Book book = (org.geometerplus.library.Book) it.next();
				if (book != null && book.file != null
						&& book.file instanceof org.geometerplus.zlibrary.core.filesystem.DiskFile
						&& !book.file.exists()) {
					return true;
				}
			}
			return false;
			}
		}
	}

	/**
	 * Returns false for a null list, so "not loaded yet" is not reported as empty.
	 */
	public boolean isBookListEmpty() {
		boolean result = false;
		if (bookList != null) {
			result = bookList.size() == 0;
		}
		return result;
	}

	/**
	 * A non-zero state moves the shortcut index to its first entry. Leaving edit mode and back
	 * navigation pass 0; closing the search passes -1.
	 */
	public void refreshBookShelf(String path, int state) {
		if (state != 0) {
			if (shortcutSearchView != null) {
				shortcutSearchView.setFocusIndex(0);
			}
			
		}
		
		
		final Message msg = Message.obtain();
		// Drops any refresh still queued, so only the latest path is handled.
		mHandler.removeMessages(MSG_REFRESH_BOOK_SHELF);
		msg.what = MSG_REFRESH_BOOK_SHELF;
		
		msg.obj = path;
		msg.arg1 = state;
		Log.v(TAG, "obj[" + (String)msg.obj + "]");
		
		// The Library's book directory is set before the message is posted, so the refresh reads
		// the new filter.
		org.geometerplus.library.Library.getInstance().setBookDir((String) msg.obj);
		mHandler.sendMessage(msg);
	}

	protected Context getContext() {
		return this;
	}
	
	/**
	 * Does the same toggle as toggleMenuPopup, for the More view's click.
	 */
	public void onMoreClick(View v) {
		if (menuPopup != null) {
			if (menuPopup.isShowing()) {
				menuPopup.dismiss();
				popupShowing = false;
			} else {
				menuPopup.showAtLocation(menuPopup.getContentView(), Gravity.BOTTOM, 0, DensityHelper.getInstance().dpToPx(48));
				popupShowing = true;
			}
		}
	}

	/**
	 * Shows the refresh dialog before starting RefreshAllThread; does nothing while shelfView is
	 * null.
	 */
	public void startRefreshAll() {
		if (shelfView != null) {
			showDialog(DIALOG_REFRESH_ALL_BOOKS_KEY);
			new RefreshAllThread(this).start();
		}

	}

	public boolean isAnimating() {
		return animating;
	}

	public BookShelvesFrame getShelvesFrame() {
		return shelvesFrame;
	}

	public Handler getHandler() {
		return mHandler;
	}
		
	/**
	 * Cleans at once when no time is stored. Otherwise it cleans only after 86,400,000 ms (24
	 * hours): 24 hours after the last clean it runs, one minute earlier it skips. The time is
	 * written before the task starts.
	 */
	public void cleanCacheIfDue() {
		SharedPreferences preferences = getSharedPreferences(
				PREFERENCE_FILE, Context.MODE_PRIVATE);
		long lastTime = preferences.getLong("cache_clean_time", 0);
		long now = System.currentTimeMillis();
		if (lastTime == 0) {
			preferences.edit().putLong("cache_clean_time", now).commit();
			new CacheCleanTask().execute(new Integer[]{Integer.valueOf(0)});
		} else {
			// clean at most once a day
			if (now - lastTime >= 86400000L) {
				preferences.edit().putLong("cache_clean_time", now)
						.commit();
				new CacheCleanTask().execute(new Integer[]{Integer.valueOf(0)});
			}
		}
	}
	
	/**
	 * Turns off the animation so the popup closes at once; exceptions from an already-gone window
	 * are ignored.
	 */
	public void dismissActionPopup() {
		if (this.popupMenu != null) {
			try {
				this.popupMenu.setAnimationEnabled(false);
				this.popupMenu.dismiss();
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Request code 100.
	 */
	public void openSettings() {
		startActivityForResult(new Intent(mContext, SettingActivity.class),	
				100);	
	}

	/**
	 * Needs a connected network and a bound bookService, which finishInit binds. checkingUpdate is
	 * set before the call so the result can be matched to it.
	 */
	public void checkUpdate() {

		if (isNetworkAvailable()) {
			com.solvefen.ActivityStats.onEvent(this,"WR_check_update");
			showToast(R.string.update_check_new_version);
			checkingUpdate = true;
			bookService.checkForUpdate(this);
		} else {
			showToast(R.string.update_no_nw_msg);
		}
	}

	public void openAbout() {
		startActivity(new Intent(mContext, AboutActivity.class));
	}

	public void openHelp() {
		startActivity(new Intent(mContext, HelpActivity.class));
	}

	public void openFeedback() {
		startActivity(new Intent(mContext, UserFeedbackActivity.class));
		
	}

	public void showQuitDialog() {
		showDialog(DIALOG_IF_QUIT_KEY);
	}

	public boolean isEditMode() {
		return editMode;
	}

	/**
	 * Multiplies as long, because the byte count can pass the int range: 4096-byte blocks times
	 * 1,000,000 is 4,096,000,000.
	 */
	final long getInternalAvailableBytes() {
		File file = Environment.getDataDirectory();
		StatFs statFs = new StatFs(file.getPath());
		long blockSize = statFs.getBlockSize();
		long freeBlocks = statFs.getAvailableBlocks();
		long availableBytes = (freeBlocks * blockSize);
		return availableBytes;
	}

	private boolean isExternalMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Returns 0 when external storage is not mounted.
	 */
	final long getExternalAvailableBytes() {
		long availableBytes = 0;
		if (isExternalMounted()) {
			File file = Environment.getExternalStorageDirectory();
			StatFs statFs = new StatFs(file.getPath());
			long blockSize = statFs.getBlockSize();
			long freeBlocks = statFs.getAvailableBlocks();
			availableBytes = (freeBlocks * blockSize);
		}
		return availableBytes;
	}

	final void checkSerialIfDue() {
		
		preferences = getSharedPreferences(
				PREFERENCE_FILE, Context.MODE_PRIVATE);
		// When isCheckUpdatesNow() is true, the check runs at once and the twelve-hour wait is skipped. setCheckUpdatesNow(false)
		// is called and the timestamp is reset.
		if(!org.geometerplus.library.Library.getInstance().isCheckUpdatesNow()) {
			
			// Twelve hours is 43,200,000 ms. On first use the time is stored before the check
			// starts; on a due check it is stored after the check starts.
			long lastTime = preferences.getLong("serial_check_time",	0);
			long now = System.currentTimeMillis();
			if (lastTime == 0) {
				preferences.edit().putLong("serial_check_time", now)
						.commit();
				new BookUpdateChecker().startChecking(storageManager
						.listBookFiles());
			} else {
				// check at most every twelve hours
				if (now - lastTime >= 43200000L) {
					new BookUpdateChecker().startChecking(storageManager
							.listBookFiles());
					preferences.edit().putLong("serial_check_time",
							now).commit();
				}

			}
		} else {
			new BookUpdateChecker().startChecking(storageManager
					.listBookFiles());
			org.geometerplus.library.Library.getInstance().setCheckUpdatesNow(false);
			preferences.edit().putLong("serial_check_time",
					System.currentTimeMillis()).commit();
		}
		
	}

	/**
	 * Item 3 toggles edit mode. With status 4, entering is refused with the no-storage dialog.
	 * Leaving clears the selection in both the adapter's books and the list view's books, and an
	 * open shortcut search is closed and the shelf refreshed with state 0.
	 */
	class EditMenuItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			if(position == 0) {
				startUpdateAll(true);
			} else if(position == 1) {
				startUpdateAll(false);
			} else if(position == 2) {
				deleteSelectedBooks();

			} else if(position == 3) {
				if (editMenu.getVisibility() != View.VISIBLE) {
					editMenu.startAnimation(editMenuEnter);
				} else {
					editMenu.startAnimation(editMenuExit);
					
				}
				if(storageManager.getStorageDevStatus() == 4 && !isEditMode()) {
					showNoSdDialog();
					return;
				}
				setEditMode(!isEditMode());

				Log.v(TAG, "Editing book[" + isEditMode() + "]");
	
				if(shelfView != null) {
					shelfView.setEditMode(isEditMode());
				}
				
				if(shortcutPopup != null && shortcutPopup.isShowing()) {
					toggleShortcutSearch();
					refreshBookShelf(null, 0);
				}
				
				if (!isEditMode()) {
					for (Iterator it = shelfView.getBookAdapter().getBooks()
							.iterator(); it.hasNext();) {
						org.geometerplus.library.Book book = (org.geometerplus.library.Book) it.next();
						book.setSelected(false);
					}

					for (Iterator it = shelfView.getBookList().iterator(); it
							.hasNext();) {
						org.geometerplus.library.Book book = (org.geometerplus.library.Book) it.next();
						book.setSelected(false);
					}
				}
			}
		}
	}

	/**
	 * The exit animation and shelf edit-off run only when the menu is visible. Edit mode is
	 * cleared either way and the adapter's selections are reset.
	 */
	private void dismissEditMode() {
		if (editMenu.getVisibility() == View.VISIBLE) {
			editMenu.startAnimation(editMenuExit);
			if (shelfView != null) {
				shelfView.setEditMode(false);
			}
		}
		setEditMode(false);
		if (!isEditMode()) {
			for (Iterator it = shelfView.getBookAdapter().getBooks()
					.iterator(); it.hasNext();) {
				org.geometerplus.library.Book book = (org.geometerplus.library.Book) it.next();
				book.setSelected(false);
			}
		}
		
	}

	/**
	 * True as soon as any network reports connected; null entries are skipped.
	 */
	public final boolean isNetworkAvailable() {
        ConnectivityManager mConnectivityManager =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] allNetworkInfo = mConnectivityManager.getAllNetworkInfo();
        if (allNetworkInfo != null) {
            for (NetworkInfo netWorkInfo : allNetworkInfo) {
                if (netWorkInfo != null) {
                    if (netWorkInfo.isConnected()) {
                            return true;
                    }
                }
            }
        }
        return false;
    }
	
	
	/**
	 * Runs only while the firstrun flag is still true; onStop clears it. English is the default,
	 * and only language zh with country CN or TW picks a Chinese file, so zh_HK gets en_US. The
	 * asset is copied in 4 KB chunks into the book directory and added to the library.
	 */
	private void copyHelpFile() {
		SharedPreferences preferences = getSharedPreferences(
				PREFERENCE_FILE, Context.MODE_PRIVATE);
		if (preferences.getBoolean(PREFERENCE_FIRST_RUN, true)) {
			String filePath = "data/help/MiniHelp.en_US.epub";
			
			Locale loc = Locale.getDefault(); 
			String country = loc.getLanguage();
			if(country.compareToIgnoreCase("zh") == 0){
				country = loc.getCountry();
				if(country.compareToIgnoreCase("CN") == 0){
					filePath = "data/help/MiniHelp.zh_CN.epub";
				}
				else if(country.compareToIgnoreCase("TW") == 0){
					filePath = "data/help/MiniHelp.zh_TW.epub";
				}
			}
			
			try {
				InputStream is = getAssets().open(filePath);
				String helpFile = storageManager.getBookDirectory()+ "/" + getString(R.string.minihelp_file_name) + ".epub";
				Log.i(TAG, "First time to run "+TAG+". Now try to copy the help file into: "+helpFile);
				FileOutputStream os = new FileOutputStream(helpFile);
				byte[] buffer = new byte[4096];
				int length = 0;
				while ((length = is.read(buffer)) != -1) {
					os.write(buffer, 0, length);
				}
				is.close();
				os.close();
				org.geometerplus.library.Library.getInstance().insertOneBook(helpFile, false);
			} catch (IOException e) {
				Log.e(TAG, "Failed to copy help file.");
				e.printStackTrace();
			}

		}
	}
	
	public void setAnimating(boolean animating){
		this.animating = animating;
	}
	
	/**
	 * update_info is formatted with the version. When forceUpdate is set there is no cancel button
	 * and the dialog cannot be cancelled.
	 */
	public void showUpdateDialog(String comment, String version, boolean hasStorageSpace){
		LayoutInflater factory = LayoutInflater.from(this);
		final View comtView = factory.inflate(R.layout.alert_dialog_check_version, null);
		TextView tv = (TextView) comtView.findViewById(R.id.release_note);
		if(comment != null) {
			tv.setText(comment);
		}
		String strMsg = String.format(getString(R.string.update_info), version);
		AlertDialog.Builder versionBuilder = new AlertDialog.Builder(mContext);
		versionBuilder.setTitle(R.string.update_title_info);
		versionBuilder.setMessage(strMsg);
		versionBuilder.setView(comtView);
		versionBuilder.setPositiveButton(R.string.btn_ok, new StorageCheckClickListener(this, hasStorageSpace));

		if(!this.forceUpdate) {
			versionBuilder.setNegativeButton(R.string.btn_cancel,  new DismissClickListener(this));
			versionBuilder.show().setCancelable(true);
		} else {
			versionBuilder.show().setCancelable(false);
		}
	}
	
	public void setBookList(LinkedList books){
		bookList = books;
	}

	/**
	 * requestWindowFeature must come before setContentView, which initLayout calls. The
	 * "developer" preference, true by default, chooses error reporting or the local CrashHandler.
	 * mContext and storageManager must be set before the storage check and the help copy, which
	 * use them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window wind = getWindow();
		wind.setFormat(PixelFormat.TRANSPARENT);
		SharedPreferences preference = getSharedPreferences("developer", Context.MODE_PRIVATE);  
        boolean isDeveloper = preference.getBoolean("settings_developer_error_report", true);
        Log.v(TAG, "SETTINGS_DEVELOPER_ERROR: "+isDeveloper);
        if(isDeveloper){
            com.solvefen.ActivityStats.onError(this);
        }else{
            org.geometerplus.zlibrary.ui.android.app.CrashHandler crashHandler = new org.geometerplus.zlibrary.ui.android.app.CrashHandler(this);
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mContext = this;
		storageManager = StorageManager.getInstance(mContext, getContentResolver());
		
		checkStorageOnCreate();
		copyHelpFile();
		
		org.geometerplus.library.Library.getInstance().setForceQuit(false);

		cleanCacheIfDue();
		initLayout();
		com.solvefen.ActivityStats.updateOnlineConfig(this);
		com.solvefen.ActivityStats.setChannel(mContext, "");
		com.solvefen.ActivityStats.setReportPolicy(mContext, 4);
	}

	/**
	 * Removes any queued MSG_INIT_ALL_BOOKS so repeated calls produce one reload.
	 */
	final void reloadAllBooks() {
		showDialog(DIALOG_REFRESH_ALL_BOOKS_KEY);
		Message msg = Message.obtain();
		mHandler.removeMessages(MSG_INIT_ALL_BOOKS);
		msg.what = MSG_INIT_ALL_BOOKS;
		
		mHandler.sendMessage(msg);
		syncActiveStorage();
	}
	
	/**
	 * The first call builds and shows the dialog; later calls only move the bar. A cancel button
	 * is added only without forceUpdate, but the cancel listener is set in both cases.
	 */
	public void showUpdateProgress(int progress) {
		if(updateProgress == null) {
			updateProgress = new ProgressDialog(this);
			updateProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			updateProgress.setTitle(R.string.update_title_info);
			updateProgress.setMessage(getString(R.string.update_downloading_new_version));
			updateProgress.setProgress(100);
			updateProgress.setIndeterminate(false);
			if(!forceUpdate) {
				updateProgress.setCancelable(true);
				updateProgress.setButton2(getString(R.string.btn_cancel), new CancelUpdateClickListener(this));
			} else {
				updateProgress.setCancelable(false);
			}
			
			updateProgress.setOnCancelListener(new CancelUpdateListener(this));
			updateProgress.show();
			updateProgress.setProgress(progress);
		} else {
			updateProgress.setProgress(progress);
		}
	}

	/**
	 * Called once per id until removeDialog; the refresh dialog does not dim what is behind it,
	 * and an unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);

		Dialog dialog = null;
		switch (id) {
		case DIALOG_REFRESH_ALL_BOOKS_KEY:
			dialog = new ProgressDialog(this);
			
			((ProgressDialog) dialog).setMessage(getString(R.string.updating_all_books));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(true);
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			break;
		case DIALOG_IF_QUIT_KEY:
			dialog = new AlertDialog.Builder(mContext)
					.setTitle(R.string.msg_title_info)
					.setMessage(R.string.msg_if_quit)
					.setPositiveButton(R.string.btn_ok,
							new QuitConfirmListener(this))
					.setNegativeButton(R.string.btn_cancel,
							new QuitCancelListener(this)).create();
			break;
			
		case DIALOG_APP_VER_CHECK:
			dialog = new AlertDialog.Builder(mContext)
			.setTitle(R.string.update_title_info)
			.setMessage(R.string.update_info)
			.setPositiveButton(R.string.btn_ok, new UpdateConfirmListener(this))
			.setNegativeButton(R.string.btn_cancel, new IgnoreClickListener(this)).create();
			break;
		default:
			break;
		}

		return dialog;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateOrientation();
		if(shelfView != null) {
			shelfView.updateColumns();
		}
		// popupShowing is read before dismissing, then the popup is shown again one second later
		// through MSG_REFRESH_ACTIONSHEET_MENU.
		boolean needPopup = popupShowing;
		dismissActionPopup();
		if(needPopup) {
			mHandler.sendEmptyMessageDelayed(MSG_REFRESH_ACTIONSHEET_MENU, 1000);
		}
		
		configChanged = true;
		if(shelfView != null) {
			shelfView.onConfigurationChanged();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saves the shelf view mode under "shelfmodel" before teardown.
		getSharedPreferences(PREFERENCE_FILE, 0).edit().putInt("shelfmodel", shelfView.getViewMode()).commit();
		resumed = false;
		
		Log.v(TAG, "onDestroy!");

		if (updateProgress != null) {
			updateProgress.dismiss();
			updateProgress = null;
		}
		if(shortcutPopup != null && shortcutPopup.isShowing()) {
			try {
				shortcutPopup.dismiss();
			} catch (Exception e) {
			}
		}

		mediaReceiver = null;
		dismissActionPopup();

		MovableBookShelvesActivity.setAnimationPending(false);
		org.geometerplus.library.Library.getInstance().setOpenMode(0);
		// The callback is removed before unbinding, and the unbind exception is caught so teardown
		// carries on.
		if (bookService != null) {
			bookService.removeCallback(this);

			try {
				getApplicationContext().unbindService(serviceConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
			bookService = null;
			bookServiceBound = false;
			if (updateProgress != null) {
				if (updateProgress.isShowing()) {
					updateProgress.dismiss();
				}
			}

		}
		shelvesFrame.unregisterListener();
		

	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.v(TAG, "onNewIntent!!!!!");
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		com.solvefen.ActivityStats.onPause(this);
		
		resumed = false;

		Log.v(TAG, "onPause!");
		// Pairs with registerReceiver in onResume, which runs before every early return there.
		unregisterReceiver(mediaReceiver);	
		
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Opens the custom popup instead of the platform options menu.
		toggleMenuPopup();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		com.solvefen.ActivityStats.onResume(this);

		resumed = true;
		Log.v(TAG, "onResume!");

		registerReceiver(mediaReceiver, mediaFilter);

		// When isForceQuit() is set, the shelf closes right away and the rest of the resume work is
		// skipped.
		if (org.geometerplus.library.Library.getInstance().isForceQuit()) {
			org.geometerplus.library.Library.getInstance().setForceQuit(false);
			Log.w(TAG, "QUIT!!!");
			
			doBackPressed();
			
			return;
		}
		// Before init, the database setup is delayed 200 ms; after init only the shelf state is
		// checked.
		if (!initDone) {
			mHandler.sendEmptyMessageDelayed(MSG_BOOK_FILE_INIT_DB, 200);
		} else {
			mHandler.sendEmptyMessage(MSG_CHECK_BOOK_SHELF_STATE);
		}
		
		handleResumeAnimation();


	}

	/**
	 * Clears stale stop and open-animation messages. When an open animation is pending it is
	 * consumed here. If the reader's page orientation value and the display shape disagree (0 with
	 * a taller display, 1 with a wider one), the page image cache is resized and its background
	 * redrawn before the frame switches to mode 2.
	 */
	private void handleResumeAnimation() {
		this.animating = false;
		mHandler.removeMessages(MSG_ACTIVITY_STOPPED);
		mHandler.removeMessages(MSG_OPEN_ANIMATION_FINISHED);

		if (shelvesFrame != null) {
			shelvesFrame.onResume();
		}
		
		Log.v(TAG, "willDoAnimation: " + animationPending + ", mInitDone: " + initDone);
		if (animationPending) {
			
			animationPending = false;

			final FBReader fbreader = FBReader.instance;
			if(fbreader != null && fbreader.hasOpenBook()) {
				Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				final int newWidth = display.getWidth();
				final int newHeight = display.getHeight();
				final int orientation = fbreader.getPageOrientation();
				if((orientation == 0 && newWidth < newHeight) || 
			   (orientation == 1 && newWidth > newHeight)) {

					ImageCache.getInstance().setSize(newWidth, newHeight);
					PageBackgroundDrawer.getInstance(this).drawBackground(null);
					if(orientation == 0) {
						Canvas canvas = new Canvas(ImageCache.getInstance().getCanvasBitmap());
						canvas.drawBitmap(ImageCache.getInstance().getBackgroundBitmap(), 0, 0, null);
					}
				}

			}
			shelvesFrame.setMode(2);
			// When books are not loaded, or the current book is not in bookList (index -1), it
			// waits a second through MSG_WAIT_BOOKS_INITIALIZATION; otherwise the close animation
			// starts right away.
			if (!initDone) {
				waitingForBooks = false;
				mHandler.removeMessages(MSG_WAIT_BOOKS_INITIALIZATION);
				mHandler.sendEmptyMessageDelayed(MSG_WAIT_BOOKS_INITIALIZATION,
						1000);
			} else {
				int gridPosition = bookList.indexOf(org.geometerplus.library.Library
						.getInstance().getCurrentBook());
				Log.v(TAG, "onResume:gridPosition: " + gridPosition);
				if (gridPosition == -1) {
					waitingForBooks = false;
					mHandler.removeMessages(MSG_WAIT_BOOKS_INITIALIZATION);
					mHandler.sendEmptyMessageDelayed(
							MSG_WAIT_BOOKS_INITIALIZATION,
							1000);
				} else {
					this.mHandler.removeMessages(MSG_PRE_CLOSE_ANIMATION);
					this.mHandler.sendEmptyMessage(MSG_PRE_CLOSE_ANIMATION);
					
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		Log.v(TAG, "onStart!");
		if (shelfView != null) {
			shelfView.onStart();
		}
	}

	/**
	 * The first-run flag is cleared here, so the help book is copied only until the first stop.
	 * MSG_ACTIVITY_STOPPED fires after 500 ms unless handleResumeAnimation removes it on a quick
	 * resume.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Log.v(TAG, "onStop!");

		SharedPreferences settings = getSharedPreferences(PREFERENCE_FILE, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREFERENCE_FIRST_RUN, false);
		editor.commit();

		mHandler.removeMessages(MSG_ACTIVITY_STOPPED);
		mHandler.sendEmptyMessageDelayed(MSG_ACTIVITY_STOPPED, 500);

	}

	@Override
	public void onBackPressed() {
		// Back order: close any update progress first, then the shortcut search, then edit mode,
		// and ask to quit only when none of these is open (the dialog's OK does doBackPressed).
		if(updateProgress != null) {
			updateProgress.dismiss();
			updateProgress = null;
		}
		if(shortcutPopup != null && shortcutPopup.isShowing() && isEditMode()) {
			toggleShortcutSearch();
			refreshBookShelf(null, 0);
			dismissEditMode();
		} else if(shortcutPopup != null && shortcutPopup.isShowing()) {
			toggleShortcutSearch();
			refreshBookShelf(null, 0);
		} else if (isEditMode()) {
				dismissEditMode();
			} else {
				showQuitDialog();
			}
	}

	/**
	 * The first call builds the popup and shows it at the right, 10 px from the edge, with the
	 * search panel. Later calls alternate: closing hides the keyboard and the panel, clears the
	 * keyword, refreshes with state -1 and clears the index focus; reopening shows both again.
	 */
	public void toggleShortcutSearch() {

		if (shortcutSearchView == null) {
			if (shortcutSearchView == null) {

				LayoutInflater factory = LayoutInflater.from(mContext);
				shortcutView = factory.inflate(R.layout.bookshelf_shortcutview, null);
				shortcutSearchView = (ShortcutSearchView)shortcutView.findViewById(R.id.shortcutsearch_view);
				shortcutSearchView.setActivity(this);
				shortcutSearchView.setIndexListener(shelfView);
				shortcutPopup=new PopupWindow(shortcutView,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				shortcutPopup.showAtLocation(shelfView, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 10, 0);
				searchPanel.setVisibility(View.VISIBLE);

			}
		} else {
			if (shortcutPopup != null && shortcutPopup.isShowing()) {
				shortcutPopup.dismiss();

				if (inputMethodManager == null) {
					inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
				}
				inputMethodManager.hideSoftInputFromWindow(searchPanel.getWindowToken(), 0);
				searchPanel.setVisibility(View.GONE);
				searchPanel.clearKeyword();
				if(shortcutSearchView != null) {
					refreshBookShelf(null, -1);
					shortcutSearchView.clearFocusIndex();

				}
			
			} else if (shortcutPopup != null && !shortcutPopup.isShowing()){
				shortcutPopup.showAtLocation(shelfView, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 10, 0);
				searchPanel.setVisibility(View.VISIBLE);
				if (inputMethodManager == null) {
					inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
				}
			}
		}

	}
	
	/**
	 * Every tap is ignored during an animation. The storage button returns early; the other
	 * branches are tested one after another.
	 */
	@Override
	public void onClick(View v) {
		
		if (animating) {
			return;
		}
		
		if (v == editTab) {
			if (editMenu.getVisibility() != View.VISIBLE) {
				editMenu.startAnimation(editMenuEnter);
			} else {
				editMenu.startAnimation(editMenuExit);
				
			}
			if(storageManager.getStorageDevStatus() == 4 && !isEditMode()) {
				showNoSdDialog();
				return;
			} else {
				setEditMode(!isEditMode());

				Log.v(TAG, "Editing book[" + isEditMode() + "]");
	
				if(shelfView != null) {
					shelfView.setEditMode(isEditMode());
				}
				
				if (!isEditMode()) {
					for (Iterator it = shelfView.getBookAdapter().getBooks()
							.iterator(); it.hasNext();) {
						org.geometerplus.library.Book book = (org.geometerplus.library.Book) it.next();
						book.setSelected(false);
					}

				}
			}
		}
		if(v == onlineTab){
		
    	if(0 == 0) {
    		startActivityIfNeeded(new Intent(mContext, BookOnlineActivity.class), -1);
    	} else {
    		showToast(R.string.wowsearch_unregister_info);
    	}
		}
		if(v == moreTab){
			if (inputMethodManager == null) {
				inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
			}
			Log.d(TAG, "onclick = "+moreTab);
			// The keyboard is hidden first; the menu refresh waits 50 ms when the shortcut popup
			// is open and is posted at once otherwise.
			inputMethodManager.hideSoftInputFromWindow(moreTab.getWindowToken(), 0);
			
			if(shortcutPopup != null && shortcutPopup.isShowing()) {
				
				mHandler.sendEmptyMessageDelayed(MSG_REFRESH_ACTIONSHEET_MENU, 50);
			} else {
				mHandler.sendEmptyMessageDelayed(MSG_REFRESH_ACTIONSHEET_MENU, 0);
			}
		}
		if (v == storageButton) {
			onStorageButtonClick();
			return;
		}

		if (v == openTab) {
			Log.v(TAG, "processOpenBtn");
			openBookOpen();
		}
		if (v == deleteButton) {
			deleteSelectedBooks();
		}
		if (v == updateButton) {
			startUpdateAll(true);
		}
		if (v == syncAllButton) {
			startUpdateAll(false);
		}
		
       if (v==shelfSwitch) {
    	    shelfView.toggleViewMode();
      }
	}

	/**
	 * Refuses to open the book chooser when there is no storage device.
	 */
	private void openBookOpen() {

		if (storageManager.getStorageDevStatus() == 4) {
			showNoSdDialog();
			return;
		} else {
			startActivity(new Intent(this, BookOpenActivity.class));
		}
	}

	/**
	 * Rebuilds storageList before showing the cancellable selection dialog, so it lists the
	 * current devices.
	 */
	private void onStorageButtonClick() {
		if (storageManager.getStorageDevStatus() == 4) {
			showNoSdDialog();
			return;
		}
		refreshStorageList();
		showStorageSelectionDialog(true);
	}

	/**
	 * Stored in pendingDialog so recheckStorage and showStorageDialog can close it.
	 */
	private void showNoSdDialog() {
		pendingDialog = new AlertDialog.Builder(this).setTitle(
				R.string.msg_title_info).setMessage(R.string.msg_no_sd).setPositiveButton(
						R.string.btn_ok, new MovableShelvesNoOpListener(this)).show();
	}
	
}
