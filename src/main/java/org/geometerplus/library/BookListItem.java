/*
 * Wraps one Book for a BookList; its constructor is reachable only within this package.
 */
package org.geometerplus.library;

/** One entry of a BookList. */
public final class BookListItem {
	public final Book book;

	BookListItem(Book book) {
		this.book = book;
	}
}
