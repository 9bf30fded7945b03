/*
 * Tests and shared helpers for downloading from the store against StoreTest.server. detail opens a
 * book's page, and download clicks the download button, then polls the local record until it reads
 * status 1. run alternates looper time with Launcher.runStartedServices so the download service
 * gets to work. served and bookDir give the server's bytes and the folder books are saved in, for
 * byte-for-byte checks. The other test classes here build on these helpers.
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

import static com.syvorio.wowreader.bookonline.StoreTest.clickText;
import static com.syvorio.wowreader.bookonline.StoreTest.openStore;
import static com.syvorio.wowreader.bookonline.StoreTest.settle;
import static com.syvorio.wowreader.bookonline.StoreTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Downloads from the store against the stand-in, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StoreTest.StoreApp.class, shadows = StoreTest.ShadowStartIfNeeded.class)
public class StoreDownloadsTest {

	@After
	public void stop() {
		StoreTest.server.stop();
	}

	/** Opens the detail page of a home book (flat row of the home list). */
	static BookOnlineActivity detail(int row, String name) throws Exception {
		// Opens the store from the app's start, then goes to the book's detail page.
		return detail(openStore(), row, name);
	}

	static BookOnlineActivity detail(BookOnlineActivity store, int row, String name) throws Exception {
		final ListView home = (ListView) store.findViewById(R.id.commlist);
		// setSelection scrolls so the row is shown; the 300 ms settle lets the list lay out before
		// the title is looked up and clicked.
		home.setSelection(row);
		settle(300);
		clickText(store, name);
		settle(1500);
		return store;
	}

	static File bookDir() {
		// Single-file books land directly in this folder, and chapter books go in a subfolder such
		// as The Dragon Road_1.
		return new File(AppConfig.getResourceDir("book"));
	}

	/** Clicks the detail's download button (with free space on the card) and lets the download run. */
	static void download(BookOnlineActivity store) throws Exception {
		// Reports 10000 free blocks so the space check passes; with 100, as in noSpace, no
		// download starts.
		org.robolectric.shadows.ShadowStatFs.registerStats(AppConfig.getBaseDir(), 10000, 10000, 10000);
		store.findViewById(R.id.download).performClick();
		// The id of the page's current list is the record key polled below.
		final String id = store.getNavigator().getCurrentList().getId();
		// At most 30 passes of about 300 ms, roughly 9 seconds. Status 1 marks the book as
		// downloaded, and 600 ms more let the work after it finish. On timeout the method just
		// returns, and the caller's assertions fail.
		for (int i = 0; i < 30; i++) {
			run(300);
			final com.syvorio.wowreader.bookonline.local.DownloadRecord r = com.syvorio.wowreader.bookonline.local.LocalDataManager.getInstance().getRecord("book", id);
			if (r != null && r.getStatus() == 1) {
				run(600);
				return;
			}
		}
	}

	static void run(long millis) throws Exception {
		// A wall-clock loop: each pass settles, then runs the started services once. The number of
		// passes depends on how long each pass takes in real time, not on millis alone.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			settle(300);
			Launcher.runStartedServices();
		}
	}

	static byte[] served(String path) throws Exception {
		// Reads a file from the server's data folder: the exact bytes a download must produce.
		return Files.readAllBytes(new File(StoreTest.server.getDataDir(), path).toPath());
	}

	/** A single-file book arrives whole, its record turns to downloaded, the cover is copied, the shelf is told. */
	@Test
	public void singleFileBook() throws Exception {
		final BookOnlineActivity store = detail(4, "Moon Over the River");
		download(store);
		assertArrayEquals(served("files/Moon Over the River.txt"), Files.readAllBytes(new File(bookDir(), "Moon Over the River.txt").toPath()));
		// Record "2" is the one that download polled for this book's page.
		assertEquals(1, com.syvorio.wowreader.bookonline.local.LocalDataManager.getInstance().getRecord("book", "2").getStatus());
		assertTrue(new File(bookDir(), ".cover/Moon Over the River.jpg").exists());
		assertTrue(texts(store).contains("Read"));
		boolean told = false;
		// Scans every broadcast the application sent; |= keeps the result true once any
		// UPDATE_BOOKS intent has op add and the saved file's path.
		for (android.content.Intent i : org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			told |= "com.syvorio.wowreader.action.UPDATE_BOOKS".equals(i.getAction()) && "add".equals(i.getStringExtra("op"))
					&& new File(bookDir(), "Moon Over the River.txt").getPath().equals(i.getStringExtra("path"));
		}
		assertTrue(told);
	}

	/** Back on the shelf after a download, the book is there with no restart. */
	@Test
	public void downloadReachesTheShelf() throws Exception {
		// Starts from the shelf activity and opens the store from it, so the shelf is behind the
		// store.
		final android.app.Activity shelf = Launcher.launch(20000);
		final BookOnlineActivity store = detail(openStore(shelf), 4, "Moon Over the River");
		// A bare Instrumentation drives the shelf's pause and resume, as happens when the store
		// covers it and then closes.
		final android.app.Instrumentation system = new android.app.Instrumentation();
		system.callActivityOnPause(shelf);
		download(store);
		// The store is destroyed before the shelf resumes, so the book must appear when the shelf
		// resumes, with no restart.
		StoreTest.storeController.pause().stop().destroy();
		system.callActivityOnResume(shelf);
		settle(2000);
		assertTrue(Launcher.texts(shelf.getWindow().getDecorView()).toString(), Launcher.texts(shelf.getWindow().getDecorView()).contains("Moon Over the River"));
	}

	/**
	 * The same scan as in singleFileBook, for any op and path: true if at least one UPDATE_BOOKS
	 * broadcast carries both.
	 */
	static boolean told(String op, File path) {
		boolean told = false;
		for (android.content.Intent i : org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			told |= "com.syvorio.wowreader.action.UPDATE_BOOKS".equals(i.getAction()) && op.equals(i.getStringExtra("op"))
					&& path.getPath().equals(i.getStringExtra("path"));
		}
		return told;
	}

	/** A chapter book gives its .ltb (item and chapter list) and one .lts per chapter, byte for byte. */
	@Test
	public void chapterBook() throws Exception {
		final BookOnlineActivity store = detail(4, "The Dragon Road");
		download(store);
		final File dir = new File(bookDir(), "The Dragon Road_1");
		for (int seq = 1; seq <= 3; seq++) {
			assertArrayEquals(served("chapters/1/" + seq + ".txt"), Files.readAllBytes(new File(dir, seq + ".lts").toPath()));
		}
		// The .ltb is JSON decoded as UTF-8; its content array must hold 3 entries for the 3
		// chapters.
		final org.json.JSONObject ltb = new org.json.JSONObject(new String(Files.readAllBytes(new File(dir, "The Dragon Road.ltb").toPath()), "UTF-8"));
		assertEquals(3, ltb.getJSONArray("content").length());
		assertEquals(1, com.syvorio.wowreader.bookonline.local.LocalDataManager.getInstance().getRecord("book", "1").getStatus());
		// The add broadcast names the .ltb file.
		assertTrue(told("add", new File(dir, "The Dragon Road.ltb")));
	}

	static void openMenuItem(BookOnlineActivity store, int position) throws Exception {
		store.findViewById(R.id.moretab).performClick();
		final android.widget.GridView grid = StoreTest.findGrid(store.tabMenuPopup.getContentView());
		// The position is passed both as the child index and as the item position; item 1 leads to
		// the page with the Downloading and Downloaded tabs.
		grid.performItemClick(grid.getChildAt(position), position, position);
		settle(1500);
	}

	/** On a slow line the queue page shows the task; paused, its part stays; resumed, it asks from the offset and ends whole. */
	@Test
	public void queuePauseResume() throws Exception {
		// A rate of 20000 slows the server so the download is still running when the queue page
		// opens; setRate(0) below lets the rest go through in time.
		StoreTest.server.setRate(20000);
		final BookOnlineActivity store = detail(4, "Moon Over the River");
		org.robolectric.shadows.ShadowStatFs.registerStats(AppConfig.getBaseDir(), 10000, 10000, 10000);
		store.findViewById(R.id.download).performClick();
		openMenuItem(store, 1);
		clickText(store, "Downloading");
		run(1500);
		assertTrue(texts(store).contains("Moon Over the River"));
		store.findViewById(R.id.download_pause_all).performClick();
		run(1500);
		final File part = new File(bookDir(), "Moon Over the River.txt.part");
		// The .part file's length is how far the download got; it must be above zero and below the
		// whole file's size.
		final long offset = part.length();
		assertTrue(offset > 0 && offset < served("files/Moon Over the River.txt").length);
		StoreTest.server.setRate(0);
		store.findViewById(R.id.download_resume_all).performClick();
		run(2000);
		// The resumed request must ask for the rest from that offset, for example bytes=1234-
		// after 1234 bytes.
		assertEquals("bytes=" + offset + "-", StoreTest.server.getLastRange());
		assertArrayEquals(served("files/Moon Over the River.txt"), Files.readAllBytes(new File(bookDir(), "Moon Over the River.txt").toPath()));
		// Once the task ends, the queue page shows its empty text.
		assertTrue(texts(store).contains("No downloads in progress."));
	}

	/** A paused task is saved; after the app and its download service restart it is listed again and resumes to the whole file. */
	@Test
	public void taskListSurvivesRestart() throws Exception {
		StoreTest.server.setRate(20000);
		BookOnlineActivity store = detail(4, "Moon Over the River");
		org.robolectric.shadows.ShadowStatFs.registerStats(AppConfig.getBaseDir(), 10000, 10000, 10000);
		store.findViewById(R.id.download).performClick();
		run(1500);
		openMenuItem(store, 1);
		clickText(store, "Downloading");
		store.findViewById(R.id.download_pause_all).performClick();
		run(1500);
		final long offset = new File(bookDir(), "Moon Over the River.txt.part").length();
		final com.syvorio.wowreader.bookonline.service.downloadservice.DownloadService service = store.getDownloadService();
		// The store and then the download service are torn down. peekInstance returning null shows
		// the manager instance went with the service, so the task listed later does not come from
		// the old instance.
		StoreTest.storeController.pause().stop().destroy();
		service.onDestroy();
		assertNull(com.syvorio.wowreader.bookonline.download.DownloadManager.peekInstance());
		// A new store from the app's start must list the paused task again.
		store = openStore();
		openMenuItem(store, 1);
		clickText(store, "Downloading");
		run(1000);
		assertTrue(texts(store).toString(), texts(store).contains("Moon Over the River"));
		StoreTest.server.setRate(0);
		store.findViewById(R.id.download_resume_all).performClick();
		run(2000);
		// The same Range offset shows that the resume continues the saved part file rather than
		// starting over.
		assertEquals("bytes=" + offset + "-", StoreTest.server.getLastRange());
		assertArrayEquals(served("files/Moon Over the River.txt"), Files.readAllBytes(new File(bookDir(), "Moon Over the River.txt").toPath()));
	}

}
