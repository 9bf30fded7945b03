/*
 * Tests what happens to books after or instead of a full download, reusing StoreDownloadsTest's
 * helpers. The cases are: reading and deleting a downloaded file, refusing a download when StatFs
 * reports too little space, reading a chapter book online, and opening a book from the bookmarks
 * page. Reader starts are checked through the intents Robolectric records on the store, without
 * building the reader. Deletion is checked on disk, in LocalDataManager and in the UPDATE_BOOKS
 * broadcast.
 */
package com.syvorio.wowreader.bookonline;

import android.widget.ListView;

import com.syvorio.wowreader.Launcher;
import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.util.AppConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.syvorio.wowreader.bookonline.StoreDownloadsTest.bookDir;
import static com.syvorio.wowreader.bookonline.StoreTest.clickText;
import static com.syvorio.wowreader.bookonline.StoreTest.openStore;
import static com.syvorio.wowreader.bookonline.StoreTest.settle;
import static com.syvorio.wowreader.bookonline.StoreTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Downloaded books: read, delete, serial updates, storage limits; from the app's start against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StoreTest.StoreApp.class, shadows = StoreTest.ShadowStartIfNeeded.class)
public class StoreLocalBooksTest {

	@After
	public void stop() {
		// Stops the shared server so it does not run into the next test.
		StoreTest.server.stop();
	}

	/** The downloaded tab lists the book; "Read" opens the reader on its file; delete removes file and record. */
	@Test
	public void downloadedReadDelete() throws Exception {
		final BookOnlineActivity store = StoreDownloadsTest.detail(4, "Moon Over the River");
		StoreDownloadsTest.download(store);
		StoreDownloadsTest.openMenuItem(store, 1);
		clickText(store, "Downloaded");
		settle(1500);
		// The downloaded tab's count line for the one book.
		assertTrue(texts(store).contains("1 books downloaded"));
		clickText(store, "Read");
		final File book = new File(bookDir(), "Moon Over the River.txt");
		// The reader is not built; the recorded intent must target FBReader and carry the file's
		// path as its data.
		final android.content.Intent read = org.robolectric.Shadows.shadowOf(store).getNextStartedActivity();
		assertEquals(org.geometerplus.android.fbreader.FBReader.class.getName(), read.getComponent().getClassName());
		assertEquals(book.getPath(), read.getData().getPath());
		// Clicks the title, then Delete, and confirms the dialog that follows.
		clickText(store, "Moon Over the River");
		settle(1500);
		clickText(store, "Delete");
		settle(500);
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the started services as well as the looper before checking the count, the file, the
		// record and the delete broadcast.
		StoreDownloadsTest.run(1500);
		assertTrue(texts(store).toString(), texts(store).contains("0 books downloaded"));
		assertFalse(book.exists());
		assertNull(com.syvorio.wowreader.bookonline.local.LocalDataManager.getInstance().getRecord("book", "2"));
		assertTrue(StoreDownloadsTest.told("delete", book));
	}

	/** Too little free space gives the code's message and no download. */
	@Test
	public void noSpace() throws Exception {
		final BookOnlineActivity store = StoreDownloadsTest.detail(4, "Moon Over the River");
		// 100 blocks is too little room for this book, while 10000 in the other tests is enough.
		org.robolectric.shadows.ShadowStatFs.registerStats(AppConfig.getBaseDir(), 100, 100, 100);
		store.findViewById(R.id.download).performClick();
		StoreDownloadsTest.run(1000);
		assertEquals("Not enough space to download.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// No record exists afterwards, so the refusal came before any download was set up.
		assertNull(com.syvorio.wowreader.bookonline.local.LocalDataManager.getInstance().getRecord("book", "2"));
	}

	/** Store side: "Read online" of a chapter book fetches chapter 1 only and opens the reader on the book's .ltb. */
	@Test
	public void readOnline() throws Exception {
		final BookOnlineActivity store = StoreDownloadsTest.detail(4, "The Dragon Road");
		org.robolectric.shadows.ShadowStatFs.registerStats(AppConfig.getBaseDir(), 10000, 10000, 10000);
		clickText(store, "Read online");
		StoreDownloadsTest.run(3000);
		final android.content.Intent read = org.robolectric.Shadows.shadowOf(store).getNextStartedActivity();
		final File dir = new File(bookDir(), "The Dragon Road_1");
		assertEquals(org.geometerplus.android.fbreader.FBReader.class.getName(), read.getComponent().getClassName());
		assertEquals(new File(dir, "The Dragon Road.ltb").getPath(), read.getData().getPath());
		// Only chapter 1 is fetched and saved; 2.lts must not exist yet.
		assertArrayEquals(Files.readAllBytes(new File(StoreTest.server.getDataDir(), "chapters/1/1.txt").toPath()), Files.readAllBytes(new File(dir, "1.lts").toPath()));
		assertFalse(new File(dir, "2.lts").exists());
	}

	/** The bookmarks page, routed to as the store's menu routes its pages, lists the downloaded book; "Read" sends the reader OPEN_BOOK on its file. */
	@Test
	public void bookmarks() throws Exception {
		final BookOnlineActivity store = StoreDownloadsTest.detail(4, "Moon Over the River");
		StoreDownloadsTest.download(store);
		// Sets the category to book and routes to the local bookmark page by its path, as the menu
		// routes its pages.
		store.getNavigator().setCategory("book");
		store.navigateTo("/" + NavigationState.ROUTE_LOCAL_BOOKMARK);
		settle(1500);
		assertTrue(texts(store).toString(), texts(store).contains("Moon Over the River"));
		// Clears the intents recorded so far, so the next one read is the intent that Read starts.
		org.robolectric.Shadows.shadowOf(store).clearNextStartedActivities();
		clickText(store, "Read");
		final android.content.Intent read = org.robolectric.Shadows.shadowOf(store).getNextStartedActivity();
		// The intent must carry the OPEN_BOOK action, target FBReader and point at the saved file.
		assertEquals("com.syvorio.action.OPEN_BOOK", read.getAction());
		assertEquals(org.geometerplus.android.fbreader.FBReader.class.getName(), read.getComponent().getClassName());
		assertEquals(new File(bookDir(), "Moon Over the River.txt").getPath(), read.getData().getPath());
	}
}
