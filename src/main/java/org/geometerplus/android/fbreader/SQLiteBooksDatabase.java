/*
 * Maps the library's books, file records, recent list, favourites, states, bookmarks and reading
 * positions onto SQLite tables. The constructor opens or creates the file, runs an upgrade task
 * when the stored version is below 19, then makes sure the bookmark and position tables exist and
 * compiles the recent-books insert. readBook rebuilds a Book from a row laid out as BOOK_COLUMNS
 * plus its author, tag and series joins, and saveBook writes the reverse in one transaction. Files
 * rows link books to paths through file_id, so a book with no Files row is invisible to loadBook
 * and loadBookEntries.
 */
package org.geometerplus.android.fbreader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geometerplus.library.Book;
import org.geometerplus.library.BookFileInfoSet;
import org.geometerplus.library.BooksDatabase;
import org.geometerplus.zlibrary.core.filesystem.BaseFile;

/**
 * The books database in books.db: books with their authors, series and tags, the file infos of
 * the library scans, the recent books, favourites and book states. Its schema is at version 19;
 * an older file is brought up by the upgrade steps from its version on.
 */
public final class SQLiteBooksDatabase extends BooksDatabase {
	final SQLiteDatabase sqlDatabase;
	/**
	 * Compiled once in the constructor for the recent-books list; OR IGNORE against the UNIQUE
	 * book_id skips a book that is already listed.
	 */
	final SQLiteStatement insertStatement;

	public SQLiteBooksDatabase(Context context, String tag) {
		sqlDatabase = context.openOrCreateDatabase("books.db", Context.MODE_PRIVATE, null);
		final int version = sqlDatabase.getVersion();
		// A newly created file reports version 0, so the upgrade runs from step 0.
		if (version < 19) {
			// The "widget" tag selects DatabaseUpgradeTask; any other tag, null included, selects
			// DatabaseUpgradeLoggingTask.
			if ("widget".equals(tag)) {
				new DatabaseUpgradeTask(this, version).run();
			} else {
				new DatabaseUpgradeLoggingTask(this, version).run();
			}
		}
		// Created on every open with IF NOT EXISTS, outside the versioned steps, so both tables
		// exist whatever the stored version.
		sqlDatabase.execSQL("CREATE TABLE IF NOT EXISTS Bookmarks (bookmark_id INTEGER PRIMARY KEY, book_id INTEGER NOT NULL, chapter_book_id INTEGER, book_title TEXT, bookmark_text TEXT, model_id TEXT, paragraph INTEGER NOT NULL, word INTEGER NOT NULL, char INTEGER NOT NULL, access_time INTEGER)");
		sqlDatabase.execSQL("CREATE TABLE IF NOT EXISTS BookPositions (book_id INTEGER UNIQUE NOT NULL, paragraph INTEGER NOT NULL, word INTEGER NOT NULL, char INTEGER NOT NULL)");
		// Compiled after the upgrade because RecentBooks first appears in step 10, and compiling
		// against a missing table throws.
		insertStatement = sqlDatabase.compileStatement("INSERT OR IGNORE INTO RecentBooks (book_id) VALUES (?)");
	}

	/**
	 * Steps 0 to 7 only create tables guarded by IF NOT EXISTS, so running one of them again
	 * changes nothing.
	 */
	void upgradeStep0() {
		sqlDatabase.execSQL("CREATE TABLE IF NOT EXISTS Books (book_id INTEGER PRIMARY KEY, encoding TEXT, language TEXT, title TEXT NOT NULL)");
	}

	void upgradeStep1() {
		sqlDatabase.execSQL("CREATE TABLE IF NOT EXISTS Authors (author_id INTEGER PRIMARY KEY, name TEXT NOT NULL UNIQUE)");
	}

	void upgradeStep2() {
		sqlDatabase.execSQL("CREATE TABLE IF NOT EXISTS BookAuthor (author_id INTEGER NOT NULL, book_id INTEGER NOT NULL, author_index INTEGER NOT NULL, CONSTRAINT j_unique UNIQUE (author_id, book_id))");
	}

	void upgradeStep3() {
		sqlDatabase.execSQL("CREATE TABLE IF NOT EXISTS Series (series_id INTEGER PRIMARY KEY, name TEXT UNIQUE NOT NULL)");
	}

	void upgradeStep4() {
		sqlDatabase.execSQL("CREATE TABLE IF NOT EXISTS BookSeries (series_id INTEGER NOT NULL, book_id INTEGER NOT NULL UNIQUE, book_index REAL)");
	}

