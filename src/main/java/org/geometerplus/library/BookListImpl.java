/*
 * Stores BookListItems in an ArrayList, with every method synchronized on the list object, and
 * finds books by Book.equals, which compares files. items returns a new copy each time, so callers
 * can iterate it while other threads add or remove books.
 */
package org.geometerplus.library;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

final class BookListImpl extends BookList {
	private final ArrayList items = new ArrayList();

	@Override
	public synchronized void addBook(Book book, boolean toEnd) {
		if (toEnd) {
			items.add(new BookListItem(book));
		} else {
			items.add(0, new BookListItem(book));
		}
	}

	@Override
	public synchronized boolean removeBook(Book book) {
		for (Iterator it = items.iterator(); it.hasNext();) {
			// Only the first matching item is removed; any duplicates stay.
			if (((BookListItem) it.next()).book.equals(book)) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	@Override
	public synchronized boolean containsBook(Book book) {
		for (Object item : items) {
			if (((BookListItem) item).book.equals(book)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public synchronized void clear() {
		items.clear();
	}

	@Override
	public synchronized void sort() {
		// Uses a collator for the Chinese locale, so titles are ordered by that locale's collation
		// rules rather than by char codes.
		final Collator collator = Collator.getInstance(Locale.CHINA);
		Collections.sort(items, new Comparator() {
			public int compare(Object a, Object b) {
				// String.valueOf turns a null title into the text "null", so the collator is never
				// given null.
				return collator.compare(String.valueOf(((BookListItem) a).book.getTitle()),
						String.valueOf(((BookListItem) b).book.getTitle()));
			}
		});
	}

	@Override
	public synchronized List items() {
		return new ArrayList(items);
	}
}
