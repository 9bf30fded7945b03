/*
 * Stores a text position together with the book ids, title, an excerpt and an access date, and
 * persists itself through BooksDatabase. An id of -1 marks a bookmark that is not yet saved. save
 * stores the bookmark and takes the returned id, and delete removes it and resets the id to -1.
 * markTodayAsAccess writes only when the bookmark is already saved. One constructor makes a new
 * bookmark from a cursor; the other rebuilds one from stored values.
 */
package org.geometerplus.fbreader.library;

import java.util.Date;

import org.geometerplus.library.Book;
import org.geometerplus.library.BooksDatabase;
import org.geometerplus.zlibrary.text.model.TextPosition;
import org.geometerplus.zlibrary.text.view.TextCursor;
import org.geometerplus.zlibrary.text.view.TextElement;
import org.geometerplus.zlibrary.text.view.TextWord;

/**
 * A saved reading position of a book with a short excerpt of the text there. For a serial book
 * the chapter's own book id is kept too.
 */
public final class Bookmark extends TextPosition {
	private long id;
	private final long bookId;
	/**
	 * A negative value means the position is not in a serial chapter, and getBookId then falls
	 * back to bookId.
	 */
	private final long chapterBookId;
	private final String bookTitle;
	private final String text;
	private final String modelId;
	private Date accessDate;

	/** A bookmark at the cursor, with an excerpt of at most maxWords words. */
	public Bookmark(Book book, String modelId, TextCursor cursor, int maxWords, boolean visible, long chapterBookId) {
		super(cursor.getParagraphIndex(), cursor.getElementIndex(), cursor.getCharIndex());
		// Stays -1 until save() gets an id from the database.
		this.id = -1;
		this.bookId = book.getId();
		this.chapterBookId = chapterBookId;
		this.bookTitle = book.getTitle();
		this.modelId = modelId;
		this.text = excerpt(cursor, maxWords);
		this.accessDate = new Date();
	}

	/** A bookmark read from the database. */
	public Bookmark(long id, long bookId, long chapterBookId, String bookTitle, String text, String modelId,
			int paragraph, int element, int charIndex, long accessTime) {
		super(paragraph, element, charIndex);
		this.id = id;
		this.bookId = bookId;
		this.chapterBookId = chapterBookId;
		this.bookTitle = bookTitle;
		this.text = text;
		this.modelId = modelId;
		this.accessDate = new Date(accessTime);
	}

	private static String excerpt(TextCursor cursor, int maxWords) {
		// Walks a separate cursor built from the caller's one and returns only the collected text.
		final TextCursor c = new TextCursor(cursor);
		final StringBuilder builder = new StringBuilder();
		int words = 0;
		// Stops at maxWords words or when the cursor is null; maxWords of 0 or less gives an empty
		// excerpt.
		while (words < maxWords && !c.isNull()) {
			if (c.isEndOfParagraph()) {
				// At the end of a paragraph it moves on to the next one, and when there is none
				// the excerpt ends.
				if (!c.nextParagraph()) {
					break;
				}
				// continue skips nextWord, so the first element of the new paragraph is read
				// rather than passed over.
				continue;
			}
			final TextElement element = c.getElement();
			// Only words are counted and appended; other elements are skipped.
			if (element instanceof TextWord) {
				final TextWord word = (TextWord)element;
				// A space goes before a word only after earlier text, and only when the word
				// starts with an ASCII letter or digit. Punctuation and non-ASCII text therefore
				// join with no space. Example: the words "Hello", ",", "world" give "Hello,
				// world".
				if (builder.length() > 0 && Character.isLetterOrDigit(word.data[word.offset]) && word.data[word.offset] < 128) {
					builder.append(' ');
				}
				builder.append(word.data, word.offset, word.length);
				++words;
			}
			c.nextWord();
		}
		return builder.toString();
	}

	public long getId() {
		return id;
	}

	/** The book the position is in: the chapter's book for a serial book, else the book. */
	public long getBookId() {
		// Example: chapterBookId 7 and bookId 3 give 7, while chapterBookId -1 gives 3.
		return chapterBookId >= 0 ? chapterBookId : bookId;
	}

	public long getMainBookId() {
		return bookId;
	}

	public long getChapterBookId() {
		return chapterBookId;
	}

	public String getBookTitle() {
		return bookTitle;
	}

	public String getText() {
		return text;
	}

	public String getModelId() {
		return modelId;
	}

	public Date getAccessDate() {
		return accessDate;
	}

	public int getParagraphIndex() {
		return ParagraphIndex;
	}

	public int getElementIndex() {
		return ElementIndex;
	}

	public int getCharIndex() {
		return CharIndex;
	}

	public void markTodayAsAccess() {
		accessDate = new Date();
		// An unsaved bookmark only updates its date in memory.
		if (id != -1) {
			save();
		}
	}

	public void save() {
		// The database returns the id, so the first save moves the bookmark off -1.
		id = BooksDatabase.getInstance().saveBookmark(this);
	}

	public void delete() {
		if (id != -1) {
			// Reset after deleting, so a second delete does nothing and a later save stores the
			// bookmark anew.
			BooksDatabase.getInstance().deleteBookmark(id);
			id = -1;
		}
	}

	public String toString() {
		// Lists show the bookmark by its excerpt.
		return text;
	}
}