	void upgradeStep5() {
		sqlDatabase.execSQL("CREATE TABLE IF NOT EXISTS Tags (tag_id INTEGER PRIMARY KEY, name TEXT NOT NULL UNIQUE)");
	}

	void upgradeStep6() {
		sqlDatabase.execSQL("CREATE TABLE IF NOT EXISTS BookTag (tag_id INTEGER NOT NULL, book_id INTEGER NOT NULL, CONSTRAINT j_unique UNIQUE (tag_id, book_id))");
	}

	void upgradeStep7() {
		sqlDatabase.execSQL("CREATE TABLE IF NOT EXISTS Files (file_id INTEGER PRIMARY KEY, path TEXT NOT NULL UNIQUE, size INTEGER)");
	}

	void upgradeStep8() {
		// Adds file_id, which links a book to its Files row; loadBook and loadBookByFile join on
		// this column.
		sqlDatabase.execSQL("ALTER TABLE Books ADD COLUMN file_id INTEGER");
	}

	void upgradeStep9() {
		sqlDatabase.execSQL("CREATE INDEX IF NOT EXISTS BooksFile ON Books (file_id)");
	}

	void upgradeStep10() {
		sqlDatabase.execSQL("CREATE TABLE IF NOT EXISTS RecentBooks (book_index INTEGER PRIMARY KEY, book_id INTEGER UNIQUE)");
	}

	void upgradeStep11() {
		sqlDatabase.execSQL("CREATE TABLE IF NOT EXISTS Favorites (book_id INTEGER UNIQUE NOT NULL)");
	}

	void upgradeStep12() {
		sqlDatabase.execSQL("CREATE TABLE IF NOT EXISTS BookState (book_id INTEGER UNIQUE NOT NULL, state INTEGER NOT NULL)");
	}

	void upgradeStep13() {
		sqlDatabase.execSQL("ALTER TABLE Books ADD COLUMN word_count TEXT");
	}

	void upgradeStep14() {
		sqlDatabase.execSQL("ALTER TABLE Books ADD COLUMN latest_chapter TEXT");
	}

	void upgradeStep15() {
		sqlDatabase.execSQL("CREATE INDEX IF NOT EXISTS BookAuthorBook ON BookAuthor (book_id)");
	}

	void upgradeStep16() {
		sqlDatabase.execSQL("CREATE INDEX IF NOT EXISTS BookTagBook ON BookTag (book_id)");
	}

	void upgradeStep17() {
		// Runs before step 18 so that no book has a NULL file_id there, because a NULL inside the
		// NOT IN list would make it match no row.
		sqlDatabase.execSQL("DELETE FROM Books WHERE file_id IS NULL");
	}

	void upgradeStep18() {
		// Drops the file rows that no book refers to and whose path does not start with "/";
		// absolute paths are kept even when unused.
		sqlDatabase.execSQL("DELETE FROM Files WHERE file_id NOT IN (SELECT file_id FROM Books) AND path NOT LIKE '/%'");
	}

	private Book readBook(Cursor c, BaseFile file) {
		// The indexes follow BOOK_COLUMNS, so any change to that string must change these reads
		// too.
		final Book book = newBook(c.getLong(0), file, c.getString(1), c.getString(2), c.getString(3));
		book.setWordCount(c.getString(4));
		book.setLatestChapter(c.getString(5));
		final String[] id = { String.valueOf(book.getId()) };
		// Authors come back in author_index order, which is the order saveBook wrote them in.
		Cursor a = sqlDatabase.rawQuery("SELECT Authors.name FROM BookAuthor INNER JOIN Authors ON Authors.author_id = BookAuthor.author_id WHERE BookAuthor.book_id = ? ORDER BY BookAuthor.author_index", id);
		while (a.moveToNext()) {
			book.addAuthor(a.getString(0));
		}
		a.close();
		a = sqlDatabase.rawQuery("SELECT Tags.name FROM BookTag INNER JOIN Tags ON Tags.tag_id = BookTag.tag_id WHERE BookTag.book_id = ?", id);
		while (a.moveToNext()) {
			book.addTag(a.getString(0));
		}
		a.close();
		a = sqlDatabase.rawQuery("SELECT Series.name, BookSeries.book_index FROM BookSeries INNER JOIN Series ON Series.series_id = BookSeries.series_id WHERE BookSeries.book_id = ?", id);
		// BookSeries.book_id is UNIQUE, so there is at most one series row; with none, the series
		// stays unset.
		if (a.moveToNext()) {
			book.setSeriesInfo(a.getString(0), a.getFloat(1));
		}
		a.close();
		return book;
	}

