/*
 * Drives the file browser opened from the shelf's open button: walking storage to a nested folder,
 * the details screen of an EPUB, importing one book with its overwrite prompt, and importing a
 * whole folder or an empty one. start calls placeBooks, copies the help EPUB from the app's assets
 * into novels/deep on external storage, launches the shelf and builds the browser from the intent
 * the open button started. tapRow and longTapRow find a visible row by its text and click it
 * through the list. idle, nextStarted, bookDir and field come from ShelfSystem.
 */
package com.syvorio.wowreader.ui;

import android.widget.ListView;

import com.syvorio.wowreader.Launcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static com.syvorio.wowreader.ui.ShelfSystem.*;
import static org.junit.Assert.*;

/** Browsing storage, the book details, importing one book or a folder, from the shelf's open button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShelfSystem.StartIfNeeded.class)
public class BookImportTest {
	/**
	 * Set in start for each test: the shelf, the browser started from it, and the novels/deep
	 * folder that holds guide.epub.
	 */
	MovableBookShelvesActivity shelf;
	BookOpenActivity browser;
	File novels;

	@Before
	public void start() throws Exception {
		placeBooks("apple");
		novels = new File(android.os.Environment.getExternalStorageDirectory(), "novels/deep");
		novels.mkdirs();
		java.nio.file.Files.copy(new File("src/main/assets/data/help/MiniHelp.en_US.epub").toPath(), new File(novels, "guide.epub").toPath());
		shelf = launchShelf();
		shelf.findViewById(com.syvorio.wowreader.R.id.shelf_open).performClick();
		browser = (BookOpenActivity) Robolectric.buildActivity(BookOpenActivity.class, nextStarted(shelf)).setup().get();
		idle(browser);
	}

	/**
	 * Texts of the list's laid-out rows, flattened in view order.
	 */
	List<String> rows(int listId) {
		return Launcher.texts(browser.findViewById(listId));
	}

	void longTapRow(int listId, String text) throws Exception {
		final ListView list = (ListView) browser.findViewById(listId);
		// Only laid-out children are searched, so the row must be on screen. The position passed
		// is the child index plus the first visible position (child 1 with 0 first visible gives
		// 1), and the id is the child index.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Launcher.texts(list.getChildAt(i)).contains(text)) {
				list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i + list.getFirstVisiblePosition(), i);
				idle(browser);
				return;
			}
		}
		fail(text + " not in " + Launcher.texts(list));
	}

	void tapRow(int listId, String text) throws Exception {
		final ListView list = (ListView) browser.findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Launcher.texts(list.getChildAt(i)).contains(text)) {
				// Clicks through the list the same way longTapRow long-clicks, with the same
				// position rule.
				list.performItemClick(list.getChildAt(i), i + list.getFirstVisiblePosition(), i);
				idle(browser);
				return;
			}
		}
		fail(text + " not in " + Launcher.texts(list));
	}

	void openCard() throws Exception {
		final ListView tree = (ListView) browser.findViewById(com.syvorio.wowreader.R.id.file_tree_list);
		tree.performItemClick(tree.getChildAt(2), 2, 2); // the card (0: local library, 1: "/")
		idle(browser);
	}

	ReadAndImportActivity openDetails() throws Exception {
		openCard();
		tapRow(com.syvorio.wowreader.R.id.filepath_list, "novels");
		tapRow(com.syvorio.wowreader.R.id.filepath_list, "deep");
		tapRow(com.syvorio.wowreader.R.id.filepath_list, "guide.epub");
		// Tapping the file starts the details activity, which is built here from the recorded
		// intent.
		final ReadAndImportActivity details = (ReadAndImportActivity) Robolectric.buildActivity(ReadAndImportActivity.class, nextStarted(browser)).setup().get();
		idle(details);
		return details;
	}

	@Test
	public void browsesToANestedFolderWithTheFilesTypeSizeAndTime() throws Exception {
		openCard();
		assertTrue(rows(com.syvorio.wowreader.R.id.filepath_list).contains("novels"));
		tapRow(com.syvorio.wowreader.R.id.filepath_list, "novels");
		tapRow(com.syvorio.wowreader.R.id.filepath_list, "deep");
		final File guide = new File(novels, "guide.epub");
		// After the Back row, a file row shows its name, type, formatted size and last-change
		// date-time, in that order; the expected values are computed the same way from the copied
		// file.
		assertEquals(java.util.Arrays.asList("Back", "guide.epub", "epub", android.text.format.Formatter.formatFileSize(browser, guide.length()),
				java.text.DateFormat.getDateTimeInstance().format(new java.util.Date(guide.lastModified()))), rows(com.syvorio.wowreader.R.id.filepath_list));
		tapRow(com.syvorio.wowreader.R.id.filepath_list, "Back");
		// Back from deep returns to novels, whose only entry in this test is deep.
		assertEquals(java.util.Arrays.asList("Back", "deep"), rows(com.syvorio.wowreader.R.id.filepath_list));
	}

	@Test
	public void detailsShowTheEpubWithItsLabelsAndImportPutsItOnTheShelf() throws Exception {
		final ReadAndImportActivity details = openDetails();
		final List<String> texts = Launcher.texts(details.getWindow().getDecorView());
		// Title, author, language and description come from the help EPUB's own metadata; the path
		// is that of the copy in novels/deep.
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("WowReader Help", "WowReader", "English", "How to use WowReader.", "epub", new File(novels, "guide.epub").getPath())));
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Book info", "Title", "Authors", "Language", "File info", "Type", "Size", "Modified")));
		importAndAnswer(details, android.content.DialogInterface.BUTTON_POSITIVE);
		assertTrue(new File(bookDir(), "guide.epub").exists());
		idle(shelf);
		assertTrue(shelfNames().contains("guide"));
	}

	void importAndAnswer(ReadAndImportActivity details, int button) throws Exception {
		details.findViewById(com.syvorio.wowreader.R.id.book_info_button_import).performClick();
		// The first dialog's positive button confirms the import. When the book is already there,
		// a second dialog follows and gets the given button; 0 means no second dialog is expected.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle(details);
		if (button != 0) {
			org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			idle(details);
		}
	}

	List<String> shelfNames() throws Exception {
		final List<String> out = new ArrayList<String>();
		// Reads the shelf's private shelfView through field and lists its books' file names
		// without extension, so guide.epub gives guide.
		for (Object b : ((com.syvorio.wowreader.view.MovableBookShelfView) field(shelf, "shelfView")).getBookAdapter().getBooks()) {
			out.add(((org.geometerplus.library.Book) b).file.getNameWithoutExtension());
		}
		return out;
	}

	@Test
	public void importingAgainAsksThenKeepsOrReplaces() throws Exception {
		final ReadAndImportActivity details = openDetails();
		importAndAnswer(details, 0);
		final File copy = new File(bookDir(), "guide.epub");
		// Setting the copy's time to 1000 ms marks it: a kept file stays at 1000, while a replaced
		// one gets a later time.
		copy.setLastModified(1000);
		importAndAnswer(details, android.content.DialogInterface.BUTTON_NEGATIVE); // keep the one there
		assertEquals(1000, copy.lastModified());
		importAndAnswer(details, android.content.DialogInterface.BUTTON_POSITIVE); // replace it
		assertTrue(copy.lastModified() > 1000);
	}

	@Test
	public void importsAFolderOfThreeBooks() throws Exception {
		final File three = new File(novels.getParentFile(), "three");
		three.mkdirs();
		// Three text files, bee.txt, cat.txt and dog.txt, go into novels/three, next to deep.
		for (String name : new String[] { "bee", "cat", "dog" }) {
			java.nio.file.Files.write(new File(three, name + ".txt").toPath(), ("The " + name + ".").getBytes());
		}
		openCard();
		tapRow(com.syvorio.wowreader.R.id.filepath_list, "novels");
		// A long tap on a folder row asks to import the whole folder, and the positive button
		// agrees.
		longTapRow(com.syvorio.wowreader.R.id.filepath_list, "three");
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// The browser is idled twice before the toast is read, giving the folder import and its
		// result two rounds of the looper.
		idle(browser);
		idle(browser);
		// The success text is formatted with the folder's File object, whose string form is its
		// full path.
		assertEquals(browser.getString(com.syvorio.wowreader.R.string.import_book_directory_ok, three), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		idle(shelf);
		assertTrue(shelfNames().containsAll(java.util.Arrays.asList("bee", "cat", "dog")));
	}

	@Test
	public void anEmptyFolderGivesTheCodesMessage() throws Exception {
		new File(novels.getParentFile(), "empty").mkdirs();
		openCard();
		tapRow(com.syvorio.wowreader.R.id.filepath_list, "novels");
		longTapRow(com.syvorio.wowreader.R.id.filepath_list, "empty");
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle(browser);
		idle(browser);
		// The failure text for an empty folder uses only the folder's name, unlike the success
		// text's full path.
		assertEquals(browser.getString(com.syvorio.wowreader.R.string.import_book_directory_failed, "empty"), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
