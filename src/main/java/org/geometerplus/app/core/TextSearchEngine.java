/*
 * Lays a text model out in lines and pages, paints them, and finds text. The page table pageStarts
 * grows lazily. Paint, page turns, gotoPage and the background formatPages pass all call
 * paginateStep, which lays out one page without keeping its lines, just to find the next page
 * start. A layout key made of screen size, font and line spacing tells when the table is stale. A
 * change resets the table and keeps the old page start as the anchor, which becomes a page once
 * pagination reaches it. The instance lock guards this state.
 */
package org.geometerplus.app.core;

import android.os.Handler;

import com.syvorio.wowreader.update.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.geometerplus.zlibrary.core.options.ColorOption;
import org.geometerplus.zlibrary.core.util.RgbColor;
import org.geometerplus.zlibrary.core.view.PaintContext;
import org.geometerplus.zlibrary.text.view.TextMark;
import org.geometerplus.zlibrary.text.model.TextModel;
import org.geometerplus.zlibrary.text.model.TextPosition;
import org.geometerplus.zlibrary.text.view.TextCursor;
import org.geometerplus.zlibrary.text.view.TextPageView;
import org.geometerplus.zlibrary.text.view.style.TextStyleCollection;

/**
 * The book's text view: lays the text model out in lines and pages with the metrics of a paint
 * context, keeps the page table (start position of every page), paints pages, and finds text.
 * Pages are counted from 1 in the public page numbers.
 */
public final class TextSearchEngine extends TextPageView {
	/** Holds the engine for tasks created before it exists. */
	static final class Holder {
		TextSearchEngine engine;
	}

	private final BookApp app;
	public final ColorOption backgroundColorOption;

	private TextModel model;
	/**
	 * The context used to paginate outside paint (page turns, gotoPage, formatPages); null until
	 * setPaintContext is called.
	 */
	private PaintContext measureContext;

	/** Start position of every page found so far; the first is always (0,0,0). */
	private final ArrayList pageStarts = new ArrayList();
	/**
	 * Screen size, font family, font size and line spacing the table was built for. Null forces a
	 * reset at the next layout check.
	 */
	private String layoutKey;
	/**
	 * A distinct String instance compared by identity, so no computed layout key can ever match
	 * it.
	 */
	private static final String CACHED_TABLE = new String("cached");
	/**
	 * True once the last page start is known; page numbers and the page count are final only then.
	 */
	private boolean complete;
	private boolean formatFinished;
	/**
	 * Read by the formatPages loop outside the lock, so setActive(false) from another thread stops
	 * the pass after the current page.
	 */
	private volatile boolean active;
	private volatile boolean formatting;
	private int status;
	/**
	 * Zero-based; the public page numbers add 1.
	 */
	private int currentPage;
	private int savedPage;
	/** Position kept across a re-layout (font or size change). */
	private TextPosition anchor;

	/**
	 * Search hits as TextMark objects. Painting highlights every word whose start falls inside a
	 * mark.
	 */
	private final ArrayList marks = new ArrayList();

	TextSearchEngine(BookApp app) {
		this.app = app;
		// The colour option is taken once, from the profile current at construction.
		backgroundColorOption = app.getColorProfile().background;
	}

	synchronized void setModel(TextModel model) {
		this.model = model;
		marks.clear();
		// A new text drops marks and pages with no anchor, so it shows page 1 until a position is
		// set.
		resetPages(null);
	}

	public TextModel getModel() {
		return model;
	}

	private void resetPages(TextPosition keep) {
		pageStarts.clear();
		pageStarts.add(new TextPosition(0, 0, 0));
		// An absent or empty model counts as fully paginated, with its single page start.
		complete = model == null || model.getParagraphsNumber() == 0;
		formatFinished = false;
		currentPage = 0;
		// keep becomes the anchor, and the page holding it is made current once pagination reaches
		// it.
		anchor = keep;
	}

	// ---------------------------------------------------------------- layout

