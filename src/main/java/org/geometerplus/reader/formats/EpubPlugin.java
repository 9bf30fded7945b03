package org.geometerplus.reader.formats;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.geometerplus.library.Book;
import org.geometerplus.zlibrary.core.filesystem.BaseFile;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * EPUB: the package document named by META-INF/container.xml gives the Dublin Core title,
 * creators, language, subjects and description.
 */
final class EpubPlugin extends FormatPlugin {
	@Override
	public boolean acceptsFile(BaseFile file) {
		return "epub".equals(file.getExtension());
	}

	@Override
	public boolean readMetaInfo(Book book) {
		try {
			final String opf = opfPath(book.file);
			if (opf == null) {
				return false;
			}
			final XmlPullParser parser = open(book.file, opf);
			if (parser == null) {
				return false;
			}
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e != XmlPullParser.START_TAG) {
					continue;
				}
				final String name = parser.getName();
				if ("title".equals(name) && book.getTitle() == null) {
					book.setTitle(parser.nextText().trim());
				} else if ("creator".equals(name)) {
					book.addAuthor(parser.nextText());
				} else if ("language".equals(name)) {
					book.setLanguage(parser.nextText().trim());
				} else if ("subject".equals(name)) {
					book.addTag(parser.nextText());
				} else if ("manifest".equals(name)) {
					break;
				}
			}
			if (book.getTitle() == null || book.getTitle().length() == 0) {
				book.setTitle(book.file.getNameWithoutExtension());
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String readBookInfo(BaseFile file) {
		try {
			final XmlPullParser parser = open(file, opfPath(file));
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e == XmlPullParser.START_TAG && "description".equals(parser.getName())) {
					return parser.nextText().trim();
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	private static String opfPath(BaseFile file) throws Exception {
		final XmlPullParser parser = open(file, "META-INF/container.xml");
		if (parser == null) {
			return null;
		}
		for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
			if (e == XmlPullParser.START_TAG && "rootfile".equals(parser.getName())) {
				return parser.getAttributeValue(null, "full-path");
			}
		}
		return null;
	}

	/** A namespace-aware parser over one entry of the book's zip, or null without it. */
	private static XmlPullParser open(BaseFile file, String entryName) throws Exception {
		final ZipInputStream zip = new ZipInputStream(file.getInputStream());
		for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
			if (e.getName().equals(entryName)) {
				final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				final XmlPullParser parser = factory.newPullParser();
				parser.setInput(zip, null);
				return parser;
			}
		}
		zip.close();
		return null;
	}
}
