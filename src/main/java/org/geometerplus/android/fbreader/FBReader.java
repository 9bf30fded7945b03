/*
 * Keeps a static handle to the live instance so that handlers and other screens can call in,
 * listens for storage cards, and binds the download service for the activity's whole lifetime. A
 * missing chapter of a serial book flows from downloadChapter to the service, then back through
 * ChapterDownloadHandler and DownloadMessageHandler to openDownloadedChapter, or to reloadBook
 * when no chapter was awaited. downloadingChapter is the state shared by these steps and holds 0
 * when nothing is awaited.
 */
package org.geometerplus.android.fbreader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowManager;
import android.widget.Toast;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.online.ItemFactory;
import com.syvorio.wowreader.bookonline.online.NovelItem;
import com.syvorio.wowreader.bookonline.service.downloadservice.DownloadService;
import com.syvorio.wowreader.ui.MovableBookShelvesActivity;

import org.geometerplus.app.core.BookApp;
import org.geometerplus.library.Library;
import org.geometerplus.zlibrary.core.application.AppHolder;
import org.geometerplus.zlibrary.core.filesystem.BaseFile;
import org.geometerplus.zlibrary.ui.android.app.AndroidLibrary;
import org.geometerplus.zlibrary.ui.android.app.ReaderActivity;
import org.geometerplus.zlibrary.ui.android.view.LightControl;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;
import org.json.JSONObject;

/**
 * The reading screen. Opens the book of its intent (a file:// data URI or the "BookPath" extra),
 * or the last opened one, and owns the tool panels.
 */
public final class FBReader extends ReaderActivity {
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points here; callers must check
	 * for null.
	 */
	public static FBReader instance;

	private boolean reloading;
	private boolean layoutPending;
	private boolean networkErrorShown;

