/*
 * Builds the books the reader tests open and drives the app in Robolectric. The book helpers write
 * a plain-text book or a two-chapter EPUB into the books folder on emulated external storage.
 * `startApp` brings up the shelf, and `open` hands a book to FBReader with the shelf's intent,
 * then polls the main looper until that book is the model and is paginated. Tests then act through
 * synthetic taps, clicks and list-row clicks, and read the result through the text view of the
 * `BookApp` singleton. Every action ends with `idle()`, so work it posts has run before the next
 * assertion. `resetOptions` should run before each test because the option singletons are static
 * and outlive a test.
 */
package org.geometerplus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.syvorio.wowreader.Launcher;
import com.syvorio.wowreader.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.app.core.BookApp;
import org.geometerplus.app.core.TextSearchEngine;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Books for the reader tests, the shelf's intent to FBReader, taps, and page pictures. */
final class ReaderTestSupport {
	static File booksDir() {
		// Every book helper writes into this folder, so it is created on each call; when it
		// already exists, `mkdirs` simply returns false.
		final File dir = new File(Environment.getExternalStorageDirectory(), "wowResource/book");
		dir.mkdirs();
		return dir;
	}

	/** A plain-text book of the given number of numbered lines. */
	static File textBook(String name, int lines) throws Exception {
		final StringBuilder text = new StringBuilder();
		for (int i = 0; i < lines; i++) {
			text.append("Line ").append(i).append(" of the plain book has some words in it.\n");
		}
		final File file = new File(booksDir(), name);
		java.nio.file.Files.write(file.toPath(), text.toString().getBytes("UTF-8"));
		return file;
	}