	/** One laid-out line: words of one paragraph with their x positions. */
	private static final class Line {
		int paragraph;
		int count;
		int[] elements = new int[16];
		int[] charStarts = new int[16];
		int[] charEnds = new int[16];
		int[] xs = new int[16];
		int[] widths = new int[16];
		int baseline;

		void add(int element, int start, int end, int x, int width) {
			// The five arrays grow together by doubling, so index j always describes the same
			// word; the 17th word grows them from 16 to 32.
			if (count == elements.length) {
				elements = grow(elements);
				charStarts = grow(charStarts);
				charEnds = grow(charEnds);
				xs = grow(xs);
				widths = grow(widths);
			}
			elements[count] = element;
			charStarts[count] = start;
			charEnds[count] = end;
			xs[count] = x;
			widths[count] = width;
			++count;
		}

		private static int[] grow(int[] a) {
			final int[] r = new int[a.length * 2];
			System.arraycopy(a, 0, r, 0, a.length);
			return r;
		}
	}

	private static String family() {
		return TextStyleCollection.getInstance().getBaseStyle().fontFamilyOption.getValue();
	}

	private static int fontSize() {
		return TextStyleCollection.getInstance().getBaseStyle().fontSizeOption.getValue();
	}

	private static int lineHeight(PaintContext context) {
		// lineSpaceOption is a percentage: a string height of 20 at 150 gives a line of 30.
		return context.getStringHeight() * TextStyleCollection.getInstance().getBaseStyle().lineSpaceOption.getValue() / 100;
	}

	private static int horizontalMargin(PaintContext context) {
		// A twentieth of the width on each side, at least 4: a 720-wide screen gets 36 each side,
		// leaving 648 for text.
		return Math.max(context.getWidth() / 20, 4);
	}

	/** Space kept over the text for the status line. */
	private static int topMargin(PaintContext context) {
		context.setFont(family(), fontSize(), false, false, false);
		// Measured in the body font, so the space follows the font size: a string height of 20
		// keeps 30.
		return context.getStringHeight() * 3 / 2;
	}

	/** Space kept under the text for the page number. */
	private static int footerHeight(PaintContext context) {
		context.setFont(family(), fontSize(), false, false, false);
		// Two string heights of the body font: 20 keeps 40.
		return context.getStringHeight() * 2;
	}

	private static boolean closing(char ch) {
		final int type = Character.getType(ch);
		// Other, closing and final-quote punctuation, such as . , ) », may hang past the right
		// margin.
		return type == Character.OTHER_PUNCTUATION || type == Character.END_PUNCTUATION || type == Character.FINAL_QUOTE_PUNCTUATION;
	}

	private static String layoutKey(PaintContext context) {
		// A change in any of these parts makes checkLayout throw the page table away.
		return context.getWidth() + "x" + context.getHeight() + ":" + family() + ":" + fontSize() + ":"
			+ TextStyleCollection.getInstance().getBaseStyle().lineSpaceOption.getValue();
	}

