/*
 * Tests the settings screen reached from the shelf menu through its buttons, confirmation dialogs,
 * storage broadcasts and preferences. start places two books and nulls the static ProductConfig
 * and StorageManager instances by reflection before launching the shelf, so configuration changed
 * in one test is not seen by the next. openFromMenu builds the started screen and idles it, and
 * answer presses a dialog button with the main looper drained before and after. Each test idles
 * the screen before reading the toast, files or library state its action leaves.
 */
package com.syvorio.wowreader.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;

import com.syvorio.wowreader.R;

import java.io.File;

import org.geometerplus.library.Book;
import org.geometerplus.library.Library;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.syvorio.wowreader.ui.ShelfSystem.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The shelf menu's settings, help, feedback and about screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShelfSystem.StartIfNeeded.class)
public class SettingsTest {
	MovableBookShelvesActivity shelf;

	@Before
	public void start() throws Exception {
		placeBooks("apple", "zebra");
		setField(null, com.syvorio.wowreader.config.ProductConfig.class, "instance", null);
		setField(null, com.syvorio.wowreader.update.StorageManager.class, "instance", null);
		shelf = launchShelf();
	}

	/** Menu item: 1 settings, 3 feedback, 4 help, 5 about. */
	<T extends Activity> T openFromMenu(int item, Class<T> screen) throws Exception {
		shelf.findViewById(R.id.shelf_more).performClick();
		idle(shelf);
		((GridView) field(field(shelf, "menuPopup"), "itemGrid")).performItemClick(null, item, item);
		// Idling the new screen lets the work it posts while starting finish before the test
		// touches it.
		final T activity = Robolectric.buildActivity(screen, nextStarted(shelf)).setup().get();
		idle(activity);
		return activity;
	}

	/**
	 * Looks the field up on the object's runtime class, so it reaches only fields declared there
	 * and not in a superclass; a null object fails on getClass, so static fields need the
	 * four-argument form.
	 */
	static void setField(Object o, String name, Object value) throws Exception {
		setField(o, o.getClass(), name, value);
	}

