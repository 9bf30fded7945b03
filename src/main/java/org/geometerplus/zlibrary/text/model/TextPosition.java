/*
 * An immutable point in a text model, ordered by paragraph, then element, then character; equals
 * uses the same order, so equal positions compare as 0.
 */
package org.geometerplus.zlibrary.text.model;

/**
 * A place in a text model: paragraph, element (word) in it, and character in the element.
 */
public class TextPosition implements Comparable {
	public final int ParagraphIndex;
	public final int ElementIndex;
	public final int CharIndex;

	public TextPosition(int paragraphIndex, int elementIndex, int charIndex) {
		ParagraphIndex = paragraphIndex;
		ElementIndex = elementIndex;
		CharIndex = charIndex;
	}

	public int compareTo(Object o) {
		final TextPosition p = (TextPosition)o;
		if (ParagraphIndex != p.ParagraphIndex) {
			return ParagraphIndex < p.ParagraphIndex ? -1 : 1;
		}
		if (ElementIndex != p.ElementIndex) {
			return ElementIndex < p.ElementIndex ? -1 : 1;
		}
		return CharIndex < p.CharIndex ? -1 : (CharIndex == p.CharIndex ? 0 : 1);
	}

	public boolean equals(Object o) {
		return o instanceof TextPosition && compareTo(o) == 0;
	}

	public int hashCode() {
		// Example: paragraph 1, element 2, character 3 hashes to 65536 + 512 + 3 = 66051.
		return (ParagraphIndex << 16) + (ElementIndex << 8) + CharIndex;
	}
}