	/**
	 * Callers append one more column, read at index 6: the path in loadBook and the file_id in
	 * loadBooks.
	 */
	private static final String BOOK_COLUMNS = "Books.book_id, Books.title, Books.encoding, Books.language, Books.word_count, Books.latest_chapter";

	@Override
	public boolean hasBook(long id) {
		final Cursor c = sqlDatabase.rawQuery("SELECT book_id FROM Books WHERE book_id = ?", new String[] { String.valueOf(id) });
		final boolean found = c.moveToNext();
		c.close();
		return found;
	}

	@Override
	public Book loadBook(long id) {
		final Cursor c = sqlDatabase.rawQuery("SELECT " + BOOK_COLUMNS + ", Files.path FROM Books INNER JOIN Files ON Files.file_id = Books.file_id WHERE Books.book_id = ?", new String[] { String.valueOf(id) });
		// The INNER JOIN drops a book that has no Files row, so such a book loads as null.
		final Book book = c.moveToNext() ? readBook(c, BaseFile.byPath(c.getString(6))) : null;
		c.close();
		return book;
	}

	@Override
	public Book loadBookByFile(BaseFile file) {
		final Cursor c = sqlDatabase.rawQuery("SELECT " + BOOK_COLUMNS + " FROM Books INNER JOIN Files ON Files.file_id = Books.file_id WHERE Files.path = ?", new String[] { file.getPath() });
		// The given file is reused for the Book rather than rebuilt from the stored path.
		final Book book = c.moveToNext() ? readBook(c, file) : null;
		c.close();
		return book;
	}

	@Override
	public Map loadBooks(BookFileInfoSet fileInfos) {
		final HashMap books = new HashMap();
		final Cursor c = sqlDatabase.rawQuery("SELECT " + BOOK_COLUMNS + ", Books.file_id FROM Books", null);
		while (c.moveToNext()) {
			// Books are keyed by file_id; a book for whose file_id fileInfos gives no file is left
			// out of the map.
			final Long fileId = Long.valueOf(c.getLong(6));
			final BaseFile file = fileInfos.getFile(fileId);
			if (file != null) {
				books.put(fileId, readBook(c, file));
			}
		}
		c.close();
		return books;
	}

	/**
	 * Insert-or-ignore on the UNIQUE name, then a lookup, so a known name returns its old id and a
	 * new name gets a fresh one: two books by the same author share one Authors row.
	 */
	private long idOf(String table, String idColumn, String name) {
		final ContentValues values = new ContentValues();
		values.put("name", name);
		sqlDatabase.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		final Cursor c = sqlDatabase.rawQuery("SELECT " + idColumn + " FROM " + table + " WHERE name = ?", new String[] { name });
		c.moveToNext();
		final long id = c.getLong(0);
		c.close();
		return id;
	}

	/**
	 * An unknown path is registered on the spot with the file's current size, so saveBook gets a
	 * file_id even for paths the scans have not recorded.
	 */
	private long fileIdOf(BaseFile file) {
		final Cursor c = sqlDatabase.rawQuery("SELECT file_id FROM Files WHERE path = ?", new String[] { file.getPath() });
		final long id = c.moveToNext() ? c.getLong(0) : insertFileInfo(file.getPath(), file.size());
		c.close();
		return id;
	}