	/**
	 * Lays out one page from start; adds the lines to the list when one is given. Returns the
	 * start of the following page, or null when start is past the end of the text.
	 */
	private TextPosition layoutPage(PaintContext context, TextPosition start, List lines) {
		final int count = model.getParagraphsNumber();
		int p = start.ParagraphIndex, e = start.ElementIndex, c = start.CharIndex;
		// A start at or past the last paragraph means there is no page.
		if (p >= count) {
			return null;
		}
		final int top = topMargin(context);
		final int bottom = context.getHeight() - footerHeight(context);
		final int margin = horizontalMargin(context);
		final int maxWidth = context.getWidth() - 2 * margin;
		// A screen too narrow for any text gives null, which paginateStep takes as the end of the
		// text.
		if (maxWidth <= 0) {
			return null;
		}
		int y = top;
		boolean empty = true;
		while (p < count) {
			final TextModel.Paragraph paragraph = model.getParagraph(p);
			// A section start begins a new page unless the page is still empty, so each section
			// opens on a fresh page.
			if (!empty && paragraph.sectionStart && e == 0 && c == 0) {
				break;
			}
			final boolean title = paragraph.kind == TextModel.TITLE;
			// Titles are set at 5/4 of the base size, so 20 becomes 25, with the title flag passed
			// to setFont.
			context.setFont(family(), title ? fontSize() * 5 / 4 : fontSize(), title, false, false);
			final int height = lineHeight(context);
			// The first line always goes on the page even if it overflows, so every page moves the
			// position forward and pagination cannot stall.
			if (!empty && y + height > bottom) {
				break;
			}
			final Line line = new Line();
			line.paragraph = p;
			int x = 0;
			// The first line of a body paragraph is indented by two string heights; a continued
			// line or a title is not.
			if (e == 0 && c == 0 && !title) {
				x = 2 * context.getStringHeight();
			}
			final int space = context.getSpaceWidth();
			final int n = paragraph.getElementCount();
			while (e < n) {
				final int offset = paragraph.getElementStart(e);
				final int length = paragraph.getElementLength(e);
				// A space is added only between words on the line, and only where the text has
				// one. A word cut earlier (c > 0) is measured from c.
				final int gap = line.count > 0 && paragraph.hasSpaceBefore(e) ? space : 0;
				final int w = context.getStringWidth(paragraph.data, offset + c, length - c);
				// closing punctuation glued to the word before never starts a line: it hangs
				if (x + gap + w <= maxWidth || line.count > 0 && gap == 0 && c == 0 && closing(paragraph.data[offset])) {
					line.add(e, c, length, margin + x + gap, w);
					x += gap + w;
					++e;
					c = 0;
					continue;
				}
				// A word that misses a line that already holds words ends that line; the word
				// starts the next line.
				if (line.count == 0) {
					// a word longer than the line is cut where it stops fitting
					int k = 1;
					// k grows while k+1 characters still fit, and at least one character is always
					// placed, so the line moves on. If 7 of 10 characters fit, c goes from 0 to 7
					// and the next line starts inside the word.
					while (c + k < length
							&& x + context.getStringWidth(paragraph.data, offset + c, k + 1) <= maxWidth) {
						++k;
					}
					line.add(e, c, c + k, margin + x, context.getStringWidth(paragraph.data, offset + c, k));
					c += k;
					if (c >= length) {
						++e;
						c = 0;
					}
				}
				break;
			}
			y += height;
			// The baseline sits one font descent above the bottom of the line.
			line.baseline = y - context.getDescent();
			if (lines != null) {
				lines.add(line);
			}
			empty = false;
			// A finished paragraph moves on to the next. Otherwise the next line continues the
			// same paragraph at (e, c).
			if (e >= n) {
				++p;
				e = 0;
				c = 0;
			}
		}
		// The returned position is where the next page starts: (5, 3, 0) when this page ended
		// before element 3 of paragraph 5.
		return new TextPosition(p, e, c);
	}

	private void checkLayout(PaintContext context) {
		final String key = layoutKey(context);
		// A cached table is adopted once and takes the current key, so only later changes of
		// screen or font reset it.
		if (layoutKey == CACHED_TABLE) {
			// a page table from the page cache, made for this screen and font
			layoutKey = key;
			return;
		}
		if (!key.equals(layoutKey)) {
			// A pending anchor is kept over the current page start, so two layout changes in a row
			// keep the original position.
			final TextPosition keep = anchor != null ? anchor : currentStart();
			layoutKey = key;
			resetPages(keep);
		}
	}

	private TextPosition currentStart() {
		// Clamped because currentPage can point past a table that has just shrunk.
		return (TextPosition)pageStarts.get(Math.min(currentPage, pageStarts.size() - 1));
	}

	/** Finds one more page; false when the page table is complete. */
	private boolean paginateStep(PaintContext context) {
		if (complete || model == null) {
			return false;
		}
		final TextPosition last = (TextPosition)pageStarts.get(pageStarts.size() - 1);
		final TextPosition next = layoutPage(context, last, null);
		// The text ends when layout gives null, reaches the paragraph count, or fails to move
		// forward.
		if (next == null || next.ParagraphIndex >= model.getParagraphsNumber() || next.equals(last)) {
			complete = true;
			return false;
		}
		pageStarts.add(next);
		// The first new start beyond the anchor shows the anchor lies on the page before it. With
		// starts [s0, s1] and the anchor after s1, adding s2 makes page index 1 current.
		if (anchor != null && anchor.compareTo(next) < 0) {
			currentPage = pageStarts.size() - 2;
			anchor = null;
		}
		return true;
	}

