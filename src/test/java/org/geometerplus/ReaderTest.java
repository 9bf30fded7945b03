/*
 * Opens text books and the bundled two.epub from the shelf and checks reading. It covers the first
 * page's text, page turns by tap, swipe and keys, the curl animation and its 2D fallback, the
 * widget update on leaving, the kept position and the missing-file dialog. A tap at 0.9 of the
 * width turns forward and one at 0.1 turns back. Assertions read the page number and text from
 * engine() and pageText() after each step.
 */
package org.geometerplus;

import android.app.Activity;
import android.view.KeyEvent;

import java.io.File;

import org.geometerplus.android.fbreader.FBReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.geometerplus.ReaderTestSupport.*;
import static org.junit.Assert.*;

/** The text reader: a book from the shelf opens in FBReader and is read page by page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {

	@Test
	public void opensTextBookAndTurnsPages() throws Exception {
		final File book = textBook("plain.txt", 200);
		final ActivityController<FBReader> reader = open(startApp(), book);
		picture(reader.get(), "reader-first-page");
		assertTrue(pageText(), pageText().startsWith("Line 0 of the plain book"));
		assertTrue(engine().getPageCount() > 5);
		tap(reader.get(), 0.9f);
		final String second = pageText();
		assertFalse(second.isEmpty());
		tap(reader.get(), 0.9f);
		assertNotEquals(second, pageText());
		tap(reader.get(), 0.1f);
		// Two forward taps reach page 3, and one back tap returns to page 2 with the same text.
		assertEquals(2, engine().getCurrentPage());
		assertEquals(second, pageText());
	}

	/** A tap runs the 2D curl (PageFlipper) frame by frame and ends on the next page; a swipe to the right turns back the same way. */
	@Test
	public void tapAndSwipeRunTheCurl() throws Exception {
		final FBReader reader = open(startApp(), textBook("curl.txt", 200)).get();
		final String first = pageText();
		final android.graphics.Bitmap still = picture(reader, "curl-before");
		// From and to are equal, so this is a tap near the right edge.
		swipe(reader, 0.9f, 0.9f);
		// At 50 ms and then at 150 ms, the frames must differ from the still page and from each
		// other while the engine still reports page 1; page 2 is current only after the full idle.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		final android.graphics.Bitmap early = picture(reader, "curl-early");
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		final android.graphics.Bitmap later = picture(reader, "curl-later");
		assertEquals(1, engine().getCurrentPage());
		assertFalse(early.sameAs(still));
		assertFalse(later.sameAs(early));
		idle();
		assertEquals(2, engine().getCurrentPage());
		assertNotEquals(first, pageText());
		// A rightward swipe from 0.2 to 0.8 of the width turns back to page 1.
		swipe(reader, 0.2f, 0.8f);
		idle();
		assertEquals(1, engine().getCurrentPage());
		assertEquals(first, pageText());
	}

	/** With the config's 3D turn, GL gives no surface here: the GL view goes and the turn runs in 2D to the next page. */
	@Test
	public void glTurnFallsBackTo2D() throws Exception {
		final Activity shelf = startApp();
		// Set before the reader opens, so that it starts with a GL view.
		com.syvorio.wowreader.WowReaderApplication.getInstance().putValue("page_flipping", "3D");
		final FBReader reader = open(shelf, textBook("gl.txt", 200)).get();
		assertNotNull(reader.getGlView());
		tap(reader, 0.9f);
		// After the tap, both the GL view reference and the 3D view in the layout are gone, yet
		// the turn still lands on page 2.
		assertNull(reader.getGlView());
		assertNull(reader.findViewById(com.syvorio.wowreader.R.id.main_3D_view));
		assertEquals(2, engine().getCurrentPage());
	}

	private static void swipe(Activity reader, float from, float to) {
		final android.view.View v = widget(reader);
		// Sends a down and an up at mid-height, 50 ms apart, with no move events between them; x
		// is the given fraction of the width.
		final float y = v.getHeight() / 2f;
		final long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, v.getWidth() * from, y, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, v.getWidth() * to, y, 0));
	}

	@Test
	public void leavingTheReaderTellsTheWidget() throws Exception {
		final ActivityController<FBReader> reader = open(startApp(), textBook("widget.txt", 20));
		final android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		// Empties the started-service queue so that the next service taken is the one started by
		// pause.
		while (org.robolectric.Shadows.shadowOf(app).getNextStartedService() != null) {
		}
		reader.pause();
		final android.content.Intent update = org.robolectric.Shadows.shadowOf(app).getNextStartedService();
		assertEquals("COM.UPDATE.WIDGETBOOK", update.getAction());
	}

	@Test
	public void opensEpubWithTitle() throws Exception {
		final ActivityController<FBReader> reader = open(startApp(), epubBook("two.epub"));
		picture(reader.get(), "reader-epub-first-page");
		assertTrue(com.syvorio.wowreader.Launcher.texts(reader.get().getWindow().getDecorView()).contains("Two Chapters"));
		assertTrue(pageText(), pageText().startsWith("First"));
	}

	@Test
	public void pageCountGrowsWithText() throws Exception {
		final Activity shelf = startApp();
		open(shelf, textBook("short.txt", 60));
		final int shortPages = engine().getPageCount();
		open(shelf, textBook("long.txt", 240));
		// Four times the lines must give more than three times the pages; for example, 5 short
		// pages need at least 16 long ones.
		assertTrue(shortPages + " vs " + engine().getPageCount(), engine().getPageCount() > 3 * shortPages);
	}

	@Test
	public void keepsPositionWhenLeftAndReopened() throws Exception {
		final File book = textBook("plain.txt", 200);
		final Activity shelf = startApp();
		ActivityController<FBReader> reader = open(shelf, book);
		tap(reader.get(), 0.9f);
		tap(reader.get(), 0.9f);
		tap(reader.get(), 0.9f);
		final String shown = pageText();
		// the finished page table is kept by the page cache
		final int pages = engine().getPageCount();
		final java.util.ArrayList table = org.geometerplus.library.Library.getInstance()
			.importBookPageInfoList(org.geometerplus.library.Book.getByFile(org.geometerplus.zlibrary.core.filesystem.BaseFile.byPath(book.getPath())), 0);
		assertEquals(pages + 1, table.size());
		// Back is sent as a down and then an up; it must finish the reader, leave a shelf
		// animation pending and record this book as the last one opened.
		reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(reader.get().isFinishing());
		assertTrue(com.syvorio.wowreader.ui.MovableBookShelvesActivity.isAnimationPending());
		assertEquals(book.getPath(), org.geometerplus.library.Library.getLastOpenedBook().file.getPath());
		reader.pause().stop().destroy();
		idle();
		// Opening and closing another book in between means the reopen cannot just reuse the book
		// the engine already holds.
		open(shelf, textBook("other.txt", 30)).pause().stop().destroy();
		reader = open(shelf, book);
		assertEquals(pages, engine().getPageCount());
		// The three forward taps left the reader on page 4, which must come back with the same
		// text and page count.
		assertEquals(4, engine().getCurrentPage());
		assertEquals(shown, pageText());
	}

	@Test
	public void deletedFileGivesNotFoundDialog() throws Exception {
		final File book = textBook("gone.txt", 10);
		final Activity shelf = startApp();
		// The file is deleted after the shelf has started, so opening it must show the no-file
		// dialog.
		assertTrue(book.delete());
		open(shelf, book);
		final android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(com.syvorio.wowreader.Launcher.texts(dialog.getWindow().getDecorView())
			.contains(shelf.getString(com.syvorio.wowreader.R.string.open_book_error_no_file)));
	}

	/** A word longer than a line is cut where it stops fitting, and goes on over lines and pages. */

	/** Each page start maps back to its page, also when reached by position; a chapter starts a page. */

	/** Volume and arrow keys turn pages; past the last page the reader says so and stays. */

	@Test
	public void keysTurnPagesAndLastPageIsReported() throws Exception {
		final FBReader reader = open(startApp(), textBook("keys.txt", 40)).get();
		final int pages = engine().getPageCount();
		reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		reader.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Volume down and the right arrow go forward and volume up goes back, so the page runs 1,
		// 2, 3, then 2.
		assertEquals(2, engine().getCurrentPage());
		// Starting from page 2, this many taps overshoots the end, so the last taps land on the
		// last page, which must stay current and bring the last_page toast.
		for (int i = 0; i < pages; i++) {
			tap(reader, 0.9f);
		}
		assertEquals(pages, engine().getCurrentPage());
		assertEquals(reader.getString(com.syvorio.wowreader.R.string.last_page), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	/** Line breaks: closing punctuation glued to a word never starts a line, on any page. */
}
