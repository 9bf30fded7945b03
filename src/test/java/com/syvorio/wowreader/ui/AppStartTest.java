/*
 * Tests the app's start under Robolectric with no store server: the application's default settings
 * and reader library, the splash activity scanning the external books folder into the book
 * database and opening the bookshelf, and that a second start adds no duplicates. Helpers write a
 * plain text file and a minimal EPUB into that folder, and runSplash drives the looper until the
 * splash starts its next activity. Before each test the library and database singletons are
 * cleared, so each test reads only its own files.
 */
package com.syvorio.wowreader.ui;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.syvorio.wowreader.Launcher;
import com.syvorio.wowreader.WowReaderApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.geometerplus.library.Book;
import org.geometerplus.library.BooksDatabase;
import org.geometerplus.library.Library;
import org.geometerplus.zlibrary.core.library.BaseLibrary;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: application set-up, splash, local library, usage statistics. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/** The library and the database are process-wide singletons: each test starts without them. */
	@org.junit.Before
	public void forgetSingletons() throws Exception {
		// setAccessible lets the private static fields be set to null through reflection.
		for (Object[] f : new Object[][] { { Library.class, "instance" }, { BooksDatabase.class, "ourInstance" } }) {
			final java.lang.reflect.Field field = ((Class) f[0]).getDeclaredField((String) f[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	static File booksFolder() {
		// The folder sits under external storage at wowResource/book and is created when missing;
		// mkdirs just returns false when it already exists.
		final File folder = new File(Environment.getExternalStorageDirectory(), "wowResource/book");
		folder.mkdirs();
		return folder;
	}

	static void writeEpub(File file, String title, String author) throws Exception {
		// Builds a minimal EPUB: a mimetype entry, a container.xml pointing at OEBPS/content.opf,
		// an OPF with title, creator and language metadata and a one-item spine, and one XHTML
		// chapter. Title and author go into the XML unescaped, so they must not contain markup
		// characters.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("mimetype"));
			zip.write("application/epub+zip".getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("META-INF/container.xml"));
			zip.write(("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>").getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("OEBPS/content.opf"));
			zip.write(("<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title>"
					+ "<dc:creator>" + author + "</dc:creator><dc:language>en</dc:language></metadata>"
					+ "<manifest><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
					+ "<spine><itemref idref=\"c1\"/></spine></package>").getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("OEBPS/c1.xhtml"));
			zip.write("<html><body><p>Chapter one.</p></body></html>".getBytes("UTF-8"));
		}
	}

	static void placeTwoBooks() throws Exception {
		final File folder = booksFolder();
		// The text file carries no metadata; the splash test expects its title to be its file name
		// without the extension, "notes".
		try (FileOutputStream out = new FileOutputStream(new File(folder, "notes.txt"))) {
			out.write("Plain text book.".getBytes("UTF-8"));
		}
		writeEpub(new File(folder, "story.epub"), "The Long Road", "Ann Writer");
	}

	/** Runs the splash until it opens the bookshelf; returns the intent it started. */
	static Intent runSplash() throws Exception {
		final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// Up to 200 turns, each advancing the looper 100 ms and then sleeping 20 ms, so about 20 s
		// of looper time before the test gives up.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			final Intent next = shadowOf(splash.get()).getNextStartedActivity();
			if (next != null) {
				// When the shelf intent appears, the splash's progress bar must read 7.
				assertEquals(7, splash.get().loadingBar.getProgress());
				return next;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the splash did not open the bookshelf");
	}

	@Test
	public void applicationSetsUpConfigAndReaderLibrary() {
		// Both values are read back through the application's getValue after its start.
		assertEquals("2D", WowReaderApplication.getInstance().getValue("page_flipping"));
		assertEquals("1", WowReaderApplication.getInstance().getValue("page_formatting"));
		assertNotNull(BaseLibrary.getInstance());
	}

	@Test
	public void splashScansTheBooksFolderAndOpensTheShelf() throws Exception {
		placeTwoBooks();
		final Intent shelf = runSplash();
		assertEquals(MovableBookShelvesActivity.class.getName(), shelf.getComponent().getClassName());

		final List<String> titles = new ArrayList<String>();
		for (Object o : BooksDatabase.getInstance().loadBookEntries()) {
			titles.add(((Book) o).getTitle());
		}
		assertEquals(2, titles.size());
		assertTrue(titles.contains("notes"));
		assertTrue(titles.contains("The Long Road"));
		final Book epub = Book.getByFile(org.geometerplus.zlibrary.core.filesystem.BaseFile.byPath(
				new File(booksFolder(), "story.epub").getPath()));
		assertEquals("Ann Writer", ((org.geometerplus.library.Author) epub.authors().get(0)).displayName);
		// Usage statistics are checked through the log: the splash's onResume must appear under
		// the ActivityStats tag.
		assertTrue(ShadowLog.getLogsForTag("ActivityStats").toString().contains("onResume " + SplashActivity.class.getName()));
	}

	@Test
	public void aSecondStartAddsNoDuplicates() throws Exception {
		placeTwoBooks();
		runSplash();
		runSplash();
		// After a second scan of the same two files, both the database's entries and the library's
		// list still hold 2.
		assertEquals(2, BooksDatabase.getInstance().loadBookEntries().size());
		assertEquals(2, Library.getInstance().getAllBooks(true).size());
	}
}
