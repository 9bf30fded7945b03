/*
 * Checks line breaking and pagination on books written into the book folder and on the bundled
 * epub. The cases are a word longer than a page, page starts that map back to their own pages, and
 * lines that must not begin with closing punctuation. The last test calls the engine's private
 * layoutPage through reflection on each stored page start and reads private fields of the lines it
 * returns.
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

/** The layout and paginator rules on books opened from the shelf: line breaks, page ends, positions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaginationTest {

	@Test
	public void wordLongerThanPageIsCutAcrossPages() throws Exception {
		final StringBuilder word = new StringBuilder();
		for (int i = 0; i < 3000; i++) {
			// Makes 3000 letters cycling from a to z with no space, so index 27 gives 'b', and the
			// word cannot be broken at a space.
			word.append((char)('a' + i % 26));
		}
		final File book = new File(booksDir(), "word.txt");
		java.nio.file.Files.write(book.toPath(), ("Short line.\n" + word + "\nEnd.\n").getBytes("UTF-8"));
		final ActivityController<FBReader> reader = open(startApp(), book);
		assertTrue(engine().getPageCount() >= 3);
		tap(reader.get(), 0.9f);
		final org.geometerplus.zlibrary.text.view.TextCursor start = engine().getStartCursor();
		assertEquals(0, start.getElementIndex());
		// Page 2 starts at element 0 with a character index past 0, so the page break fell inside
		// the word.
		assertTrue(start.getCharIndex() > 0);
	}

	@Test
	public void pageStartsRoundTripAndChaptersStartPages() throws Exception {
		open(startApp(), epubBook("two.epub"));
		boolean secondChapterStartsPage = false;
		for (int page = 1; page <= engine().getPageCount(); page++) {
			engine().gotoPage(page);
			final org.geometerplus.zlibrary.text.view.TextCursor c = engine().getStartCursor();
			final int p = c.getParagraphIndex(), e = c.getElementIndex(), ch = c.getCharIndex();
			assertEquals(page, engine().getPageNumber(p, e, ch));
			// The start of the next element must fall on the same page, so the page does not end
			// right after its first element.
			assertEquals(page, engine().getPageNumber(p, e + 1, 0));
			engine().gotoPage(1);
			engine().gotoPosition(p, e, ch);
			assertEquals(page, engine().getCurrentPage());
			secondChapterStartsPage |= pageText().startsWith("Second") && e == 0 && ch == 0;
		}
		assertTrue(secondChapterStartsPage);
	}

	@Test
	public void punctuationNeverStartsALine() throws Exception {
		final StringBuilder text = new StringBuilder();
		for (int i = 0; i < 120; i++) {
			// The run of m's is 1 to 19 letters long (i = 0 gives one, i = 18 gives nineteen, then
			// it repeats), so line ends move from paragraph to paragraph and meet the punctuation
			// at many places.
			text.append("Some text of ").append("mmmmmmmmmmmmmmmmmmmm", 0, 1 + i % 19).append(" length, here. And (more)!\n");
		}
		final File book = new File(booksDir(), "punct.txt");
		java.nio.file.Files.write(book.toPath(), text.toString().getBytes("UTF-8"));
		open(startApp(), book);
		final Class<?> engineClass = org.geometerplus.app.core.TextSearchEngine.class;
		final java.lang.reflect.Method layout = engineClass.getDeclaredMethod("layoutPage",
			org.geometerplus.zlibrary.core.view.PaintContext.class, org.geometerplus.zlibrary.text.model.TextPosition.class, java.util.List.class);
		layout.setAccessible(true);
		final Object context = field(engine(), "measureContext");
		int lines = 0;
		for (Object start : (java.util.List<?>) field(engine(), "pageStarts")) {
			final java.util.List<Object> page = new java.util.ArrayList<Object>();
			layout.invoke(engine(), context, start, page);
			for (Object line : page) {
				final int e = ((int[]) field(line, "elements"))[0];
				final int c = ((int[]) field(line, "charStarts"))[0];
				final org.geometerplus.zlibrary.text.model.TextModel.Paragraph p = engine().getModel().getParagraph((Integer) field(line, "paragraph"));
				// Reads the line's first character from the paragraph's raw data, at its first
				// element's start plus that line's character offset.
				final char first = p.data[p.getElementStart(e) + c];
				assertFalse("line starts with " + first, first == '.' || first == ',' || first == '!' || first == ')');
				lines++;
			}
		}
		// More than 240 lines, that is over two per paragraph, shows the check ran across real
		// line breaks.
		assertTrue(lines > 240);
	}

	/**
	 * Looks only at fields declared by the runtime class itself, unlike the superclass walk in
	 * ShelfSystem.field.
	 */
	private static Object field(Object o, String name) throws Exception {
		final java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