	/** Paginates until the page index exists or the text ends. */
	private void ensurePage(PaintContext context, int index) {
		while (pageStarts.size() <= index && paginateStep(context)) {
		}
	}

	/** Makes the page holding the anchor position current, paginating as far as needed. */
	private void ensureAnchor(PaintContext context) {
		while (anchor != null) {
			// getPageNumber gives the last page starting at or before the anchor. That page is
			// certain only when a later start exists or the table is complete; otherwise one more
			// page is laid out.
			final int page = getPageNumber(anchor.ParagraphIndex, anchor.ElementIndex, anchor.CharIndex) - 1;
			if (page < pageStarts.size() - 1 || complete) {
				currentPage = Math.max(page, 0);
				anchor = null;
			} else if (!paginateStep(context)) {
				// If pagination ends before reaching the anchor, the last page becomes current.
				currentPage = pageStarts.size() - 1;
				anchor = null;
			}
		}
	}

	// ---------------------------------------------------------------- painting

	public void setPaintContext(PaintContext context) {
		measureContext = context;
	}

	public synchronized void paint(PaintContext context, PageIndex pageIndex) {
		// Nothing is drawn for a missing model or an unsized context.
		if (model == null || context.getWidth() <= 0 || context.getHeight() <= 0) {
			return;
		}
		// The order matters: the layout check may reset the table and set an anchor, and
		// ensureAnchor resolves it before the page is chosen.
		checkLayout(context);
		ensureAnchor(context);
		int page = currentPage;
		// previous and next paint the neighbours used by a page turn; currentPage itself does not
		// change.
		if (pageIndex == PageIndex.previous) {
			--page;
		} else if (pageIndex == PageIndex.next) {
			++page;
		}
		if (page < 0) {
			return;
		}
		ensurePage(context, page);
		// Nothing is painted past the last page.
		if (page >= pageStarts.size()) {
			return;
		}
		final ArrayList lines = new ArrayList();
		// The page is laid out again to get its lines, because the table keeps only page starts.
		layoutPage(context, (TextPosition)pageStarts.get(page), lines);

		final ColorProfile profile = app.getColorProfile();
		final RgbColor textColor = profile.text.getValue();
		// Highlights are filled before any text, so the words are drawn over them.
		context.setFillColor(profile.highlighting.getValue(), 255, 0);
		for (int i = 0; i < lines.size(); ++i) {
			final Line line = (Line)lines.get(i);
			final TextModel.Paragraph paragraph = model.getParagraph(line.paragraph);
			final boolean title = paragraph.kind == TextModel.TITLE;
			context.setFont(family(), title ? fontSize() * 5 / 4 : fontSize(), title, false, false);
			final int height = context.getStringHeight();
			for (int j = 0; j < line.count; ++j) {
				if (isMarked(line.paragraph, paragraph, line.elements[j])) {
					// The rectangle runs from the top of the word's line to its descent, across
					// the word's measured width.
					context.fillRectangle(line.xs[j], line.baseline - height + context.getDescent(),
						line.xs[j] + line.widths[j], line.baseline + context.getDescent());
				}
			}
			context.setTextColor(textColor);
			for (int j = 0; j < line.count; ++j) {
				final int offset = paragraph.getElementStart(line.elements[j]);
				context.drawString(line.xs[j], line.baseline, paragraph.data,
					offset + line.charStarts[j], line.charEnds[j] - line.charStarts[j]);
			}
		}

		context.setFont(family(), fontSize() * 3 / 4, false, false, false);
		context.setTextColor(textColor);
		// Shows "3/10" once the page count is final, otherwise just "3".
		final String number = complete ? (page + 1) + "/" + pageStarts.size() : String.valueOf(page + 1);
		context.drawString((context.getWidth() - context.getStringWidth(number)) / 2,
			context.getHeight() - context.getStringHeight(), number);
	}