	static void setField(Object o, Class c, String name, Object value) throws Exception {
		// getDeclaredField finds private fields as well; setAccessible lets set write them, and a
		// null target writes a static field.
		final java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	void answer(int button) throws Exception {
		// Draining first makes sure the dialog has been shown; draining afterwards runs whatever
		// the button's handler posted.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void clearAllHistoryEmptiesTheRecentBooks() throws Exception {
		// The test plays the reader for the first library book, so the recent list is not empty
		// before clearing.
		final Book read = (Book) Library.getInstance().getAllBooks(false).getFirst();
		read.save(); // the reader's part: it saves the book it opens and puts it first in the recent list
		Library.addToRecentList(read);
		assertFalse(Library.getInstance().getRecentBooks(false).items().isEmpty());
		final SettingActivity settings = openFromMenu(1, SettingActivity.class);
		assertEquals("Clear reading history", ((android.widget.Button) settings.findViewById(R.id.clear_all_btn)).getText().toString());
		settings.findViewById(R.id.clear_all_btn).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// While the work runs, a progress dialog shows this message; idling then ends it with the
		// done toast and an empty recent list.
		assertEquals("Clearing reading history…", shadowOf((android.app.ProgressDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getMessage().toString());
		idle(settings);
		assertEquals(settings.getString(R.string.bookshelf_setting_clear_all_done), ShadowToast.getTextOfLatestToast());
		assertTrue(Library.getInstance().getRecentBooks(false).items().isEmpty());
		// Clearing also starts a service with the COM.UPDATE.WIDGETBOOK action.
		assertEquals("COM.UPDATE.WIDGETBOOK", shadowOf(settings).getNextStartedService().getAction());
	}

	@Test
	public void clearCacheEmptiesTheCacheFolders() throws Exception {
		// Two cache folders beside the books, each given one file to clear.
		final File pages = new File(bookDir(), ".pages_info"), cache = new File(bookDir(), ".wowReader");
		pages.mkdirs();
		cache.mkdirs();
		new File(pages, "apple.txt.0").createNewFile();
		new File(cache, "apple.cache").createNewFile();
		final SettingActivity settings = openFromMenu(1, SettingActivity.class);
		settings.findViewById(R.id.clear_cache_btn).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		idle(settings);
		assertEquals(settings.getString(R.string.bookshelf_setting_clear_all_cache_done), ShadowToast.getTextOfLatestToast());
		assertEquals(0, pages.list().length);
		assertEquals(0, cache.list().length);
		// Clearing empties both folders but keeps the book file itself.
		assertTrue(new File(bookDir(), "apple.txt").exists());
	}

	@Test
	public void followsTheCardWhileOpenAndClearCacheWithoutACardSaysSo() throws Exception {
		final SettingActivity settings = openFromMenu(1, SettingActivity.class);
		// With storage state removed, the eject broadcast reaches the open screen, which shows
		// msg_no_sd; clearing the cache afterwards fails with its own toast.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		settings.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, android.net.Uri.parse("file:///sdcard")));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(settings.getString(R.string.msg_no_sd), ShadowToast.getTextOfLatestToast());
		settings.findViewById(R.id.clear_cache_btn).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		idle(settings);
		assertEquals(settings.getString(R.string.bookshelf_setting_clear_cache_file_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chosenVolumeBecomesTheBooksRoot() throws Exception {
		// a multi-card product (its config file in /system/etc says so) with two volumes mounted
		final Object config = field(com.syvorio.wowreader.config.ProductConfig.getInstance(shelf), "configData");
		// Forces the multi-card type into the loaded config, then clears the StorageManager
		// instance again so it is rebuilt against that config.
		setField(config, "storageCard", com.syvorio.wowreader.config.ProductConfig.STORAGE_CARD_TYPE_MULTIPLE);
		setField(null, com.syvorio.wowreader.update.StorageManager.class, "instance", null);
		// two volumes (property values hold at most 91 bytes: short folders)
		final File card = java.nio.file.Files.createTempDirectory("sd").toFile(), usb = java.nio.file.Files.createTempDirectory("usb").toFile();
		org.robolectric.shadows.ShadowSystemProperties.override("ro.config.multisd", "true");
		// The volume list is C:D; each letter gets a type, a mounted state and a path, so C is an
		// mmc1 volume and D a udisk0 volume, each at a temp folder.
		org.robolectric.shadows.ShadowSystemProperties.override("sys.ext.stor.set", "C:D");
		for (String[] v : new String[][] { { "C", "mmc1", card.getPath() }, { "D", "udisk0", usb.getPath() } }) {
			org.robolectric.shadows.ShadowSystemProperties.override("sys.ext.stor.type." + v[0], v[1]);
			org.robolectric.shadows.ShadowSystemProperties.override("sys.ext.stor.state." + v[0], "mounted");
			org.robolectric.shadows.ShadowSystemProperties.override("sys.ext.stor.path." + v[0], v[2]);
		}
		// Only the USB volume holds a book folder, so the shelf's contents at the end show which
		// volume was chosen.
		new File(usb, "wowResource/book").mkdirs();
		new File(usb, "wowResource/book/Usb Notes.txt").createNewFile();
		final SettingActivity settings = openFromMenu(1, SettingActivity.class);
		final android.app.Instrumentation system = new android.app.Instrumentation();
		// The shelf is paused while settings is in front, so resuming it later runs its onResume.
		system.callActivityOnPause(shelf);
		assertEquals(android.view.View.VISIBLE, settings.findViewById(R.id.sel_storage_btn).getVisibility());
		settings.findViewById(R.id.sel_storage_btn).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		final android.widget.RadioGroup volumes = (android.widget.RadioGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rg_storage);
		assertEquals(2, volumes.getChildCount());
		// There is one radio entry per volume, and the second one, for D, is labelled USB.
		assertTrue(((android.widget.TextView) volumes.getChildAt(1)).getText().toString().startsWith("USB"));
		volumes.getChildAt(1).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// Confirming sets the library path to wowResource/book under the chosen volume.
		assertEquals(usb.getPath() + "/wowResource/book", org.geometerplus.app.AppPaths.getLibraryPath());
		settings.findViewById(R.id.title_return_btn).performClick();
		system.callActivityOnResume(shelf); // back on the shelf: the USB disk's books
		idle(shelf);
		// The shelf's bookList must now hold only the single file from the USB volume.
		final java.util.List books = (java.util.List) field(shelf, "bookList");
		assertEquals(1, books.size());
		assertEquals("Usb Notes", ((Book) books.get(0)).file.getNameWithoutExtension());
	}

	@Test
	public void thumbnailSwitchIsTheStoresPreference() throws Exception {
		final SettingActivity settings = openFromMenu(1, SettingActivity.class);
		settings.findViewById(R.id.bookonline_disable_load_thumbnail).performClick();
		assertTrue(settings.getSharedPreferences("settings", 0).getBoolean(
				com.syvorio.wowreader.bookonline.common.AppConstants.SETTINGS_DISABLE_LOAD_THUMBNAIL, false));
		settings.findViewById(R.id.bookonline_disable_load_thumbnail).performClick();
		// Reading with a default of true means only a stored false passes.
		assertFalse(settings.getSharedPreferences("settings", 0).getBoolean("settings_disable_load_thumbnail", true));
	}

	@Test
	public void errorReportSwitchAsksAndDecidesTheCrashHandler() throws Exception {
		final SettingActivity settings = openFromMenu(1, SettingActivity.class);
		final android.widget.CheckBox box = (android.widget.CheckBox) settings.findViewById(R.id.developer_used);
		assertTrue(box.isChecked());
		box.performClick();
		answer(DialogInterface.BUTTON_NEGATIVE); // take it back
		// Declining keeps the box checked and the stored value true; the default of false rules
		// out a value that was never written.
		assertTrue(box.isChecked());
		assertTrue(settings.getSharedPreferences("developer", 0).getBoolean("settings_developer_error_report", false));
		box.performClick(); // off; the restart is the next start
		// The second click, left unanswered, has already stored false.
		assertFalse(settings.getSharedPreferences("developer", 0).getBoolean("settings_developer_error_report", true));
		// A fresh shelf start must still leave a CrashHandler as the default uncaught exception
		// handler.
		Robolectric.buildActivity(MovableBookShelvesActivity.class).setup();
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof org.geometerplus.zlibrary.ui.android.app.CrashHandler);
	}

	@Test
	public void returnGivesTheStoreItsResult() throws Exception {
		final SettingActivity fromShelf = openFromMenu(1, SettingActivity.class);
		fromShelf.findViewById(R.id.title_return_btn).performClick();
		assertTrue(fromShelf.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(fromShelf).getResultCode());
		// Opened with INTENT_KEY set to FROM_ONLINE, the same return button sets result code 100
		// instead of RESULT_CANCELED.
		final SettingActivity fromStore = Robolectric.buildActivity(SettingActivity.class,
				new Intent(shelf, SettingActivity.class).putExtra("INTENT_KEY", "FROM_ONLINE")).setup().get();
		fromStore.findViewById(R.id.title_return_btn).performClick();
		assertEquals(100, shadowOf(fromStore).getResultCode());
	}
}
