/*
 * Marks its Library for a rebuild whenever any book is deleted, whatever the book's id. Equality
 * by library lets addListener keep one listener per library.
 */
package org.geometerplus.library;

/** Tells the library that the database dropped a book, so its lists are built again. */
final class BooksDatabaseListener {
	private final Library library;

	BooksDatabaseListener(Library library) {
		this.library = library;
	}

	void onBookDeleted(long bookId) {
		library.setNeedsRebuild(true);
	}

	@Override
	public boolean equals(Object o) {
		// Compares the libraries by identity, not with equals.
		return o instanceof BooksDatabaseListener && ((BooksDatabaseListener) o).library == library;
	}

	@Override
	public int hashCode() {
		return library.hashCode();
	}
}