	/** An EPUB of two chapters ("First" and "Second"); "apple" occurs three times. */
	static File epubBook(String name) throws Exception {
		final File file = new File(booksDir(), name);
		// The container points at `OEBPS/content.opf`, whose spine orders c1 before c2. The NCX
		// labels "First" and "Second" are the rows the contents test looks for. "apple" occurs
		// once in c1's opening paragraph and twice in c2's, which gives the three hits.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			put(zip, "mimetype", "application/epub+zip");
			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Two Chapters</dc:title><dc:language>en</dc:language></metadata>"
				+ "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
				+ "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
			put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
				+ "<navPoint id=\"p1\" playOrder=\"1\"><navLabel><text>First</text></navLabel><content src=\"c1.xhtml\"/></navPoint>"
				+ "<navPoint id=\"p2\" playOrder=\"2\"><navLabel><text>Second</text></navLabel><content src=\"c2.xhtml\"/></navPoint></navMap></ncx>");
			put(zip, "OEBPS/c1.xhtml", chapter("First", "An apple starts the first chapter.", 40));
			put(zip, "OEBPS/c2.xhtml", chapter("Second", "The second chapter has an apple and another apple.", 40));
		}
		return file;
	}

	/**
	 * The heading repeats the title, so a page that begins chapter two starts with "Second", which
	 * the tests check with `pageText`. The title is put in unescaped, so it must be plain text.
	 * With 40 filler paragraphs per chapter the book runs to several pages, and the bookmark test
	 * reaches page 3.
	 */
	private static String chapter(String title, String first, int paragraphs) {
		final StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + first + "</p>");
		for (int i = 0; i < paragraphs; i++) {
			body.append("<p>").append(title).append(" paragraph ").append(i).append(" goes on with plain words.</p>");
		}
		return body.append("</body></html>").toString();
	}

	private static void put(ZipOutputStream zip, String name, String text) throws Exception {
		// Each call writes one complete entry and closes it before the next `putNextEntry`; the
		// entry order is the order of the calls.
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
		zip.closeEntry();
	}

	/** Starts the app from the launcher (the shelf comes up); returns the shelf. */
	static Activity startApp() throws Exception {
		return Launcher.launch(10000);
	}

	/**
	 * Opens the book in FBReader as the shelf does (open mode 1, the shelf's intent), and waits for
	 * its first page.
	 */
	static ActivityController<FBReader> open(Activity shelf, File book) throws Exception {
		// The same view intent the shelf sends, with its class set to FBReader; `buildActivity`
		// makes it the activity's intent.
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + book.getPath())).setClass(shelf, FBReader.class);
		// Set before `setup()`, so the mode is already in place when the activity's lifecycle
		// runs.
		org.geometerplus.library.Library.getInstance().setOpenMode(1);
		final ActivityController<FBReader> reader = Robolectric.buildActivity(FBReader.class, intent).setup();
		// Stops waiting as soon as a dialog appears as well, so a failed open ends the wait early.
		// The controller is returned either way, and the caller's assertions fail afterwards.
		waitFor(() -> showing(book) || org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
		waitPaged();
		return reader;
	}

	/** Whether the reader holds this book's text. */
	static boolean showing(File book) {
		final BookApp app = BookApp.getInstance();
		// False while no `BookApp` or model exists yet. Paths are compared as strings, so the same
		// file reached by another path does not match.
		return app != null && app.Model != null && book.getPath().equals(app.Model.book.file.getPath());
	}

	/** Runs the main looper until the open book is paginated. */
	static void waitPaged() throws Exception {
		// At most 100 rounds, each running the looper and then sleeping 50 ms. When time runs out
		// it returns without failing. The final `idle` runs whatever the last round posted.
		for (int i = 0; i < 100; i++) {
			idle();
			final BookApp app = BookApp.getInstance();
			if (app != null && app.Model != null && app.getTextView().isPaged()) {
				break;
			}
			Thread.sleep(50);
		}
		idle();
	}

	/** Runs the main looper while work on other threads goes on, until the condition holds (5 s at most). */
	static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
		// The condition is tested before every round, so one already true costs only the final
		// `idle`. A timeout returns quietly, and callers assert afterwards.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(50);
		}
		idle();
	}

	static void idle() {
		// Moves the paused main looper's clock 300 ms ahead and runs everything due by then,
		// including delayed posts shorter than that.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
	}

	static TextSearchEngine engine() {
		return BookApp.getInstance().getTextView();
	}

	static View widget(Activity reader) {
		return reader.findViewById(R.id.main_view);
	}

	/** A tap at a fraction of the widget's width, halfway down. */
	static void tap(Activity reader, float fraction) {
		final View v = widget(reader);
		// `x` is a share of the width and `y` the middle: on a 480-pixel-wide widget, 0.9 gives x
		// = 432 (the right edge, which turns forward), 0.1 gives 48 (back) and 0.5 the centre
		// (menu).
		final float x = v.getWidth() * fraction, y = v.getHeight() / 2f;
		final long t = SystemClock.uptimeMillis();
		// DOWN and UP at the same point 50 ms apart make a short tap without movement.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** The text of the page shown (its first characters). */
	static String pageText() {
		// Reads up to 40 characters from where the current page starts (its paragraph and
		// element), so `startsWith` checks see the page's first words.
		final org.geometerplus.zlibrary.text.view.TextCursor c = engine().getStartCursor();
		return engine().getTextFragment(c.getParagraphIndex(), c.getElementIndex(), 40);
	}

	/** Draws the reader's window into target/NAME.png and returns the picture. */
	static Bitmap picture(Activity activity, String name) throws Exception {
		final View v = activity.getWindow().getDecorView();
		// The decor view must already be laid out; `createBitmap` throws on a zero width or
		// height. PNG ignores the quality of 100. The file under `target/` in the working
		// directory is overwritten on every run.
		final Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return b;
	}

	/** Font and colour options are cached by static singletons: each test starts with the defaults. */

	static void resetOptions() throws Exception {
		// Clearing each class's static field named `instance` means nothing cached by an earlier
		// test is reused. If the field is renamed, `getDeclaredField` throws
		// `NoSuchFieldException`.
		for (Class<?> c : new Class<?>[] { org.geometerplus.zlibrary.text.view.style.TextStyleCollection.class, com.syvorio.wowreader.config.ColorProfileConfig.class }) {
			final java.lang.reflect.Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		// The config is set up again against this test's application once the caches are cleared.
		org.geometerplus.zlibrary.core.options.Config.init(org.robolectric.RuntimeEnvironment.getApplication());
	}

	static void click(Activity a, int id) {
		final View v = a.findViewById(id);
		// A missing id fails as an assertion instead of a NullPointerException; `performClick`
		// runs the listener at once, and `idle` runs what it posted.
		assertNotNull(v);
		v.performClick();
		idle();
	}

	/** A tap in the middle of the page shows the menu (a second one when the first hid it). */

	static void menu(Activity a) {
		// A centre tap toggles the menu. If the menu was already up, the first tap hid it and the
		// second brings it back; the assertion covers both cases.
		tap(a, 0.5f);
		if (a.findViewById(R.id.top_tool_menu).getVisibility() != View.VISIBLE) {
			tap(a, 0.5f);
		}
		assertEquals(View.VISIBLE, a.findViewById(R.id.top_tool_menu).getVisibility());
	}

	/** Clicks the list row showing the text. */

	static void clickRow(Activity a, int listId, String text) {
		clickRow(a.getWindow().getDecorView(), listId, text);
	}

	static void clickRow(View root, int listId, String text) {
		// Only rows currently laid out are searched, and the first row whose text contains the
		// string wins, so "3" matches any row showing a 3. The click position adds
		// `getFirstVisiblePosition`, so it is the adapter position even when the list is scrolled.
		final android.widget.ListView list = (android.widget.ListView) root.findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Launcher.texts(list.getChildAt(i)).toString().contains(text)) {
				list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
				idle();
				return;
			}
		}
		fail(text + " not in " + Launcher.texts(list));
	}

	static java.util.List<String> texts(Activity a, int id) {
		return Launcher.texts(a.findViewById(id));
	}

	static View panel(String field) throws Exception {
		// Reads a private view field of the `ControlPanelManager` singleton by name; a wrong name
		// throws `NoSuchFieldException`.
		final java.lang.reflect.Field f = org.geometerplus.android.fbreader.ControlPanelManager.class.getDeclaredField(field);
		f.setAccessible(true);
		return (View) f.get(org.geometerplus.android.fbreader.ControlPanelManager.getInstance());
	}

	static void dismiss(String popup) throws Exception {
		// The named field must hold an `ActionSheetPopup`; it is dismissed, and the looper is run
		// so the dismissal completes.
		final java.lang.reflect.Field f = org.geometerplus.android.fbreader.ControlPanelManager.class.getDeclaredField(popup);
		f.setAccessible(true);
		((com.syvorio.paging.ActionSheetPopup) f.get(org.geometerplus.android.fbreader.ControlPanelManager.getInstance())).dismiss();
		idle();
	}
}
