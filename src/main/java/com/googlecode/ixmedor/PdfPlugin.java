/*
 * Lets the book shelf accept PDF files by their extension and title them after the file name,
 * while refusing to build a reading model for them.
 */
package com.googlecode.ixmedor;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.library.Book;
import org.geometerplus.reader.formats.FormatPlugin;
import org.geometerplus.zlibrary.core.filesystem.BaseFile;

/**
 * PDF books: the shelf lists them under their file name and opens them in PDFViewerActivity,
 * so the reading engine never builds a model for them.
 */
public final class PdfPlugin extends FormatPlugin {
	@Override
	public boolean acceptsFile(BaseFile file) {
		return "pdf".equals(file.getExtension());
	}

	@Override
	public boolean readMetaInfo(Book book) {
		// A missing file yields no meta info, so the book gets no title.
		if (!book.file.exists()) {
			return false;
		}
		book.setTitle(book.file.getNameWithoutExtension());
		return true;
	}

	@Override
	public boolean readModel(BookModel model) {
		return false;
	}
}
