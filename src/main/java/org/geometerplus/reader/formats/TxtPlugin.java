/*
 * Handles .txt books: metadata needs only the file to exist and takes the title from its name.
 * readModel decodes the whole file with the book's stored encoding and turns heading detection on,
 * so chapter lines form the contents.
 */
package org.geometerplus.reader.formats;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.library.Book;
import org.geometerplus.zlibrary.core.filesystem.BaseFile;

/** Plain text: the title is the file name. */
final class TxtPlugin extends FormatPlugin {
	@Override
	public boolean acceptsFile(BaseFile file) {
		return "txt".equals(file.getExtension());
	}

	@Override
	public boolean readMetaInfo(Book book) {
		if (!book.file.exists()) {
			return false;
		}
		book.setTitle(book.file.getNameWithoutExtension());
		return true;
	}

	@Override
	public boolean readModel(BookModel model) {
		try {
			final byte[] data = PlainTextReader.readAll(model.book.file.getInputStream());
			// The whole file is held in memory; any read failure makes the book unreadable.
			PlainTextReader.read(PlainTextReader.decode(data, model.book.getEncoding()), model, true);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
