/*
 * Holds the text model and contents tree of one opened book. createModel builds an empty model,
 * stores the requested chapter, and hands the model to the format plugin's readModel. The model is
 * returned only when that read succeeds. For a serial book, chapter files are looked up as
 * "<n>.lts" next to the book file. isFirstChapter and isLastChapter combine the chapter number,
 * the files on disk and the top-level contents entries to bound chapter navigation.
 */
package org.geometerplus.fbreader.bookmodel;

import java.io.File;

import org.geometerplus.library.Book;
import org.geometerplus.reader.formats.FormatPlugin;
import org.geometerplus.reader.formats.PluginCollection;
import org.geometerplus.zlibrary.core.filesystem.BaseFile;
import org.geometerplus.zlibrary.core.filesystem.DiskFile;
import org.geometerplus.zlibrary.text.model.TextModel;

/**
 * The opened book: its text, its table of contents and, for a serial book of the online store
 * (a folder with the .ltb record and one "<n>.lts" file per downloaded chapter), which chapter
 * is shown.
 */
public final class BookModel {
	public final Book book;
	public final TOCTree TOCTree = new TOCTree();
	public final TextModel text;
	/** Chapter number shown, for a chapter book; 0 otherwise. */
	private int chapter;
	private Book chapterBook;

	private BookModel(Book book) {
		this.book = book;
		// The text model is keyed by the book file's path.
		this.text = new TextModel(book.file.getPath());
	}

	/**
	 * Reads the book; for a serial book the given chapter (0: the first downloaded one). Null when
	 * no format plugin reads it.
	 */
	public static BookModel createModel(Book book, int chapter) {
		final FormatPlugin plugin = PluginCollection.instance().getPlugin(book.file);
		if (plugin == null) {
			return null;
		}
		final BookModel model = new BookModel(book);
		// Set before readModel runs, so the reading code can see which chapter was asked for
		// through getChapter.
		model.chapter = chapter;
		// A failed read yields null rather than a partly filled model.
		return plugin.readModel(model) ? model : null;
	}

	/** Adds a text paragraph, as a title or as text; it may also become a contents entry. */
	public void addParagraph(String text, boolean title, boolean sectionStart, boolean tocEntry) {
		// Only a paragraph that got a non-negative index becomes a contents entry, and the entry
		// title is the trimmed text.
		final int index = this.text.addParagraph(text, title ? TextModel.TITLE : TextModel.TEXT, sectionStart);
		if (index >= 0 && tocEntry) {
			// Entries are always created as direct children of the root TOCTree.
			new TOCTree(TOCTree, text.trim(), index);
		}
	}

	/** Adds a table-of-contents entry pointing at the next paragraph to be added. */
	public void addTocEntry(String title, int paragraphIndex) {
		new TOCTree(TOCTree, title, paragraphIndex);
	}

	public boolean isChapterBook() {
		// Chapter 0, the value for a non-serial book, and any negative number both count as not a
		// chapter book.
		return chapter > 0;
	}

	/** Marks this model as showing the given chapter of a serial book. */
	public void setChapter(int chapter, Book chapterBook) {
		this.chapter = chapter;
		this.chapterBook = chapterBook;
	}

	public int getChapter() {
		return chapter;
	}

	/** The Book of the chapter file shown, for a chapter book; null otherwise. */
	public Book getCurrentBook() {
		return chapterBook;
	}

	/** Folder holding the book file. */
	public String getFilePath() {
		final DiskFile physical = book.file.getPhysicalFile();
		// Null when the book file has no physical disk file, and chapterFile then returns null
		// too.
		return physical != null ? physical.javaFile().getParent() : null;
	}

	private File chapterFile(int number) {
		final String folder = getFilePath();
		// Example: folder /books/x and number 3 give /books/x/3.lts.
		return folder != null ? new File(folder, number + ".lts") : null;
	}

	public boolean isFirstChapter() {
		// Chapter 1 is the first chapter, and a non-chapter book counts as both first and last.
		return !isChapterBook() || chapter <= 1;
	}

	public boolean isLastChapter() {
		if (!isChapterBook()) {
			return true;
		}
		// A next chapter already on disk settles the answer without looking at the contents.
		final File next = chapterFile(chapter + 1);
		if (next != null && next.exists()) {
			return false;
		}
		// a chapter the record lists but storage lacks yet comes from the download service
		for (Object entry : TOCTree.subtrees()) {
			// In a chapter book, ParagraphIndex holds chapter numbers. So a top-level entry
			// numbered chapter+1 means a later chapter exists even without its file.
			if (((TOCTree)entry).getReference().ParagraphIndex == chapter + 1) {
				return false;
			}
		}
		return true;
	}

	/** The file of a chapter of this serial book, or null when it is not downloaded. */
	public BaseFile getChapterFile(int number) {
		final File file = chapterFile(number);
		// Returns null both when there is no folder and when the numbered file does not exist yet.
		return file != null && file.exists() ? new DiskFile(file) : null;
	}
}
