/*
 * Represents a library book identified by its file. equals and hashCode compare only the file, so
 * two Book objects for one file are equal whatever their id or metadata. getByFile returns a saved
 * record from BooksDatabase when there is one, and otherwise reads the metadata through the format
 * plugin. readInfo saves what it read, so id becomes the database id. The other fields are
 * metadata set by plugins or the database, plus selection and new flags.
 */
package org.geometerplus.library;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.reader.formats.FormatPlugin;
import org.geometerplus.reader.formats.PluginCollection;
import org.geometerplus.zlibrary.core.filesystem.BaseFile;

/** A book of the library: its file, its metadata and its record in the books database. */
public class Book {
	public final BaseFile file;

	/**
	 * Stays -1 until save() stores the book and takes the id the database returns.
	 */
	private long id = -1;
	private String title;
	private String language;
	private String encoding;
	/**
	 * Raw lists; authors holds Author objects and tags holds Tag objects.
	 */
	private final ArrayList authors = new ArrayList();
	private final ArrayList tags = new ArrayList();
	private SeriesInfo seriesInfo;
	private String pinyinKey;
	private String wordCount;
	private String latestChapter;
	private boolean selected;
	private boolean isNew;

	public Book(BaseFile file) {
		this.file = file;
	}

	/**
	 * Reached through BooksDatabase.newBook, so that rows loaded by the database keep their id.
	 */
	Book(long id, BaseFile file, String title, String encoding, String language) {
		this.id = id;
		this.file = file;
		this.title = title;
		this.encoding = encoding;
		this.language = language;
	}

	/** The saved book of this file, or the file read anew; null when no plugin reads it. */
	public static Book getByFile(BaseFile file) {
		// A null file gives null before the database is queried.
		if (file == null) {
			return null;
		}
		final BooksDatabase db = BooksDatabase.getInstance();
		final Book saved = db.loadBookByFile(file);
		if (saved != null) {
			return saved;
		}
		final Book book = new Book(file);
		// Returns null for a file no plugin reads; otherwise the new book has already been saved
		// by readInfo.
		return book.readInfo() ? book : null;
	}

	public static Book getById(long id) {
		return BooksDatabase.getInstance().loadBook(id);
	}

	/**
	 * Reads title, authors and the rest through the file's format plugin and saves them, so the
	 * next scan takes the book from the database while its file is unchanged.
	 */
	public boolean readInfo() {
		final FormatPlugin plugin = PluginCollection.instance().getPlugin(file);
		// Nothing is saved when there is no plugin or when reading the metadata fails.
		if (plugin == null || !plugin.readMetaInfo(this)) {
			return false;
		}
		save();
		return true;
	}

	public void save() {
		id = BooksDatabase.getInstance().saveBook(this);
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public List authors() {
		return authors;
	}

	public void addAuthor(String name) {
		// Null or blank names are dropped; others are stored trimmed, and duplicates are kept.
		if (name != null && name.trim().length() > 0) {
			authors.add(new Author(name.trim()));
		}
	}

	public List tags() {
		return tags;
	}

	public void addTag(String name) {
		if (name != null && name.trim().length() > 0) {
			tags.add(new Tag(name.trim()));
		}
	}

	public SeriesInfo getSeriesInfo() {
		return seriesInfo;
	}

	public void setSeriesInfo(String title, float index) {
		// A null title clears the series info whatever the index.
		seriesInfo = title == null ? null : new SeriesInfo(title, index);
	}

	/**
	 * A flat name for the book's cache files: the file name, or for a chapter (lts) of an
	 * online book "<folder name>_<chapter name>".
	 */
	public String getFileName() {
		// Example: a chapter file 12.lts in a folder whose short name is story gives story_12, so
		// chapters of different books get different names.
		if ("lts".equals(file.getExtension()) && file.getParent() != null) {
			return file.getParent().getShortName() + "_" + file.getNameWithoutExtension();
		}
		return file.getShortName();
	}

	public String getPinyinKey() {
		return pinyinKey;
	}

	public void setPinyinKey(String pinyinKey) {
		this.pinyinKey = pinyinKey;
	}

	/** True when the title or an author holds the lower-case pattern. */
	public boolean matches(String pattern) {
		// The pattern must already be lower case, because only the title and the author names are
		// lowered here.
		if (title != null && title.toLowerCase().contains(pattern)) {
			return true;
		}
		for (Object author : authors) {
			if (((Author) author).displayName.toLowerCase().contains(pattern)) {
				return true;
			}
		}
		return false;
	}

	/** Word count of an online serial book, as decimal text. */
	public String getWordCount() {
		return wordCount;
	}

	public void setWordCount(String wordCount) {
		this.wordCount = wordCount;
	}

	/** Title of the latest chapter of an online serial book. */
	public String getLatestChapter() {
		return latestChapter;
	}

	public void setLatestChapter(String latestChapter) {
		this.latestChapter = latestChapter;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	@Override
	public boolean equals(Object o) {
		// Only the file counts, so lists that search with equals treat separately loaded copies of
		// one book as the same book.
		return o instanceof Book && file.equals(((Book) o).file);
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}
}
