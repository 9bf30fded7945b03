/*
 * Exercises the reader's tools end to end under Robolectric with native graphics. Each test
 * creates its own book, opens it from the shelf through `ReaderTestSupport` and acts through taps,
 * button clicks and list rows. It then checks the page number and page text from the text view,
 * toasts, the bookmark database or the search panel, and some tests save window pictures under
 * `target/`. The option singletons are reset before every test so fonts and colours start from
 * their defaults.
 */
package org.geometerplus;

import android.app.Activity;
import android.view.View;

import com.syvorio.wowreader.Launcher;
import com.syvorio.wowreader.R;

import org.geometerplus.android.fbreader.FBReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.geometerplus.ReaderTestSupport.*;
import static org.junit.Assert.*;

/** The reader's tools: menu, contents and bookmarks, search, chapter books, help book. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {
	@org.junit.Before
	public void defaults() throws Exception {
		resetOptions();
	}

	@Test
	public void contentsListsChaptersAndJumps() throws Exception {
		final FBReader r = open(startApp(), epubBook("two.epub")).get();
		menu(r);
		click(r, R.id.top_tool_menu_toc_btn);
		picture(r, "tools-contents");
		// The rows must contain both NCX labels. Clicking "Second" must hide the category page and
		// show a page opening with chapter two's heading.
		final java.util.List<String> rows = texts(r, R.id.category_toc_list_view);
		assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList("First", "Second")));
		clickRow(r, R.id.category_toc_list_view, "Second");
		assertNotEquals(View.VISIBLE, r.findViewById(R.id.category_page).getVisibility());
		assertTrue(pageText(), pageText().startsWith("Second"));
	}

	@Test
	public void bookmarkAddedListedOpenedAndDeleted() throws Exception {
		final FBReader r = open(startApp(), epubBook("two.epub")).get();
		// Two right-edge taps go from page 1 to page 3, and `marked` keeps that page's text for
		// comparison after the jump back.
		tap(r, 0.9f);
		tap(r, 0.9f);
		final String marked = pageText();
		menu(r);
		click(r, R.id.top_tool_menu_bookmark_btn);
		// The first bookmark click gives the success toast and a second click on the same page
		// gives the already-exists toast. Waiting first lets a toast shown after work elsewhere
		// arrive.
		waitFor(() -> r.getString(R.string.ok_bookmark_msg).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		assertEquals(r.getString(R.string.ok_bookmark_msg), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		click(r, R.id.top_tool_menu_bookmark_btn);
		waitFor(() -> r.getString(R.string.exist_bookmark_msg).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		assertEquals(r.getString(R.string.exist_bookmark_msg), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// The centre tap toggles the menu left up by the bookmark clicks. Two left-edge taps then
		// go back from page 3 to page 1, as the assertion checks.
		tap(r, 0.5f);
		tap(r, 0.1f);
		tap(r, 0.1f);
		assertEquals(1, engine().getCurrentPage());
		menu(r);
		click(r, R.id.top_tool_menu_toc_btn);
		click(r, R.id.category_mark_btn);
		picture(r, "tools-bookmarks");
		// Opening the bookmark row containing "3" must return to page 3 with the same text as when
		// it was marked.
		clickRow(r, R.id.category_bookmark_list_view, "3");
		assertEquals(3, engine().getCurrentPage());
		assertEquals(marked, pageText());
		menu(r);
		click(r, R.id.top_tool_menu_toc_btn);
		click(r, R.id.category_mark_btn);
		// With delete mode on, clicking the row removes the bookmark; the database check confirms
		// none is left for the current book.
		click(r, R.id.bookmark_del_btn);
		clickRow(r, R.id.category_bookmark_list_view, "3");
		idle();
		assertTrue(org.geometerplus.library.BooksDatabase.getInstance().loadBookmarks(org.geometerplus.app.core.BookApp.getInstance().getCurrentBook().getId()).isEmpty());
	}

	@Test
	public void searchListsEachHitWithItsPage() throws Exception {
		final FBReader r = open(startApp(), epubBook("two.epub")).get();
		// Steps forward one page at a time until a page begins with "Second", so `second` is the
		// page where chapter two starts. It then goes back to page 1 so the jump from the search
		// result is visible.
		int second = 1;
		while (!pageText().startsWith("Second")) {
			engine().gotoPage(++second);
		}
		engine().gotoPage(1);
		menu(r);
		click(r, R.id.top_tool_menu_search_btn);
		final View panel = org.geometerplus.android.fbreader.ControlPanelManager.getInstance().getSearchView();
		((android.widget.EditText) panel.findViewById(R.id.search_keyword)).setText("apple");
		panel.findViewById(R.id.left_search_btn).performClick();
		final android.widget.ListView list = (android.widget.ListView) panel.findViewById(R.id.search_result_list_view);
		// Waits until the adapter is set and all three result rows are laid out.
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3);
		picture(r, "tools-search");
		final java.util.List<String> rows = Launcher.texts(list);
		assertEquals(3, list.getAdapter().getCount());
		// Texts 0, 2 and 4 are taken as the three rows' page labels. Page 1 is the apple in
		// chapter one, and the chapter-two page holds both of its apples.
		assertEquals(java.util.Arrays.asList("Page 1", "Page " + second, "Page " + second), java.util.Arrays.asList(rows.get(0), rows.get(2), rows.get(4)));
		assertTrue(Launcher.texts(panel).contains("1-3/3"));
		// Clicking the third row (position 2) must jump to chapter two's page and leave exactly
		// one mark in the engine.
		list.performItemClick(list.getChildAt(2), 2, 0);
		idle();
		assertEquals(second, engine().getCurrentPage());
		assertEquals(1, engine().getMarks().size());
		// a search panel built later lists the saved hits, each once
		((org.geometerplus.android.fbreader.SearchControlPanel) panel).onResultsChanged(0, 0);
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void searchWithoutHitSaysSo() throws Exception {
		final FBReader r = open(startApp(), epubBook("two.epub")).get();
		menu(r);
		click(r, R.id.top_tool_menu_search_btn);
		final View panel = org.geometerplus.android.fbreader.ControlPanelManager.getInstance().getSearchView();
		((android.widget.EditText) panel.findViewById(R.id.search_keyword)).setText("zebra");
		panel.findViewById(R.id.left_search_btn).performClick();
		// A word found nowhere must show the no-results text and leave no marks.
		waitFor(() -> Launcher.texts(panel).contains(r.getString(R.string.search_text_no_results)));
		assertTrue(Launcher.texts(panel).contains(r.getString(R.string.search_text_no_results)));
		assertTrue(engine().getMarks().isEmpty());
	}

	@Test
	public void menuShowsAndHidesByTapAndMenuKey() throws Exception {
		final FBReader r = open(startApp(), epubBook("two.epub")).get();
		final View menu = r.findViewById(R.id.top_tool_menu);
		// The centre tap shows the menu, a second centre tap hides it, and the menu key shows it
		// again. Page 1 proves none of these turned a page.
		tap(r, 0.5f);
		assertEquals(View.VISIBLE, menu.getVisibility());
		tap(r, 0.5f);
		assertNotEquals(View.VISIBLE, menu.getVisibility());
		r.onKeyDown(android.view.KeyEvent.KEYCODE_MENU, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MENU));
		idle();
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertEquals(1, engine().getCurrentPage());
	}

	@Test
	public void chapterBookMovesToNextChapter() throws Exception {
		// A chapter book is a folder with a JSON record listing chapters by seq and title, plus
		// one text file per chapter named `<seq>.lts`, each here holding 30 lines. The book is
		// opened through the record file.
		final java.io.File folder = new java.io.File(booksDir(), "serial");
		folder.mkdirs();
		final java.io.File record = new java.io.File(folder, "serial.ltb");
		java.nio.file.Files.write(record.toPath(), "{\"name\":\"Serial\",\"content\":[{\"seq\":1,\"title\":\"One\"},{\"seq\":2,\"title\":\"Two\"}]}".getBytes("UTF-8"));
		for (int n = 1; n <= 2; n++) {
			final StringBuilder text = new StringBuilder();
			for (int i = 0; i < 30; i++) {
				text.append("Chapter ").append(n).append(" line ").append(i).append(" of the serial.\n");
			}
			java.nio.file.Files.write(new java.io.File(folder, n + ".lts").toPath(), text.toString().getBytes("UTF-8"));
		}
		final FBReader r = open(startApp(), record).get();
		assertTrue(pageText(), pageText().startsWith("Chapter 1"));
		// The page count is read once. With N pages, N-1 right-edge taps reach the last page and
		// the Nth goes past it, which must bring in chapter 2. The test then waits for the chapter
		// change and the new pagination.
		for (int i = engine().getPageCount(); i > 0; i--) {
			tap(r, 0.9f);
		}
		waitFor(() -> org.geometerplus.app.core.BookApp.getInstance().Model.getChapter() == 2);
		waitPaged();
		assertEquals(2, org.geometerplus.app.core.BookApp.getInstance().Model.getChapter());
		assertTrue(pageText(), pageText().startsWith("Chapter 2"));
	}

	@Test
	public void helpBookOpensFromAssets() throws Exception {
		final FBReader r = open(startApp(), textBook("plain.txt", 20)).get();
		// the widget's message 14 is where the code opens the help book
		((org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget) widget(r)).getMessageHandler().sendEmptyMessage(14);
		// The help book is recognised by its title, which must become the current book's title
		// once the message has been handled.
		waitFor(() -> "WowReader Help".equals(org.geometerplus.app.core.BookApp.getInstance().getCurrentBook().getTitle()));
		waitPaged();
		assertEquals("WowReader Help", org.geometerplus.app.core.BookApp.getInstance().getCurrentBook().getTitle());
		picture(r, "tools-help");
	}
}