	private boolean isMarked(int paragraphIndex, TextModel.Paragraph paragraph, int element) {
		if (marks.isEmpty()) {
			return false;
		}
		final int start = paragraph.getElementStart(element);
		for (int i = 0; i < marks.size(); ++i) {
			final TextMark mark = (TextMark)marks.get(i);
			if (mark.paragraphIndex == paragraphIndex) {
				final int markStart = paragraph.getElementStart(mark.elementIndex);
				// A word is marked when its start lies within mark.length characters of the mark
				// element's start in the same paragraph. A mark at offset 40 of length 6 covers
				// words starting at 40 to 45.
				if (start >= markStart && start < markStart + mark.length) {
					return true;
				}
			}
		}
		return false;
	}

	public synchronized void onPageTurned(PageIndex pageIndex) {
		if (pageIndex == PageIndex.next) {
			if (measureContext != null) {
				// A next turn lays out the following page first, so the count can grow while
				// reading. currentPage never passes the last known page or goes below 0.
				ensurePage(measureContext, currentPage + 1);
			}
			if (currentPage + 1 < pageStarts.size()) {
				++currentPage;
			}
		} else if (pageIndex == PageIndex.previous && currentPage > 0) {
			--currentPage;
		}
	}

	public synchronized void savePosition(PageIndex pageIndex) {
		// The page index is ignored; only the current page is kept for restorePosition.
		savedPage = currentPage;
	}

	public synchronized void moveTo(PageIndex pageIndex) {
		onPageTurned(pageIndex);
	}

	public synchronized void restorePosition(PageIndex pageIndex) {
		currentPage = savedPage;
	}

	// ---------------------------------------------------------------- pagination of the whole book

	/** Starts (true) or stops (false) the running pagination pass. */
	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isCancelled() {
		return !active;
	}

	/** 0 when the last pass ran without error. */
	public int getStatus() {
		return status;
	}

	public synchronized boolean isComplete() {
		return complete;
	}

	public boolean isFormatting() {
		return formatting;
	}

	public synchronized boolean isFormatFinished() {
		return formatFinished;
	}

	/** True when every page is known, so page numbers are final. */
	public synchronized boolean isPaged() {
		return complete;
	}

	/** false throws the page table away, so the next pass paginates again. */
	public synchronized void setFormatFinished(boolean finished) {
		// Only a finished table is thrown away. The current page start becomes the anchor, and the
		// null key forces a fresh check.
		if (!finished && formatFinished) {
			resetPages(currentStart());
			layoutKey = null;
		}
		formatFinished = finished;
	}

	/**
	 * Paginates the whole text with the measuring context, page by page, while active. Progress
	 * goes to the handler as message 0: arg1 percent, arg2 pages found.
	 */
	public void formatPages(Handler handler) {
		final PaintContext context = measureContext;
		// Without a sized measuring context or a model the call returns at once and leaves status
		// as it was.
		if (context == null || model == null || context.getWidth() <= 0) {
			return;
		}
		formatting = true;
		status = 0;
		boolean found = false;
		try {
			int lastPercent = -1;
			// Each step holds the lock for one page only, so paint and page turns can run between
			// pages.
			while (active) {
				final boolean more;
				final int percent;
				final int pages;
				synchronized (this) {
					checkLayout(context);
					more = paginateStep(context);
					pages = pageStarts.size();
					final TextPosition last = (TextPosition)pageStarts.get(pages - 1);
					// Progress is the paragraph of the last page start, capped at 99 until the
					// end. A start at paragraph 250 of 1000 reports 25; max(1, …) keeps the
					// divisor above zero.
					percent = more ? Math.min(99, last.ParagraphIndex * 100 / Math.max(1, model.getParagraphsNumber())) : 100;
					if (!more) {
						formatFinished = true;
					}
				}
				// Only a change of percent is sent, which keeps the message count small.
				if (handler != null && percent != lastPercent) {
					lastPercent = percent;
					handler.sendMessage(handler.obtainMessage(0, percent, pages));
				}
				if (!more) {
					// The table is stored only when this pass found at least one page; a pass on
					// an already complete table stores nothing.
					if (found) {
						app.savePageTable();
					}
					break;
				}
				found = true;
			}
		} catch (RuntimeException e) {
			status = 1;
			throw e;
		} finally {
			formatting = false;
			active = false;
		}
	}

