/*
 * A search hit ordered by paragraph, then element; compareTo ignores length but equals also
 * requires equal length, so two hits at one element with different lengths compare as 0 yet are
 * not equal.
 */
package org.geometerplus.zlibrary.text.view;

/**
 * A search hit: the element where it starts and its length in characters.
 */
public class TextMark implements Comparable {
	public final int paragraphIndex;
	public final int elementIndex;
	public final int length;

	public TextMark(int paragraphIndex, int elementIndex, int length) {
		this.paragraphIndex = paragraphIndex;
		this.elementIndex = elementIndex;
		this.length = length;
	}

	public int compareTo(Object o) {
		final TextMark m = (TextMark)o;
		if (paragraphIndex != m.paragraphIndex) {
			return paragraphIndex < m.paragraphIndex ? -1 : 1;
		}
		return elementIndex < m.elementIndex ? -1 : (elementIndex == m.elementIndex ? 0 : 1);
	}

	public boolean equals(Object o) {
		return o instanceof TextMark && compareTo(o) == 0 && ((TextMark)o).length == length;
	}

	public int hashCode() {
		// Example: paragraph 2, element 5 gives 2048 + 5 = 2053.
		return (paragraphIndex << 10) + elementIndex;
	}
}