	@Override
	public synchronized long saveBook(Book book) {
		// One transaction covers the book row and its author, tag and series links; if anything
		// throws, endTransaction rolls all of it back.
		sqlDatabase.beginTransaction();
		try {
			final ContentValues values = new ContentValues();
			// A missing title falls back to the file name without its extension, because title is
			// NOT NULL.
			values.put("title", book.getTitle() == null ? book.file.getNameWithoutExtension() : book.getTitle());
			values.put("encoding", book.getEncoding());
			values.put("language", book.getLanguage());
			values.put("word_count", book.getWordCount());
			values.put("latest_chapter", book.getLatestChapter());
			values.put("file_id", fileIdOf(book.file));
			long id = book.getId();
			// A stale id (-1, or a row since deleted) is replaced by the id of a book already
			// stored for the same path, so saving that file again updates its row instead of
			// adding a new one.
			if (id == -1 || !hasBook(id)) {
				final Book saved = loadBookByFile(book.file);
				id = saved != null ? saved.getId() : -1;
			}
			// Still -1 here means a new row is inserted, and its id becomes the book's.
			if (id == -1) {
				id = sqlDatabase.insert("Books", null, values);
			} else {
				sqlDatabase.update("Books", values, "book_id = ?", new String[] { String.valueOf(id) });
			}
			final String[] bookId = { String.valueOf(id) };
			// Links are replaced wholesale: all the old author rows go, then the current authors
			// are inserted.
			sqlDatabase.delete("BookAuthor", "book_id = ?", bookId);
			int index = 0;
			for (Object author : book.authors()) {
				final ContentValues a = new ContentValues();
				a.put("author_id", idOf("Authors", "author_id", ((org.geometerplus.library.Author) author).displayName));
				a.put("book_id", id);
				// author_index counts 0, 1, 2 in the list's order, which is the order readBook
				// sorts by.
				a.put("author_index", index++);
				// IGNORE skips an author listed twice, since (author_id, book_id) is UNIQUE.
				sqlDatabase.insertWithOnConflict("BookAuthor", null, a, SQLiteDatabase.CONFLICT_IGNORE);
			}
			sqlDatabase.delete("BookTag", "book_id = ?", bookId);
			for (Object tag : book.tags()) {
				final ContentValues t = new ContentValues();
				t.put("tag_id", idOf("Tags", "tag_id", ((org.geometerplus.library.Tag) tag).name));
				t.put("book_id", id);
				sqlDatabase.insertWithOnConflict("BookTag", null, t, SQLiteDatabase.CONFLICT_IGNORE);
			}
			sqlDatabase.delete("BookSeries", "book_id = ?", bookId);
			// Without series info, the book has no BookSeries row after the delete above.
			if (book.getSeriesInfo() != null) {
				final ContentValues s = new ContentValues();
				s.put("series_id", idOf("Series", "series_id", book.getSeriesInfo().title));
				s.put("book_id", id);
				s.put("book_index", book.getSeriesInfo().index);
				sqlDatabase.insert("BookSeries", null, s);
			}
			sqlDatabase.setTransactionSuccessful();
			return id;
		} finally {
			sqlDatabase.endTransaction();
		}
	}

	@Override
	public void deleteBook(long id) {
		final String[] bookId = { String.valueOf(id) };
		// Each listed book_id table is cleared; the Files row stays, so loadFileInfos still lists
		// the path.
		for (String table : new String[] { "Books", "BookAuthor", "BookTag", "BookSeries", "RecentBooks", "Favorites", "BookState" }) {
			sqlDatabase.delete(table, "book_id = ?", bookId);
		}
		// Listeners hear of the deletion only after all the rows are gone.
		fireBookDeleted(id);
	}

