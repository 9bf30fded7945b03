/*
 * Holds a book as a list of paragraphs. Each paragraph is split once, when added, into elements
 * whose start, length and space-before flag sit in parallel arrays. Cursors and views read
 * paragraphs by index and elements by number, and getElementAt maps a character offset back to its
 * element.
 */
package org.geometerplus.zlibrary.text.model;

import java.util.ArrayList;

/**
 * The text of a book as paragraphs of elements. A word of Latin letters or digits is one
 * element; every other visible character (a CJK ideograph, punctuation) is an element of its
 * own; white space only separates elements.
 */
public final class TextModel {
	public static final byte TEXT = 0;
	public static final byte TITLE = 1;

	private final String id;
	private final ArrayList paragraphs = new ArrayList();

	/** One paragraph: its characters, kind, and the start and length of every element. */
	public static final class Paragraph {
		public final char[] data;
		public final byte kind;
		/** The paragraph begins a new section (chapter); it starts a new page. */
		public final boolean sectionStart;
		final int[] starts;
		final int[] lengths;
		final boolean[] spaceBefore;

		Paragraph(String text, byte kind, boolean sectionStart) {
			this.data = text.toCharArray();
			this.kind = kind;
			this.sectionStart = sectionStart;
			final int n = data.length;
			// The arrays start at 16 entries, double when full, and are trimmed to the exact count
			// at the end.
			int[] s = new int[16], l = new int[16];
			boolean[] sp = new boolean[16];
			int count = 0;
			boolean space = false;
			for (int i = 0; i < n;) {
				final char c = data[i];
				// Whitespace, the ideographic space and the no-break space only set the flag for
				// the next element.
				if (Character.isWhitespace(c) || c == '\u3000' || c == '\u00A0') {
					space = true;
					++i;
					continue;
				}
				int j = i + 1;
				if (isWordChar(c)) {
					while (j < n && isWordChar(data[j])) {
						++j;
					}
				}
				if (count == s.length) {
					s = copy(s, count * 2);
					l = copy(l, count * 2);
					final boolean[] nsp = new boolean[count * 2];
					System.arraycopy(sp, 0, nsp, 0, count);
					sp = nsp;
				}
				s[count] = i;
				l[count] = j - i;
				// The first element never has a space before it, even after leading blanks; "  Hi,
				// 世界" gives "Hi" (no space), "," (no space), "世" (space), "界" (no space).
				sp[count] = space && count > 0;
				++count;
				space = false;
				i = j;
			}
			starts = copy(s, count);
			lengths = copy(l, count);
			spaceBefore = new boolean[count];
			System.arraycopy(sp, 0, spaceBefore, 0, count);
		}

		private static int[] copy(int[] a, int size) {
			final int[] r = new int[size];
			// Math.min keeps the copy in bounds both when growing and when trimming.
			System.arraycopy(a, 0, r, 0, Math.min(size, a.length));
			return r;
		}

		private static boolean isWordChar(char c) {
			if (c < 128) {
				return Character.isLetterOrDigit(c) || c == '\'' || c == '-';
			}
			// Outside ASCII, letters join words unless they are CJK ideographs, so each ideograph
			// stands as its own element.
			return Character.isLetter(c) && Character.UnicodeBlock.of(c) != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				&& !Character.isIdeographic(c);
		}

		public int getElementCount() {
			return starts.length;
		}

		public int getElementStart(int element) {
			return starts[element];
		}

		public int getElementLength(int element) {
			return lengths[element];
		}

		public boolean hasSpaceBefore(int element) {
			return spaceBefore[element];
		}

		/** The element holding the character at the given offset of the paragraph text. */
		public int getElementAt(int offset) {
			// Binary search for the last element that starts at or before offset; an offset in
			// blanks maps to the element before them, and one before the first element maps to 0.
			int lo = 0, hi = starts.length - 1, found = 0;
			while (lo <= hi) {
				final int mid = (lo + hi) >>> 1;
				if (starts[mid] <= offset) {
					found = mid;
					lo = mid + 1;
				} else {
					hi = mid - 1;
				}
			}
			return found;
		}
	}

	public TextModel(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/** Adds a paragraph; returns its index, or -1 when the text holds nothing visible. */
	public int addParagraph(String text, byte kind, boolean sectionStart) {
		final Paragraph p = new Paragraph(text, kind, sectionStart);
		// Blank text is dropped, so every stored paragraph has at least one element and paragraph
		// indices stay dense.
		if (p.getElementCount() == 0) {
			return -1;
		}
		paragraphs.add(p);
		return paragraphs.size() - 1;
	}

	public int getParagraphsNumber() {
		return paragraphs.size();
	}

	public Paragraph getParagraph(int index) {
		return (Paragraph)paragraphs.get(index);
	}

	/** Characters of a paragraph from a text offset, at most length of them. */
	public String getText(int paragraph, int offset, int length) {
		final Paragraph p = getParagraph(paragraph);
		// Offset and length are clamped; with 10 characters, offset 8 and length 5 give the last 2
		// characters.
		offset = Math.max(0, Math.min(offset, p.data.length));
		length = Math.max(0, Math.min(length, p.data.length - offset));
		return new String(p.data, offset, length);
	}
}
