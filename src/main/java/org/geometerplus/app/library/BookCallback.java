/*
 * Defines a single callback method that receives the Book once it has been opened.
 */
package org.geometerplus.app.library;

import org.geometerplus.library.Book;

/** Told when a book has been opened. */
public interface BookCallback {
	void onBookOpened(Book book);
}
