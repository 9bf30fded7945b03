/*
 * Base for one book format: PluginCollection asks each plugin's acceptsFile in turn and uses the
 * first that agrees. readMetaInfo fills the library entry and readModel loads the text into a
 * BookModel; the two optional methods default to null.
 */
package org.geometerplus.reader.formats;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.library.Book;
import org.geometerplus.zlibrary.core.filesystem.BaseFile;
import org.geometerplus.zlibrary.core.image.ImageData;

/** Reads the metadata of the books of one format. */
public abstract class FormatPlugin {
	public abstract boolean acceptsFile(BaseFile file);

	/** Fills the book's title, authors, language and tags; false when the file is unreadable. */
	public abstract boolean readMetaInfo(Book book);

	/** The book's annotation, or null. */
	public String readBookInfo(BaseFile file) {
		return null;
	}

	/** Reads the text and the table of contents into the model; false when unreadable. */
	public abstract boolean readModel(BookModel model);

	/** The cover image, or null. */
	public ImageData createBookReader(BaseFile file) {
		return null;
	}
}
