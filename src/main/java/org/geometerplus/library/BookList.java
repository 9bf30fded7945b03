/*
 * Declares the operations of an ordered book list. hasChildren relies only on items(), so
 * subclasses need nothing extra to support it.
 */
package org.geometerplus.library;

import java.util.List;

/** An ordered list of books, each held by a BookListItem. */
public abstract class BookList {
	/**
	 * With toEnd false the book goes to the front of the list.
	 */
	public abstract void addBook(Book book, boolean toEnd);

	public abstract boolean removeBook(Book book);

	public abstract boolean containsBook(Book book);

	public abstract void clear();

	/** Sorts the books by title. */
	public abstract void sort();

	/** The BookListItems, in order. */
	public abstract List items();

	public boolean hasChildren() {
		return !items().isEmpty();
	}
}