	/** Page boundaries for the page cache: a placeholder, then the start and end of each page. */
	synchronized ArrayList getPageTable() {
		final ArrayList table = new ArrayList();
		if (!complete) {
			return table;
		}
		// A pair of two zero positions fills index 0, and setPageTable skips that index. The last
		// page ends at (paragraph count, 0, 0).
		table.add(new Pair(new TextPosition(0, 0, 0), new TextPosition(0, 0, 0)));
		for (int i = 0; i < pageStarts.size(); ++i) {
			final TextPosition end = i + 1 < pageStarts.size()
				? (TextPosition)pageStarts.get(i + 1)
				: new TextPosition(model.getParagraphsNumber(), 0, 0);
			table.add(new Pair((TextPosition)pageStarts.get(i), end));
		}
		return table;
	}

	/** Takes a page table read from the page cache; the next layout uses it as it is. */
	synchronized void setPageTable(List table) {
		pageStarts.clear();
		// Only each pair's start is kept; page ends follow from the next start.
		for (int i = 1; i < table.size(); ++i) {
			pageStarts.add(((Pair)table.get(i)).getFirst());
		}
		// A table with no page pairs leaves one page start and leaves pagination pending.
		if (pageStarts.isEmpty()) {
			pageStarts.add(new TextPosition(0, 0, 0));
			return;
		}
		complete = true;
		formatFinished = true;
		// The identity key makes checkLayout adopt this table at the next paint instead of
		// discarding it.
		layoutKey = CACHED_TABLE;
	}

	/** A previous chapter was paginated: its last page is shown. */
	public void onPagesFormatted(int pages) {
		// gotoPage clamps to the last known page, so a larger number lands there.
		gotoPage(pages);
		app.repaintView();
	}

	/** Forgets marks and pages of the current text. */
	public synchronized void clear() {
		marks.clear();
		layoutKey = null;
		// The current page start becomes the anchor, so a later layout still returns to it.
		resetPages(pageStarts.isEmpty() ? null : currentStart());
	}

	public void refresh(boolean clearCache, boolean repaint) {
		if (clearCache) {
			synchronized (this) {
				// Only the key is dropped. The next paint or pass sees a new key and resets the
				// table, keeping the current page start.
				layoutKey = null;
			}
		}
		if (repaint) {
			app.repaintView();
		}
	}

	// ---------------------------------------------------------------- positions and pages

	/** Page number (from 1) of the page that holds the position; 0 when unknown. */
	public synchronized int getPageNumber(int paragraph, int element, int charIndex) {
		final TextPosition position = new TextPosition(paragraph, element, charIndex);
		// Binary search for the last page start at or before the position. With starts at
		// paragraphs 0, 10 and 20, paragraph 15 is on page 2.
		int lo = 0, hi = pageStarts.size() - 1, found = -1;
		while (lo <= hi) {
			final int mid = (lo + hi) >>> 1;
			if (((TextPosition)pageStarts.get(mid)).compareTo(position) <= 0) {
				found = mid;
				lo = mid + 1;
			} else {
				hi = mid - 1;
			}
		}
		return found + 1;
	}

	public synchronized int getCurrentPage() {
		return currentPage + 1;
	}

	public synchronized int getPageCount() {
		return pageStarts.size();
	}

	public synchronized boolean isLastPage() {
		// True only once pagination is complete; the last known page of a partial table does not
		// count.
		return complete && currentPage >= pageStarts.size() - 1;
	}

	public synchronized void gotoPage(int page) {
		if (measureContext != null) {
			ensurePage(measureContext, page - 1);
		}
		// After paginating as far as the measuring context allows, the page is clamped to 1..known
		// pages.
		currentPage = Math.max(0, Math.min(page - 1, pageStarts.size() - 1));
		anchor = null;
	}

