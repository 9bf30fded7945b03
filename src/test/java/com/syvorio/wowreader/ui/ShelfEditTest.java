/*
 * Robolectric tests of editing and filtering the shelf that ShelfTestBase launches, through its
 * inherited shelf, view and helper methods. Menus and views are reached through private fields by
 * reflection and driven with performItemClick or raw MotionEvents. Each action that posts work is
 * followed by idle, twice where the first pass posts more. Counts of 5 and 6 include the help book
 * the shelf adds.
 */
package com.syvorio.wowreader.ui;

import android.content.Intent;
import android.view.View;

import java.io.File;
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

/** The bookshelf from the app's start: the edit menu over the shelf, edit and delete, drag, the letter index, card events and a PDF book. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShelfSystem.StartIfNeeded.class)
public class ShelfEditTest extends ShelfTestBase {
	@Test
	public void editModeDeletesTheSelectedBook() throws Exception {
		((Book) view.getBookAdapter().getBooks().get(shelfNames().indexOf("zebra"))).save(); // read once: in the database
		tap(com.syvorio.wowreader.R.id.shelf_edit);
		// In edit mode the tap selects zebra; the edit menu item at position 2 then asks for
		// confirmation.
		tapBook("zebra");
		idle(shelf);
		final android.widget.GridView menu = (android.widget.GridView) field(field(shelf, "editMenu"), "gridView");
		menu.performItemClick(null, 2, 2);
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle(shelf);
		idle(shelf);
		assertFalse(shelfNames().contains("zebra"));
		assertTrue(shelfNames().contains("apple"));
		// Deleting removes the book from the shelf, the file from disk and its database row, which
		// the earlier save created.
		assertFalse(new java.io.File(bookDir(), "zebra.txt").exists());
		assertNull(org.geometerplus.library.BooksDatabase.getInstance().loadBookByFile(
				org.geometerplus.zlibrary.core.filesystem.BaseFile.byPath(new java.io.File(bookDir(), "zebra.txt").getPath())));
	}

	@Test
	public void shelfReachesTheNavigationBarAndTheEditMenuShowsOverIt() throws Exception {
		final View grid = (View) field(view, "shelfView"), navi = shelf.findViewById(com.syvorio.wowreader.R.id.shelf_navibar);
		final View menu = shelf.findViewById(com.syvorio.wowreader.R.id.book_online_edit_menu);
		// The grid's bottom edge must meet the navigation bar's top.
		assertEquals(top(navi), top(grid) + grid.getHeight());
		tap(com.syvorio.wowreader.R.id.shelf_edit);
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertTrue(menu.getHeight() > 0);
		// The edit menu ends exactly on the navigation bar while the grid keeps its height, so the
		// menu covers the grid's lower part instead of shrinking it.
		assertEquals(top(navi), top(menu) + menu.getHeight());
		assertEquals(top(navi), top(grid) + grid.getHeight());
	}

	static int top(View v) {
		// Window coordinates make views in different parents comparable; index 1 holds y.
		final int[] xy = new int[2];
		v.getLocationInWindow(xy);
		return xy[1];
	}

	@Test
	public void dragInEditModeMovesABookAndARestartKeepsTheOrder() throws Exception {
		tap(com.syvorio.wowreader.R.id.shelf_edit);
		final List<String> before = shelfNames();
		final View from = (View) view.getBookAdapter().getItemView(0).getParent();
		final View to = (View) view.getBookAdapter().getItemView(2).getParent();
		final View grid = (View) field(view, "shelfView");
		// Centers of the first and third cells, taken from their left and top within their parent.
		final int x0 = from.getLeft() + from.getWidth() / 2, y0 = from.getTop() + from.getHeight() / 2;
		final int x1 = to.getLeft() + to.getWidth() / 2, y1 = to.getTop() + to.getHeight() / 2;
		grid.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x0, y0, 0));
		// A long click on the pressed cell starts the drag; the move and release then carry it to
		// the third cell.
		from.performLongClick();
		grid.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 100, android.view.MotionEvent.ACTION_MOVE, x1, y1, 0));
		grid.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 200, android.view.MotionEvent.ACTION_UP, x1, y1, 0));
		idle(shelf);
		// Moving item 0 into slot 2 shifts the former item 1 into slot 0.
		assertEquals(before.get(0), shelfNames().get(2));
		assertEquals(before.get(1), shelfNames().get(0));
		// a restart (a new library) keeps the order
		final List<String> dragged = shelfNames();
		// Finishing and relaunching with no new books builds a new shelf; view is fetched again
		// because the old one belonged to the finished activity.
		shelf.finish();
		placeBooks();
		shelf = launchShelf();
		view = (com.syvorio.wowreader.view.MovableBookShelfView) field(shelf, "shelfView");
		assertEquals(dragged, shelfNames());
	}
	@Test
	public void letterIndexFiltersTheShelf() throws Exception {
		tap(com.syvorio.wowreader.R.id.shelf_more);
		final android.widget.GridView items = (android.widget.GridView) field(field(shelf, "menuPopup"), "itemGrid");
		items.performItemClick(null, 0, 0); // search
		idle(shelf);
		final com.syvorio.wowreader.view.ShortcutSearchView index = (com.syvorio.wowreader.view.ShortcutSearchView) field(shelf, "shortcutSearchView");
		final int h = (Integer) field(index, "mHeight");
		// With h = 20 px and 18 dp = 36 px, y = 20 + 36 + 20 + 10 = 86, half a slot into the slot
		// that starts after h + 18 dp + h.
		final int y = h + DensityHelper.getInstance().dpToPx(18) + h + h / 2; // slot 1: "a"
		index.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 2, y, 0));
		index.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 2, y, 0));
		idle(shelf);
		assertEquals(Arrays.asList("apple"), shelfNames()); // not zebra and mango, which only hold an "a"
		// a letter without books: an empty shelf
		final int y2 = y + ('q' - 'a') * h;
		index.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 2, y2, 0));
		index.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 2, y2, 0));
		idle(shelf);
		assertEquals(Arrays.asList(), shelfNames());
		// Back clears the letter filter and brings every book back.
		shelf.onBackPressed();
		idle(shelf);
		assertEquals(5, shelfNames().size()); // with the help book
	}

	@Test
	public void searchPanelFindsBooksByTitleAndPinyinInitials() throws Exception {
		// Adds and loads a book with a Chinese title, for six books in all.
		java.nio.file.Files.write(new File(bookDir(), "山中岁月.txt").toPath(), "山中岁月".getBytes("UTF-8"));
		shelf.startRefreshAll();
		idle(shelf);
		tap(com.syvorio.wowreader.R.id.shelf_more);
		((android.widget.GridView) field(field(shelf, "menuPopup"), "itemGrid")).performItemClick(null, 0, 0); // search
		idle(shelf);
		final android.widget.EditText keyword = (android.widget.EditText) shelf.findViewById(com.syvorio.wowreader.R.id.bookshelf_search_keyword);
		assertTrue(keyword.isShown());
		// The shelf filters as the text changes; ango matches only inside mango.
		keyword.setText("ango");
		idle(shelf);
		assertEquals(Arrays.asList("mango"), shelfNames());
		// szsy must match the Chinese title by the initials of its syllables.
		keyword.setText("szsy");
		idle(shelf);
		assertEquals(Arrays.asList("山中岁月"), shelfNames());
		// Back hides the search panel and restores all six books.
		shelf.onBackPressed();
		idle(shelf);
		assertFalse(keyword.isShown());
		assertEquals(6, shelfNames().size());
	}

	@Test
	public void cardRemovedEmptiesTheShelfAndMountedRefillsIt() throws Exception {
		// The resource folder two levels above bookDir is renamed away, so the books are really
		// gone and not only reported gone.
		final File card = new File(bookDir().getParentFile().getParentFile(), "wowResource"), away = new File(card.getPath() + ".away");
		assertTrue(card.renameTo(away));
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
		// The removed state and the eject broadcast together make the shelf show msg_no_sd and
		// empty itself.
		shelf.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, android.net.Uri.parse("file:///sdcard")));
		idle(shelf);
		idle(shelf);
		assertEquals(shelf.getString(com.syvorio.wowreader.R.string.msg_no_sd), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(0, shelfNames().size());
		// Renaming the folder back, with a mounted state and a mounted broadcast, refills the
		// shelf.
		assertTrue(away.renameTo(card));
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		shelf.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, android.net.Uri.parse("file:///sdcard")));
		idle(shelf);
		idle(shelf);
		assertEquals(5, shelfNames().size()); // with the help book
	}

	@Test
	public void tapOnAPdfOpensThePdfViewer() throws Exception {
		// PDFBox's resource loader is initialized before it writes; the one-page document is saved
		// straight into the book folder.
		com.tom_roush.pdfbox.android.PDFBoxResourceLoader.init(shelf);
		try (com.tom_roush.pdfbox.pdmodel.PDDocument pdf = new com.tom_roush.pdfbox.pdmodel.PDDocument()) {
			pdf.addPage(new com.tom_roush.pdfbox.pdmodel.PDPage());
			pdf.save(new java.io.File(bookDir(), "paper.pdf"));
		}
		shelf.startRefreshAll();
		idle(shelf);
		tapBook("paper");
		final Intent started = nextStarted(shelf);
		// A PDF opens in PDFViewerActivity rather than FBReader, and its data path must be the
		// file's full path, not just a matching end.
		assertEquals(com.googlecode.ixmedor.PDFViewerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(new java.io.File(bookDir(), "paper.pdf").getPath(), started.getData().getPath());
	}
}
