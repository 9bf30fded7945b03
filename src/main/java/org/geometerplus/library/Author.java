/*
 * Holds one author's display name; Book.addAuthor passes it already trimmed and non-empty.
 */
package org.geometerplus.library;

public final class Author {
	public final String displayName;

	public Author(String displayName) {
		this.displayName = displayName;
	}
}