	public synchronized void gotoPosition(int paragraph, int element, int charIndex) {
		if (model == null) {
			return;
		}
		// Paragraphs out of range and negative indexes are clamped before becoming the anchor.
		// Without a sized measuring context the anchor waits for the next paint.
		paragraph = Math.max(0, Math.min(paragraph, model.getParagraphsNumber() - 1));
		anchor = new TextPosition(paragraph, Math.max(0, element), Math.max(0, charIndex));
		if (measureContext != null && measureContext.getWidth() > 0) {
			checkLayout(measureContext);
			ensureAnchor(measureContext);
		}
	}

	/** Jumps to a fraction (0..1) of the text, by paragraphs. */
	public void gotoPosition(float fraction) {
		if (model != null && model.getParagraphsNumber() > 0) {
			// 0.5 of a 101-paragraph text goes to paragraph 50.
			gotoPosition((int)(fraction * (model.getParagraphsNumber() - 1)), 0, 0);
		}
	}

	/** Cursor at the start of the current page. */
	public synchronized TextCursor getStartCursor() {
		// A pending anchor is reported over the current page start, so a position survives a
		// relayout that has not reached it yet.
		return new TextCursor(model, anchor != null ? anchor : currentStart());
	}

	/** Start of the page after the current one, or the end of the text. */
	public synchronized TextPosition getEndPosition() {
		if (currentPage + 1 < pageStarts.size()) {
			return (TextPosition)pageStarts.get(currentPage + 1);
		}
		return new TextPosition(model != null ? model.getParagraphsNumber() : 0, 0, 0);
	}

	// ---------------------------------------------------------------- search

	/** Marks every occurrence of the text; returns their number. */
	public synchronized int search(String text, boolean ignoreCase) {
		marks.clear();
		if (model == null || text == null || text.length() == 0) {
			return 0;
		}
		// With ignoreCase both sides are lowercased. Matches never overlap because the search
		// resumes after each hit, so "aa" in "aaaa" gives 2.
		final String pattern = ignoreCase ? text.toLowerCase() : text;
		for (int p = 0; p < model.getParagraphsNumber(); ++p) {
			final TextModel.Paragraph paragraph = model.getParagraph(p);
			String data = new String(paragraph.data);
			if (ignoreCase) {
				data = data.toLowerCase();
			}
			for (int index = data.indexOf(pattern); index >= 0; index = data.indexOf(pattern, index + pattern.length())) {
				// Each hit is stored as the element holding its first character, together with the
				// pattern length.
				marks.add(new TextMark(p, paragraph.getElementAt(index), pattern.length()));
			}
		}
		return marks.size();
	}

	public synchronized List getMarks() {
		// A copy, so later searches do not change what the caller holds.
		return Collections.unmodifiableList(new ArrayList(marks));
	}

	public synchronized boolean isSearchResultEmpty() {
		return marks.isEmpty();
	}

	public synchronized void clearSearchResults() {
		marks.clear();
	}

	/** Makes the mark the only one shown and moves to it. */
	public synchronized void highlightMark(TextMark mark) {
		marks.clear();
		marks.add(mark);
		// The view moves to the start of the mark's element.
		gotoPosition(mark.paragraphIndex, mark.elementIndex, 0);
	}

	/** Offset of a search hit inside its paragraph, as its element index. */
	public int getOffset(int paragraph, int element) {
		return element;
	}

	/** Text of a paragraph from an element on, long enough to show a hit of the given length. */
	public synchronized String getTextFragment(int paragraph, int element, int length) {
		if (model == null || paragraph >= model.getParagraphsNumber()) {
			return "";
		}
		final TextModel.Paragraph p = model.getParagraph(paragraph);
		if (element >= p.getElementCount()) {
			return "";
		}
		// At least 30 characters from the element start are asked for, so short hits come with
		// some context.
		return model.getText(paragraph, p.getElementStart(element), Math.max(length, 30));
	}
}
