/*
 * A word that shares its paragraph's character array rather than copying it; toString builds a new
 * string holding only its characters.
 */
package org.geometerplus.zlibrary.text.view;

/** A word: the characters data[offset .. offset+length) of its paragraph. */
public final class TextWord extends TextElement {
	public final char[] data;
	public final int offset;
	public final int length;

	TextWord(char[] data, int offset, int length) {
		this.data = data;
		this.offset = offset;
		this.length = length;
	}

	public String toString() {
		return new String(data, offset, length);
	}
}