	@Override
	public void setBookState(long id, int state) {
		final ContentValues values = new ContentValues();
		values.put("book_id", id);
		values.put("state", state);
		// REPLACE on the UNIQUE book_id keeps one state per book, the latest one.
		sqlDatabase.insertWithOnConflict("BookState", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Reads the first column of each row as a Long, in the query's order.
	 */
	private List loadIds(String sql) {
		final ArrayList ids = new ArrayList();
		final Cursor c = sqlDatabase.rawQuery(sql, null);
		while (c.moveToNext()) {
			ids.add(Long.valueOf(c.getLong(0)));
		}
		c.close();
		return ids;
	}

	@Override
	public List loadRecentBookIds() {
		return loadIds("SELECT book_id FROM RecentBooks ORDER BY book_index");
	}

	@Override
	public synchronized void saveRecentBookIds(List ids) {
		sqlDatabase.beginTransaction();
		try {
			// RecentBooksSaveTask runs inside this transaction, so a failure partway through
			// leaves the old list intact.
			new RecentBooksSaveTask(this, ids).run();
			sqlDatabase.setTransactionSuccessful();
		} finally {
			sqlDatabase.endTransaction();
		}
	}

	@Override
	public void addToFavorites(long id) {
		final ContentValues values = new ContentValues();
		values.put("book_id", id);
		// Adding the same favourite twice keeps one row, since book_id is UNIQUE.
		sqlDatabase.insertWithOnConflict("Favorites", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	@Override
	public void removeFromFavorites(long id) {
		sqlDatabase.delete("Favorites", "book_id = ?", new String[] { String.valueOf(id) });
	}

	@Override
	public Map loadFileInfos() {
		final HashMap infos = new HashMap();
		final Cursor c = sqlDatabase.rawQuery("SELECT path, file_id, size FROM Files", null);
		while (c.moveToNext()) {
			// Maps each path to {file_id, size}.
			infos.put(c.getString(0), new long[] { c.getLong(1), c.getLong(2) });
		}
		c.close();
		return infos;
	}

	@Override
	public long insertFileInfo(String path, long size) {
		final ContentValues values = new ContentValues();
		values.put("path", path);
		values.put("size", size);
		// Returns the new file_id; path is UNIQUE, so inserting a path already stored makes insert
		// return -1.
		return sqlDatabase.insert("Files", null, values);
	}

	@Override
	public void updateFileSize(long id, long size) {
		final ContentValues values = new ContentValues();
		values.put("size", size);
		sqlDatabase.update("Files", values, "file_id = ?", new String[] { String.valueOf(id) });
	}

	@Override
	public void deleteFileInfo(long id) {
		sqlDatabase.delete("Files", "file_id = ?", new String[] { String.valueOf(id) });
	}

	@Override
	public List loadBookEntries() {
		final ArrayList books = new ArrayList();
		// Runs one loadBook query per id, and books without a Files row are skipped.
		for (Object id : loadIds("SELECT book_id FROM Books")) {
			final Book book = loadBook(((Long) id).longValue());
			if (book != null) {
				books.add(book);
			}
		}
		return books;
	}

	@Override
	public void compact() {
		// VACUUM rebuilds the whole file and cannot run inside an open transaction.
		sqlDatabase.execSQL("VACUUM");
	}

	/** Bookmarks of a book (or of a serial book's chapter), newest access first. */
	@Override
	public List loadBookmarks(long bookId) {
		final ArrayList list = new ArrayList();
		final Cursor c = sqlDatabase.rawQuery("SELECT bookmark_id, book_id, chapter_book_id, book_title, bookmark_text, model_id, paragraph, word, char, access_time FROM Bookmarks WHERE book_id = ? ORDER BY access_time DESC", new String[] { String.valueOf(bookId) });
		while (c.moveToNext()) {
			// A NULL chapter_book_id reads as -1.
			list.add(new org.geometerplus.fbreader.library.Bookmark(c.getLong(0), c.getLong(1), c.isNull(2) ? -1 : c.getLong(2),
				c.getString(3), c.getString(4), c.getString(5), c.getInt(6), c.getInt(7), c.getInt(8), c.getLong(9)));
		}
		c.close();
		return list;
	}

	@Override
	public synchronized long saveBookmark(org.geometerplus.fbreader.library.Bookmark bookmark) {
		final ContentValues values = new ContentValues();
		values.put("book_id", bookmark.getMainBookId());
		values.put("chapter_book_id", bookmark.getChapterBookId());
		values.put("book_title", bookmark.getBookTitle());
		values.put("bookmark_text", bookmark.getText());
		values.put("model_id", bookmark.getModelId());
		values.put("paragraph", bookmark.getParagraphIndex());
		values.put("word", bookmark.getElementIndex());
		values.put("char", bookmark.getCharIndex());
		values.put("access_time", bookmark.getAccessDate().getTime());
		// An id of -1 means the bookmark was never saved: the row is inserted and its new id
		// returned; otherwise the row is updated and the same id returned.
		if (bookmark.getId() != -1) {
			sqlDatabase.update("Bookmarks", values, "bookmark_id = ?", new String[] { String.valueOf(bookmark.getId()) });
			return bookmark.getId();
		}
		return sqlDatabase.insert("Bookmarks", null, values);
	}

	@Override
	public void deleteBookmark(long id) {
		sqlDatabase.delete("Bookmarks", "bookmark_id = ?", new String[] { String.valueOf(id) });
	}

	@Override
	public org.geometerplus.zlibrary.text.model.TextPosition loadPosition(long bookId) {
		final Cursor c = sqlDatabase.rawQuery("SELECT paragraph, word, char FROM BookPositions WHERE book_id = ?", new String[] { String.valueOf(bookId) });
		org.geometerplus.zlibrary.text.model.TextPosition position = null;
		// Stays null when no position was ever stored for the book.
		if (c.moveToNext()) {
			position = new org.geometerplus.zlibrary.text.model.TextPosition(c.getInt(0), c.getInt(1), c.getInt(2));
		}
		c.close();
		return position;
	}

	@Override
	public void storePosition(long bookId, org.geometerplus.zlibrary.text.model.TextPosition position) {
		final ContentValues values = new ContentValues();
		values.put("book_id", bookId);
		values.put("paragraph", position.ParagraphIndex);
		values.put("word", position.ElementIndex);
		values.put("char", position.CharIndex);
		// REPLACE on the UNIQUE book_id overwrites the previous position, keeping one row per
		// book.
		sqlDatabase.insertWithOnConflict("BookPositions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
