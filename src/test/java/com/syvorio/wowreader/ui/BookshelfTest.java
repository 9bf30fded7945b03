/*
 * Robolectric tests that drive the bookshelf activity and its view, both inherited from
 * ShelfTestBase, together with the ShelfSystem helpers. Each test taps, touches or presses Back on
 * the shelf, lets the main looper run, then checks what the shelf shows, the intent it started, or
 * private fields read by reflection through field. readAndReturn fakes a visit to the reader by
 * stepping the shelf's lifecycle by hand and setting the library state the shelf reads on its
 * return. The close-transition tests use it with different reading times.
 */
package com.syvorio.wowreader.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.syvorio.wowreader.Launcher;

import java.util.Arrays;
import java.util.List;

import org.geometerplus.library.Book;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static com.syvorio.wowreader.ui.ShelfSystem.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The bookshelf from the app's start: the books and their names, overscroll, list mode, opening a book, the menus and Back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShelfSystem.StartIfNeeded.class)
public class BookshelfTest extends ShelfTestBase {
	@Test
	public void showsTheBooks() throws Exception {
		// The failure message prints the whole name list, so a failing run shows what the shelf
		// actually held.
		assertTrue(shelfNames().toString(), shelfNames().containsAll(Arrays.asList("apple", "zebra", "mango", "kite")));
		assertTrue(Launcher.texts(shelf.getWindow().getDecorView()).containsAll(Arrays.asList("apple", "zebra")));
		// a caller waiting for a new library's build is woken when the build ends
		placeBooks();
		// The waiter thread calls getFavoriteBooks after placeBooks, and the test passes only if
		// synchronize ends that call.
		final org.geometerplus.library.Library library = org.geometerplus.library.Library.getInstance();
		final Thread waiter = new Thread(library::getFavoriteBooks);
		// As a daemon, a waiter that is never woken cannot keep the test JVM alive after join
		// gives up.
		waiter.setDaemon(true);
		waiter.start();
		// Polls at most 500 times 10 ms, about 5 s, until the waiter is parked, so synchronize
		// runs while it is waiting and not before it starts to wait.
		for (int i = 0; i < 500 && waiter.getState() != Thread.State.WAITING; i++) {
			Thread.sleep(10);
		}
		library.synchronize();
		// join is bounded at 5 s, so a waiter that is never woken fails the isAlive check instead
		// of hanging the test.
		waiter.join(5000);
		assertFalse(waiter.isAlive());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void firstStartPutsTheHelpBookOnTheShelf() throws Exception {
		// The help book's name comes from the resource for the zh-rCN locale, and its index in
		// shelfNames is used to pick the matching Book from the adapter.
		final String name = shelf.getString(com.syvorio.wowreader.R.string.minihelp_file_name);
		assertEquals("WowReader 帮助", ((Book) view.getBookAdapter().getBooks().get(shelfNames().indexOf(name))).getTitle());
		tapBook(name);
		final Intent started = nextStarted(shelf);
		assertEquals(org.geometerplus.android.fbreader.FBReader.class.getName(), started.getComponent().getClassName());
		// The reader must be started on the help book's EPUB file, whose name is the localized
		// name plus ".epub".
		assertTrue(started.getData().getPath().endsWith("/" + name + ".epub"));
	}

	@Test
	public void eachCoverShowsItsNameUnderIt() throws Exception {
		for (int i = 0; i < shelfNames().size(); i++) {
			// Each name view must be at least one line tall, or text could be laid out but clipped
			// to nothing.
			final android.widget.TextView name = (android.widget.TextView) view.getBookAdapter().getItemView(i).findViewById(com.syvorio.wowreader.R.id.movable_book_name);
			assertTrue(name.getText() + " " + name.getHeight(), name.getHeight() >= name.getLineHeight());
			final Bitmap b = Bitmap.createBitmap(name.getWidth(), name.getHeight(), Bitmap.Config.ARGB_8888);
			name.draw(new Canvas(b));
			// ink counts opaque pixels near the text colour, measured as the sum of per-channel
			// differences under 200. For black text, a pixel at (60,60,60) gives 180 and counts,
			// while a white background gives 765 and does not.
			int ink = 0, c = name.getCurrentTextColor();
			for (int y = 0; y < b.getHeight(); y++) {
				for (int x = 0; x < b.getWidth(); x++) {
					final int p = b.getPixel(x, y);
					ink += Color.alpha(p) == 255 && Math.abs(Color.red(p) - Color.red(c)) + Math.abs(Color.green(p) - Color.green(c)) + Math.abs(Color.blue(p) - Color.blue(c)) < 200 ? 1 : 0;
				}
			}
			// More than 20 ink pixels means glyphs were really painted, not just a blank strip of
			// the right height.
			assertTrue(name.getText() + " drawn " + ink, ink > 20);
		}
	}

	@Test
	public void quickReleasePastTheTopGoesBackIntoRange() throws Exception {
		// Three extra text files, each holding its own name, are written before the refresh so the
		// shelf has enough rows to scroll.
		for (String name : new String[] { "fig", "lime", "pear" }) { // a third row: the shelf scrolls
			new java.io.FileWriter(new java.io.File(bookDir(), name + ".txt")).append(name).close();
		}
		shelf.startRefreshAll();
		idle(shelf);
		final View grid = (View) field(view, "shelfView");
		// DOWN at y 40, then eight MOVEs 30 px apart down to y 280, pull the grid downward past
		// its top, giving a negative scrollY.
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 40, 0));
		for (int i = 1; i <= 8; i++) {
			grid.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, 150, 40 + i * 30, 0));
		}
		assertTrue(grid.getScrollY() < 0);
		// The UP comes 90 ms after the DOWN, a quick release. After idling, the grid must spring
		// back to exactly 0.
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 90, MotionEvent.ACTION_UP, 150, 310, 0));
		idle(shelf);
		assertEquals(0, grid.getScrollY());
	}

	@Test
	public void listModeShowsSections() throws Exception {
		// The switch toggles list mode. The list's texts must include single-letter section
		// headers ("a", "k") next to the book names.
		tap(com.syvorio.wowreader.R.id.bookshelf_switch);
		final android.widget.ListView list = (android.widget.ListView) field(view, "listView");
		assertEquals(View.VISIBLE, list.getVisibility());
		final List<String> texts = Launcher.texts(list);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("a", "apple", "k", "kite")));
		tap(com.syvorio.wowreader.R.id.bookshelf_switch);
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void tapOpensTheReader() throws Exception {
		tapBook("mango");
		final Intent started = nextStarted(shelf);
		assertEquals(org.geometerplus.android.fbreader.FBReader.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getData().getPath().endsWith("/mango.txt"));
	}

	/** The reader's part: its library button brings the shelf back after the given seconds of reading. */
	void readAndReturn(String name, int seconds) throws Exception {
		tapBook(name);
		nextStarted(shelf);
		// No reader activity runs under Robolectric, so pause and stop stand in for the reader
		// covering the shelf, and restart, start and resume stand in for the return.
		final android.app.Instrumentation system = new android.app.Instrumentation();
		system.callActivityOnPause(shelf);
		system.callActivityOnStop(shelf);
		// Advancing the main looper's clock by the given seconds lets the shelf see how long the
		// reader was open.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
		// The current book, the pending-animation flag and the open mode are set before restart,
		// because the shelf reads them as it comes back.
		org.geometerplus.library.Library.getInstance().setCurrentBook((Book) view.getBookAdapter().getBooks().get(shelfNames().indexOf(name)));
		MovableBookShelvesActivity.setAnimationPending(true);
		org.geometerplus.library.Library.getInstance().setOpenMode(4);
		system.callActivityOnRestart(shelf);
		system.callActivityOnStart(shelf);
		system.callActivityOnResume(shelf);
	}

	@Test
	public void returnFromTheReaderPlaysTheCloseTransition() throws Exception {
		readAndReturn("mango", 10);
		idle(shelf);
		// After 10 seconds away, the overlay must be playing in reverse. Once idled, the animation
		// has ended and the frame is back in mode 0.
		final Object overlay = field(shelf.getShelvesFrame(), "overlay"); // the page flying back onto its cover
		assertTrue((Boolean) field(overlay, "reverse"));
		assertFalse(shelf.isAnimating());
		assertEquals(0, shelf.getShelvesFrame().getMode());
	}

	@Test
	public void quickReturnFromTheReaderShowsTheShelf() throws Exception {
		// With no time away, two idles let any queued steps finish. The mango cover's parent must
		// then be visible, not hidden by a transition.
		readAndReturn("mango", 0);
		idle(shelf);
		idle(shelf);
		assertFalse(shelf.isAnimating());
		assertEquals(0, shelf.getShelvesFrame().getMode());
		assertEquals(View.VISIBLE, ((View) view.getBookAdapter().getItemView(shelfNames().indexOf("mango")).getParent()).getVisibility());
	}

	@Test
	public void menuItemsStartTheirScreens() throws Exception {
		// Entries are indexed by menu position, and null positions are skipped. The menu button is
		// tapped again on each pass because every item click starts a screen.
		final String[] screens = { null, SettingActivity.class.getName(), null, UserFeedbackActivity.class.getName(),
				HelpActivity.class.getName(), AboutActivity.class.getName() };
		for (int i = 0; i < screens.length; i++) {
			if (screens[i] == null) continue;
			tap(com.syvorio.wowreader.R.id.shelf_more);
			((android.widget.GridView) field(field(shelf, "menuPopup"), "itemGrid")).performItemClick(null, i, i);
			assertEquals(screens[i], nextStarted(shelf).getComponent().getClassName());
		}
		tap(com.syvorio.wowreader.R.id.shelf_online);
		assertEquals(com.syvorio.wowreader.bookonline.BookOnlineActivity.class.getName(), nextStarted(shelf).getComponent().getClassName());
		tap(com.syvorio.wowreader.R.id.shelf_open);
		assertEquals(BookOpenActivity.class.getName(), nextStarted(shelf).getComponent().getClassName());
	}

	@Test
	public void backLeavesEditModeFirstThenAsksBeforeClosingTheShelf() throws Exception {
		// The first Back only leaves edit mode. The second asks with the quit dialog; its negative
		// button keeps the shelf open, and after the third Back the positive button finishes it.
		tap(com.syvorio.wowreader.R.id.shelf_edit);
		shelf.onBackPressed();
		assertFalse(shelf.isEditMode());
		assertFalse(shelf.isFinishing());
		shelf.onBackPressed();
		android.app.AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(shelf.getString(com.syvorio.wowreader.R.string.msg_if_quit), shadowOf(ask).getMessage().toString());
		ask.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(shelf);
		assertFalse(ask.isShowing());
		assertFalse(shelf.isFinishing());
		shelf.onBackPressed();
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle(shelf);
		assertTrue(shelf.isFinishing());
	}
}
