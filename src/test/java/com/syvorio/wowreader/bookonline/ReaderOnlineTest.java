/*
 * Tests and helpers for the reader opened from the store. The store only records the intent it
 * would start, so reader builds an FBReader from that intent with Robolectric and keeps its
 * controller in the static readers list, which stop empties after each test. waitForChapter polls
 * the app's model while the download service runs, and pageText reads text from the current page's
 * start cursor. ReaderOnlineChapterTest reuses all three.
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static com.syvorio.wowreader.bookonline.StoreTest.clickText;
import static com.syvorio.wowreader.bookonline.StoreTest.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader on the store's chapter books, from the app's start against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StoreTest.StoreApp.class, shadows = StoreTest.ShadowStartIfNeeded.class)
public class ReaderOnlineTest {

	/**
	 * Controllers of every reader built in a test; static so that ReaderOnlineChapterTest's
	 * teardown reaches them through a new instance.
	 */
	static final java.util.List<org.robolectric.android.controller.ActivityController<FBReader>> readers = new java.util.ArrayList<>();

	@After
	public void stop() {
		StoreTest.server.stop();
		for (org.robolectric.android.controller.ActivityController<FBReader> reader : readers) {
			// Each reader goes through pause, stop and destroy in that order, the order
			// Robolectric's controller expects.
			reader.pause().stop().destroy();
		}
		// Cleared so the next test does not tear down readers that are already destroyed.
		readers.clear();
	}

	/** The reader the store started last, once its chapter is shown. */
	static FBReader reader(BookOnlineActivity store) throws Exception {
		// getNextStartedActivity consumes the next intent the store recorded, so two calls after
		// two starts build two separate readers.
		readers.add(Robolectric.buildActivity(FBReader.class, shadowOf(store).getNextStartedActivity()).setup());
		settle(1500);
		// The reader just built is the last entry of the list.
		return readers.get(readers.size() - 1).get();
	}

	/** Runs the app and the download service until the reader shows the chapter. */
	static void waitForChapter(int chapter) throws Exception {
		// At most 20 passes of 300 ms each, about 6 seconds. The loop ends early once the model is
		// on the wanted chapter and has a current book. It never fails on timeout; the caller's
		// assertions report that instead.
		for (int i = 0; i < 20 && (BookApp.getInstance().Model.getChapter() != chapter || BookApp.getInstance().Model.getCurrentBook() == null); i++) {
			StoreDownloadsTest.run(300);
		}
		// A further second of looper time before pageText reads the newly opened chapter.
		settle(1000);
	}

	static String pageText() {
		final org.geometerplus.zlibrary.text.view.TextCursor c = BookApp.getInstance().getTextView().getStartCursor();
		// The text starts at the current page's start cursor, so startsWith checks in the tests
		// test what the shown page begins with.
		return BookApp.getInstance().getTextView().getTextFragment(c.getParagraphIndex(), c.getElementIndex(), 40);
	}

	/** A chapter tapped in the chapter list is fetched and opens in the reader with its text, also when another chapter is on storage. */
	@Test
	public void chapterListOpensThatChapter() throws Exception {
		final BookOnlineActivity store = StoreDownloadsTest.detail(4, "The Dragon Road");
		org.robolectric.shadows.ShadowStatFs.registerStats(AppConfig.getBaseDir(), 10000, 10000, 10000);
		store.findViewById(R.id.category).performClick();
		settle(1500);
		clickText(store, "Chapter 1: The Courier");
		StoreDownloadsTest.run(3000);
		// The chapter 1 reader is checked and then stays in readers until stop destroys it.
		reader(store);
		assertTrue(pageText(), pageText().startsWith("Chapter 1: The Courier"));
		// Clicking in the store again, with chapter 1 already saved, covers the case where another
		// chapter is on storage.
		clickText(store, "Chapter 3: The Second Road");
		StoreDownloadsTest.run(1000);
		final FBReader reader = reader(store);
		waitForChapter(3);
		StoreTest.saveScreen(reader, "reader-online-chapter");
		assertTrue(pageText(), pageText().startsWith("Chapter 3: The Second Road"));
	}
}
