package org.geometerplus.reader.formats;

import org.geometerplus.library.Book;
import org.geometerplus.zlibrary.core.filesystem.BaseFile;

/** Reads the metadata of the books of one format. */
public abstract class FormatPlugin {
	public abstract boolean acceptsFile(BaseFile file);

	/** Fills the book's title, authors, language and tags; false when the file is unreadable. */
	public abstract boolean readMetaInfo(Book book);

	/** The book's annotation, or null. */
	public abstract String readBookInfo(BaseFile file);
}
