/*
 * Declares the storage the library needs: books, recent and favorite lists, file infos, bookmarks
 * and reading positions. A platform subclass implements it. The constructor publishes each new
 * instance as the static one, so getInstance returns null until a subclass is built, and after
 * that it returns the latest one. Listeners registered through addListener hear about deleted
 * books when the subclass calls fireBookDeleted.
 */
package org.geometerplus.library;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.geometerplus.zlibrary.core.filesystem.BaseFile;

/** The books database; the platform's subclass is the one instance. */
public abstract class BooksDatabase {
	private static BooksDatabase ourInstance;

	public static BooksDatabase getInstance() {
		return ourInstance;
	}

	private final List listeners = new ArrayList();

	protected BooksDatabase() {
		// Assigned in this constructor, so the instance is published before the subclass
		// constructor body has run.
		ourInstance = this;
	}

	synchronized void addListener(BooksDatabaseListener listener) {
		// Duplicates are found with equals, and BooksDatabaseListener compares by library, so each
		// library is registered at most once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	protected synchronized void fireBookDeleted(long bookId) {
		// Runs under the same lock as addListener, so the listener list cannot change during the
		// loop.
		for (Object listener : listeners) {
			((BooksDatabaseListener) listener).onBookDeleted(bookId);
		}
	}

	protected static Book newBook(long id, BaseFile file, String title, String encoding, String language) {
		// Lets subclasses reach Book's package-private constructor when turning stored rows into
		// books.
		return new Book(id, file, title, encoding, language);
	}

	public abstract boolean hasBook(long id);
	public abstract Book loadBook(long id);
	public abstract Book loadBookByFile(BaseFile file);
	/** Saved books keyed by the id of their file in the file infos. */
	public abstract Map loadBooks(BookFileInfoSet fileInfos);
	/** Saves a book with its authors, series and tags; returns its id. */
	public abstract long saveBook(Book book);
	public abstract void deleteBook(long id);
	public abstract void setBookState(long id, int state);

	/** A mutable list of the recent books' ids, latest first. */
	public abstract List loadRecentBookIds();
	public abstract void saveRecentBookIds(List ids);

	public abstract void addToFavorites(long id);
	public abstract void removeFromFavorites(long id);

	/** Ids and sizes of the files seen in the books folder, keyed by path: long[] {id, size}. */
	public abstract Map loadFileInfos();
	public abstract long insertFileInfo(String path, long size);
	public abstract void updateFileSize(long id, long size);
	public abstract void deleteFileInfo(long id);

	/** Every saved book, as Book objects. */
	public abstract List loadBookEntries();

	public abstract void compact();

	// bookmarks and reading positions
	public abstract List loadBookmarks(long bookId);
	public abstract long saveBookmark(org.geometerplus.fbreader.library.Bookmark bookmark);
	public abstract void deleteBookmark(long id);
	public abstract org.geometerplus.zlibrary.text.model.TextPosition loadPosition(long bookId);
	public abstract void storePosition(long bookId, org.geometerplus.zlibrary.text.model.TextPosition position);
}