	/** Storage cards coming and going while a book is open. */
	private final BroadcastReceiver storageReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Media broadcasts carry the mount point as a file: URI; the path is null when the
			// intent has no data.
			final String path = intent.getData() != null ? intent.getData().getPath() : null;
			if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
				StorageHelper.getInstance().handleStorageStatus(path);
			} else {
				StorageHelper.getInstance().handleSdCardRemoved();
			}
		}
	};

	/** The store's download service: chapters of a serial book not yet on storage come from it. */
	private DownloadService downloadService;
	private final ChapterDownloadHandler chapterHandler = new ChapterDownloadHandler(this);
	/**
	 * Chapter number awaited from the service, 0 when none; it is set even before the service is
	 * bound so that onServiceConnected can send the request then.
	 */
	private int downloadingChapter;
	private final ServiceConnection downloadConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			downloadService = ((DownloadService.LocalBinder)binder).getService();
			downloadService.registerClientHandler(chapterHandler);
			if (downloadingChapter > 0) {
				downloadChapter(downloadingChapter);
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			downloadService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// The manager object is not kept here; the code below reaches it only through
		// ControlPanelManager.getInstance().
		new ControlPanelManager(this);
		inflateContent(true);
		// -1 marks a missing setting, and then the window keeps the system brightness; a stored
		// 128 becomes 128/255, about 0.5.
		final int brightness = android.provider.Settings.System.getInt(getContentResolver(), LightControl.LIGHT_INIT_TAG, -1);
		if (brightness >= 0) {
			setBrightness(brightness / 255f);
		}
		final IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		// Media broadcasts carry file: URIs, so without this scheme the filter would match none of
		// them.
		filter.addDataScheme("file");
		registerReceiver(storageReceiver, filter);
		// Binding is asynchronous; downloadService stays null until onServiceConnected runs.
		bindService(new Intent(this, DownloadService.class), downloadConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Panels are closed before the new configuration is applied, and showPanelForState reopens
		// them once the content has been inflated again.
		ControlPanelManager.getInstance().dismissAllPanels(true);
		super.onConfigurationChanged(newConfig);
		// layoutPending is true only while this re-inflation runs.
		layoutPending = true;
		inflateContent(false);
		layoutPending = false;
		ControlPanelManager.getInstance().showPanelForState();
	}

	/** The widget shows the recent books: tell it when the reader leaves the foreground, as the PDF viewer does. */
	@Override
	public void onPause() {
		final Intent updateWidgetIntent = new Intent(getBaseContext(), com.syvorio.wowreader.widget.WowReaderWidgetProvider.UpdateWigetService.class);
		updateWidgetIntent.setAction("COM.UPDATE.WIDGETBOOK");
		startService(updateWidgetIntent);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(storageReceiver);
		if (downloadService != null) {
			downloadService.unregisterClientHandler(chapterHandler);
		}
		unbindService(downloadConnection);
		// A newer reader may already have set instance in its own onCreate; clearing it without
		// this check would lose that reader.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean hasOpenBook() {
		final BookApp app = (BookApp)AppHolder.getInstance();
		// False both before any book app exists and when the app has no book.
		return app != null && app.getCurrentBook() != null;
	}

	/** 0 when the page was laid out in landscape, 1 in portrait. */
	public int getPageOrientation() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 1;
	}

	@Override
	protected BaseFile getBookFileFromIntent(Intent intent) {
		// A null intent yields no file, and createApplication then builds the book app with a null
		// path.
		return intent != null ? ControlPanelManager.getInstance().getBookFromIntent(intent) : null;
	}

	@Override
	protected AppHolder createApplication(BaseFile file) {
		return new BookApp(file != null ? file.getPath() : null);
	}

	@Override
	protected void onPageReady() {
		setReady(true);
	}

	public void setReady(boolean ready) {
	}

	public boolean isReloading() {
		return reloading;
	}

	public void setReloading(boolean reloading) {
		this.reloading = reloading;
	}

	/** Reads the chapter state of a serial book again (chapters may have been downloaded). */
	public void reloadBook() {
		// The reload is asked for through message 22 on the widget's handler; with no widget yet,
		// the request is dropped.
		final ZLAndroidWidget widget = ((AndroidLibrary)AndroidLibrary.getInstance()).getWidget();
		if (widget != null) {
			widget.getMessageHandler().sendEmptyMessage(22);
		}
	}

	/**
	 * Asks the download service for a chapter of the open serial book that storage lacks; its url
	 * is in the chapter list of the book's .ltb record. ChapterDownloadHandler hears when it
	 * arrives; asked before the service is bound, it is asked when it is. False when the record
	 * does not list the chapter.
	 */
	public boolean downloadChapter(int chapter) {
		final BookApp app = (BookApp)AppHolder.getInstance();
		// With no model, nothing is recorded, so a later service connection does not retry.
		if (app.Model == null) {
			return false;
		}
		downloadingChapter = chapter;
		// Returning true here means only that the request waits for onServiceConnected.
		if (downloadService == null) {
			return true;
		}
		try (java.io.InputStream in = app.Model.book.file.getInputStream()) {
			// The \A delimiter makes the scanner return the whole file as one token, which is
			// parsed as a single JSON record.
			final JSONObject record = new JSONObject(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next());
			final NovelItem novel = (NovelItem)ItemFactory.getInstance().createItem();
			novel.parseJson(record);
			// loadChapters reads its list under "data", so the record's "content" array is wrapped
			// in a new object.
			novel.loadChapters(new JSONObject().put("data", record.getJSONArray("content")));
			for (Object item : novel.getChapters()) {
				// Chapters are matched by their seq text: chapter 12 matches seq "12" but not
				// "012".
				if (String.valueOf(chapter).equals(((NovelItem.NovelChapter)item).getSeq())) {
					downloadService.addTasks(novel, java.util.Collections.singletonList(item), false);
					return true;
				}
			}
		} catch (Exception e) {
		}
		// Any read or parse failure, or no matching seq, forgets the request so that
		// openDownloadedChapter will not act on it.
		downloadingChapter = 0;
		return false;
	}

	/** Opens the chapter downloadChapter asked for, now on storage; false when none was asked for. */
	boolean openDownloadedChapter() {
		final int chapter = downloadingChapter;
		// Cleared before opening so that a second message for the same download cannot open the
		// chapter twice.
		downloadingChapter = 0;
		// With 0 the open is skipped, and false lets DownloadMessageHandler reload the book
		// instead.
		return chapter > 0 && ((BookApp)AppHolder.getInstance()).openChapter(chapter);
	}

	public boolean isLayoutPending() {
		return layoutPending;
	}

	public void setLayoutPending(boolean pending) {
		layoutPending = pending;
	}

	/** Screen brightness of this window, 0..1. */
	public void setBrightness(float level) {
		final WindowManager.LayoutParams attributes = getWindow().getAttributes();
		// Clamped to 0.01..1: 0 becomes 0.01 and is stored as 2; 1.5 becomes 1 and is stored as
		// 255.
		attributes.screenBrightness = Math.max(0.01f, Math.min(1f, level));
		getWindow().setAttributes(attributes);
		// kept on the 0..255 scale LightControl reads back when the panel opens
		android.provider.Settings.System.putInt(getContentResolver(), LightControl.LIGHT_INIT_TAG, (int)(attributes.screenBrightness * 255));
	}

	public void refreshWindow() {
		if (getMainLayout() != null) {
			getMainLayout().invalidate();
		}
	}

	public void showHelp() {
		final BookApp app = (BookApp)AppHolder.getInstance();
		if (app != null) {
			app.openFile(Library.getInstance().getHelpBook());
		}
	}

	public void showMessage(int resourceId) {
		Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
	}

	public void showToast(int resourceId) {
		Toast.makeText(this, resourceId, Toast.LENGTH_SHORT).show();
	}

	/** Also called from the download thread (ChapterDownloadHandler): the dialog shows on the UI thread. */
	public void showErrorMessage(final int resourceId) {
		// Set on the calling thread at once, before the dialog has actually shown.
		networkErrorShown = true;
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(FBReader.this)
					.setTitle(R.string.msg_title_info)
					.setMessage(resourceId)
					.setPositiveButton(R.string.btn_ok, null)
					.create()
					.show();
			}
		});
	}

	public boolean isNetworkErrorShown() {
		return networkErrorShown;
	}

	/**
	 * Back to where the book was opened from, as the PDF viewer does: opened from the shelf (mode 1)
	 * or from inside the reader (4), the shelf shows its close transition; from the store's search (2)
	 * it does not; opened from outside (other modes), the app quits.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		final Library library = Library.getInstance();
		// 0 leaves the library flags untouched. For example, mode 3 is reset to 0 and sets
		// force-quit with no transition, while mode 2 clears both force-quit and the transition.
		final int mode = library.getOpenMode();
		if (mode != 0) {
			library.setOpenMode(0);
			library.setForceQuit(mode != 1 && mode != 2 && mode != 4);
			MovableBookShelvesActivity.setAnimationPending(mode == 1 || mode == 4);
		}
		// Only mode 4 relaunches the shelf, with CLEAR_TOP so that the activities above an
		// existing shelf are closed rather than stacked.
		if (mode == 4) {
			startActivity(new Intent(this, MovableBookShelvesActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}

	/** The storage holding the book went away: the book cannot be read on. */
	public void onStorageRemoved() {
		finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Shown while the page is formatted; it cannot be cancelled, so the user cannot dismiss it
		// partway through.
		if (id == ControlPanelManager.DIALOG_PAGE_CONTENTS) {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getText(R.string.formatting_page));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			return dialog;
		}
		return super.onCreateDialog(id);
	}
}
