/*
 * Opens a serial book in the reader through the store's "Read online" and checks what happens when
 * paging runs off the end of chapter 1. readOnline opens the reader on chapter 1, and
 * pastTheChapter taps once for every page the chapter has. Then either chapter 2 is fetched from
 * StoreTest.server, saved as an .lts file and shown, or, with the server stopped, an alert shows
 * the network error text. Readers and the server are torn down through ReaderOnlineTest's shared
 * list after each test.
 */
package com.syvorio.wowreader.bookonline;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.util.AppConfig;

import java.io.File;
import java.nio.file.Files;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.app.core.BookApp;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static com.syvorio.wowreader.bookonline.ReaderOnlineTest.pageText;
import static com.syvorio.wowreader.bookonline.ReaderOnlineTest.reader;
import static com.syvorio.wowreader.bookonline.ReaderOnlineTest.waitForChapter;
import static com.syvorio.wowreader.bookonline.StoreTest.clickText;
import static com.syvorio.wowreader.bookonline.StoreTest.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A serial book's next chapter inside the reader, and the error when it can't be had, from the app's start against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StoreTest.StoreApp.class, shadows = StoreTest.ShadowStartIfNeeded.class)
public class ReaderOnlineChapterTest {

	@After
	public void stop() {
		// Delegates to ReaderOnlineTest.stop, which stops the server and destroys every reader
		// kept in ReaderOnlineTest's static list; without this a reader would outlive its test.
		new ReaderOnlineTest().stop();
	}

	/** Past chapter 1's end the reader asks the download service for chapter 2 (not on storage) and shows it. */
	@Test
	public void nextChapterComesFromTheStandIn() throws Exception {
		final FBReader reader = readOnline();
		StoreTest.saveScreen(reader, "reader-online");
		final File chapter2 = new File(StoreDownloadsTest.bookDir(), "The Dragon Road_1/2.lts");
		// Guards the premise: chapter 2 must not be on storage yet, so its file existing later
		// shows that paging fetched it.
		assertTrue(!chapter2.exists() && pageText().startsWith("Chapter 1"));
		pastTheChapter(reader);
		waitForChapter(2);
		assertEquals(2, BookApp.getInstance().Model.getChapter());
		assertTrue(pageText(), pageText().startsWith("Chapter 2: The Toll"));
		// The saved chapter must equal, byte for byte, what the server holds under
		// chapters/1/2.txt.
		assertArrayEquals(StoreDownloadsTest.served("chapters/1/2.txt"), Files.readAllBytes(chapter2.toPath()));
	}

	/** With the stand-in gone, the chapter the reader asks for fails and the reader shows the network error. */
	@Test
	public void aChapterThatCannotBeFetchedShowsTheNetworkError() throws Exception {
		final FBReader reader = readOnline();
		// The server is stopped only after the reader is open, so chapter 1 is already shown and
		// only the next chapter's request can fail.
		StoreTest.server.stop();
		pastTheChapter(reader);
		StoreDownloadsTest.run(5000);
		// getLatestDialog returns the most recently shown dialog; the cast fails the test if it is
		// not an AlertDialog.
		final android.app.AlertDialog error = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals(reader.getString(R.string.open_online_book_network_error), org.robolectric.Shadows.shadowOf(error).getMessage().toString());
	}

	/** The Dragon Road's "Read online" from its detail page: the reader on chapter 1. */
	static FBReader readOnline() throws Exception {
		final BookOnlineActivity store = StoreDownloadsTest.detail(4, "The Dragon Road");
		// Registers plenty of free blocks for the base directory; noSpace in StoreLocalBooksTest
		// shows that with too few, the store refuses the download.
		org.robolectric.shadows.ShadowStatFs.registerStats(AppConfig.getBaseDir(), 10000, 10000, 10000);
		clickText(store, "Read online");
		// Runs the looper and started services for 3 seconds so chapter 1 is fetched before the
		// reader activity is built from the store's intent.
		StoreDownloadsTest.run(3000);
		return reader(store);
	}

	/** Taps the right edge until the reader has passed the chapter's last page. */
	static void pastTheChapter(FBReader reader) throws Exception {
		final android.view.View page = reader.findViewById(R.id.main_view);
		// The page count is read once, before the first tap, so a chapter of 5 pages gets 5 taps:
		// 4 reach the last page and the fifth goes past it.
		for (int i = BookApp.getInstance().getTextView().getPageCount(); i > 0; i--) {
			final long t = android.os.SystemClock.uptimeMillis();
			// A down and an up 50 ms apart at 90% of the width and y=100 form one short tap near
			// the right edge.
			page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, page.getWidth() * 0.9f, 100, 0));
			page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, page.getWidth() * 0.9f, 100, 0));
			// Gives the reader 300 ms of looper time to handle the tap before the next one.
			settle(300);
		}
	}
}
