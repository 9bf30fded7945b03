/*
 * Reads EPUB books, which are zip archives, for metadata, annotation, full text with contents, and
 * cover image. Every path starts from opfPath, which parses META-INF/container.xml to find the
 * package document, then parses that document with a pull parser. readModel loads every zip entry
 * into memory once and walks the manifest and spine. It feeds each spine document to readDocument
 * in order, recording the paragraph index where each begins, and readNcx then maps NCX targets
 * onto those indexes. Hrefs are joined by resolve relative to the package's folder, so lookups
 * match the zip's own entry names.
 */
package org.geometerplus.reader.formats;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.library.Book;
import org.geometerplus.zlibrary.core.filesystem.BaseFile;
import org.geometerplus.zlibrary.core.image.ImageData;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * EPUB: the package document named by META-INF/container.xml gives the Dublin Core title,
 * creators, language, subjects and description. The text is the XHTML documents of the spine in
 * order, one section each; the contents come from the NCX, or from the headings.
 */
final class EpubPlugin extends FormatPlugin {
	@Override
	public boolean acceptsFile(BaseFile file) {
		// Only the lower-cased extension decides; the content is never inspected.
		return "epub".equals(file.getExtension());
	}

	@Override
	public boolean readMetaInfo(Book book) {
		try {
			// opfPath opens the zip and scans container.xml; it gives null when the container or
			// its rootfile is absent.
			final String opf = opfPath(book.file);
			if (opf == null) {
				return false;
			}
			final XmlPullParser parser = open(book.file, opf);
			if (parser == null) {
				return false;
			}
			// The loop stops at the first manifest element, so only elements before it are read as
			// metadata.
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e != XmlPullParser.START_TAG) {
					continue;
				}
				final String name = parser.getName();
				// Only the first title is kept, trimmed; creators and subjects are passed
				// untrimmed and may repeat.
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
			// Falls back to the file name when no title or an empty one was found, so a successful
			// read always leaves a title.
			if (book.getTitle() == null || book.getTitle().length() == 0) {
				book.setTitle(book.file.getNameWithoutExtension());
			}
			return true;
		} catch (Exception e) {
			// Any parse or IO failure reports the file as unreadable instead of propagating.
			return false;
		}
	}

	@Override
	public String readBookInfo(BaseFile file) {
		try {
			// When opfPath gives null, open finds no such entry and returns null, and the
			// exception from using it lands in the empty catch, so the result is null.
			final XmlPullParser parser = open(file, opfPath(file));
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				// The first description element anywhere in the package wins.
				if (e == XmlPullParser.START_TAG && "description".equals(parser.getName())) {
					return parser.nextText().trim();
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public boolean readModel(BookModel model) {
		try {
			// The whole archive is read once, so spine documents and the NCX are looked up by
			// entry name without reopening the zip.
			final HashMap entries = readEntries(model.book.file);
			final String opf = opfPath(model.book.file);
			// The container's path is used as a map key as is, so it must equal the zip entry name
			// exactly.
			final byte[] opfData = opf != null ? (byte[])entries.get(opf) : null;
			if (opfData == null) {
				return false;
			}
			// Folder of the package including its slash: "OEBPS/content.opf" gives "OEBPS/", and a
			// root-level "content.opf" gives "" because lastIndexOf returns -1.
			final String base = opf.substring(0, opf.lastIndexOf('/') + 1);
			// hrefs maps manifest id to href; spine holds idrefs in reading order.
			final HashMap hrefs = new HashMap();
			final ArrayList spine = new ArrayList();
			String ncx = null;
			String tocId = null;
			final XmlPullParser parser = parser(opfData);
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e != XmlPullParser.START_TAG) {
					continue;
				}
				final String name = parser.getName();
				if ("item".equals(name)) {
					final String href = parser.getAttributeValue(null, "href");
					hrefs.put(parser.getAttributeValue(null, "id"), href);
					// An NCX found by media type is only a fallback; the spine's toc attribute
					// overrides it below.
					if ("application/x-dtbncx+xml".equals(parser.getAttributeValue(null, "media-type"))) {
						ncx = href;
					}
				} else if ("spine".equals(name)) {
					tocId = parser.getAttributeValue(null, "toc");
				} else if ("itemref".equals(name)) {
					spine.add(parser.getAttributeValue(null, "idref"));
				}
			}
			// The spine's toc id is used only when the manifest actually defines it.
			if (tocId != null && hrefs.get(tocId) != null) {
				ncx = (String)hrefs.get(tocId);
			}

			// Maps a resolved document path to the index of its first paragraph, for readNcx.
			final HashMap starts = new HashMap();
			// Spine items with an unknown id or a missing file are skipped without failing the
			// book.
			for (int i = 0; i < spine.size(); ++i) {
				final String href = (String)hrefs.get(spine.get(i));
				final byte[] data = href != null ? (byte[])entries.get(resolve(base, href)) : null;
				if (data == null) {
					continue;
				}
				// The paragraph count before reading is the index the document's first paragraph
				// gets: after documents of 40 and 25 paragraphs the third starts at 65. A document
				// yielding no text still gets an entry, pointing at the next document's start.
				starts.put(resolve(base, href), Integer.valueOf(model.text.getParagraphsNumber()));
				// Headings enter the contents only when there is no NCX, so the two sources never
				// both build the tree.
				readDocument(data, model, ncx == null);
			}

			final byte[] ncxData = ncx != null ? (byte[])entries.get(resolve(base, ncx)) : null;
			if (ncxData != null) {
				final String ncxPath = resolve(base, ncx);
				// NCX src values are relative to the NCX's own folder, so that folder is the base
				// here.
				readNcx(ncxData, ncxPath.substring(0, ncxPath.lastIndexOf('/') + 1), starts, model);
			}
			// A book whose spine gave no text counts as unreadable.
			return model.text.getParagraphsNumber() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	/** The image named by the package's cover metadata or cover-image item, or null. */
	@Override
	public ImageData createBookReader(BaseFile file) {
		try {
			// If opfPath gives null, open returns null and the method ends below with null.
			final String opf = opfPath(file);
			final XmlPullParser parser = open(file, opf);
			if (parser == null) {
				return null;
			}
			final String base = opf.substring(0, opf.lastIndexOf('/') + 1);
			String coverId = null;
			final HashMap hrefs = new HashMap();
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e != XmlPullParser.START_TAG) {
					continue;
				}
				// A meta element named cover holds a manifest id in its content attribute.
				if ("meta".equals(parser.getName()) && "cover".equals(parser.getAttributeValue(null, "name"))) {
					coverId = parser.getAttributeValue(null, "content");
				} else if ("item".equals(parser.getName())) {
					final String href = parser.getAttributeValue(null, "href");
					hrefs.put(parser.getAttributeValue(null, "id"), href);
					final String properties = parser.getAttributeValue(null, "properties");
					if (properties != null && properties.contains("cover-image")) {
						// The cover-image item is stored under a key starting with a NUL
						// character, which no XML id can contain, so it never clashes with a real
						// id.
						hrefs.put("\0cover", href);
					}
				}
			}
			// The meta cover id wins; the cover-image item is the fallback, and with neither there
			// is no image.
			String href = coverId != null ? (String)hrefs.get(coverId) : null;
			if (href == null) {
				href = (String)hrefs.get("\0cover");
			}
			// Nothing is read here; ZipImage opens the zip again each time its stream is
			// requested.
			return href != null ? new ZipImage(file, resolve(base, href)) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** An image stored in the book's zip. */
	private static final class ZipImage implements ImageData {
		private final BaseFile file;
		/**
		 * Entry path already resolved against the package folder.
		 */
		private final String entry;

		ZipImage(BaseFile file, String entry) {
			this.file = file;
			this.entry = entry;
		}

		public InputStream getInputStream() throws IOException {
			// The stream is the ZipInputStream positioned at the entry, so reading it yields only
			// that entry's bytes; null when the entry is missing.
			return entry(file, entry);
		}
	}

	/**
	 * Opening or closing any of these ends the current paragraph; the text between them is joined
	 * into one paragraph.
	 */
	private static final String[] BLOCKS = {
		"p", "div", "br", "li", "tr", "blockquote", "section", "h1", "h2", "h3", "h4", "h5", "h6", "pre", "dt", "dd"
	};

	private static boolean isBlock(String tag) {
		for (String block : BLOCKS) {
			if (block.equals(tag)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isHeading(String tag) {
		// Matches only lower-case h1 to h6; readDocument lower-cases tag names before calling.
		return tag.length() == 2 && tag.charAt(0) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6';
	}

	/** Paragraphs of one XHTML document; the first one starts a section. */
	private static void readDocument(byte[] data, BookModel model, boolean headingsInToc) throws Exception {
		final XmlPullParser parser = parser(data);
		final StringBuilder text = new StringBuilder();
		// Text before body, such as the head's title, is never collected.
		boolean inBody = false;
		// Counts open script and style elements, so nested ones don't re-enable text early.
		int skip = 0;
		// Heading depth; while it is positive, flushed paragraphs are marked as headings.
		int heading = 0;
		// Stays true until the first non-empty paragraph is added, which is the one that starts
		// the section.
		boolean first = true;
		for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
			final String tag = parser.getName() != null ? parser.getName().toLowerCase() : "";
			if (e == XmlPullParser.START_TAG) {
				if ("body".equals(tag)) {
					inBody = true;
				} else if ("script".equals(tag) || "style".equals(tag)) {
					++skip;
				} else if (isBlock(tag)) {
					// Flushing before the count goes up keeps earlier text from being marked as a
					// heading; on close the flush comes before the decrement, so the heading's own
					// text is marked.
					first = flush(text, model, heading > 0, first, headingsInToc);
					if (isHeading(tag)) {
						++heading;
					}
				}
			} else if (e == XmlPullParser.END_TAG) {
				if ("script".equals(tag) || "style".equals(tag)) {
					--skip;
				} else if (isBlock(tag)) {
					first = flush(text, model, heading > 0, first, headingsInToc);
					// The guard keeps the depth from going negative on a stray closing heading
					// tag.
					if (isHeading(tag) && heading > 0) {
						--heading;
					}
				}
			} else if (e == XmlPullParser.TEXT && inBody && skip == 0) {
				// Text of nested inline elements accumulates until the next block boundary.
				text.append(parser.getText());
			}
		}
		// Trailing text with no closing block tag still becomes a paragraph.
		flush(text, model, heading > 0, first, headingsInToc);
	}

	private static boolean flush(StringBuilder text, BookModel model, boolean heading, boolean first, boolean headingsInToc) {
		// Newlines become spaces, so source line breaks inside a paragraph don't split it; tabs
		// and runs of spaces are kept.
		final String paragraph = text.toString().replace('\n', ' ').trim();
		text.setLength(0);
		// Empty paragraphs are dropped and first passes through unchanged, so the section start
		// survives whitespace-only blocks.
		if (paragraph.length() == 0) {
			return first;
		}
		// A heading enters the contents only when headingsInToc is set.
		model.addParagraph(paragraph, heading, first, heading && headingsInToc);
		// false tells the caller the section has started.
		return false;
	}

	/** Table of contents from the NCX navigation map, nested as in the file. */
	private static void readNcx(byte[] data, String base, HashMap starts, BookModel model) throws Exception {
		final XmlPullParser parser = parser(data);
		// One slot per open navPoint, holding its TOCTree or null when it got no node; slot 0 is
		// the root.
		final ArrayList stack = new ArrayList();
		stack.add(model.TOCTree);
		String label = null;
		for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
			final String tag = parser.getName();
			if (e == XmlPullParser.START_TAG) {
				if ("navPoint".equals(tag)) {
					// Resetting the label makes only this navPoint's own text name it.
					label = null;
					stack.add(null);
				} else if ("text".equals(tag) && label == null) {
					label = parser.nextText().trim();
				} else if ("content".equals(tag) && stack.size() > 1) {
					String src = parser.getAttributeValue(null, "src");
					// The fragment is dropped because positions are known per document only, so an
					// anchor maps to its file's start.
					if (src != null && src.indexOf('#') >= 0) {
						src = src.substring(0, src.indexOf('#'));
					}
					final Integer start = src != null ? (Integer)starts.get(resolve(base, src)) : null;
					org.geometerplus.fbreader.bookmodel.TOCTree parent = null;
					// Walks up past null slots, so children of a point that got no node attach to
					// the nearest created ancestor, at worst the root.
					for (int i = stack.size() - 2; i >= 0 && parent == null; --i) {
						parent = (org.geometerplus.fbreader.bookmodel.TOCTree)stack.get(i);
					}
					// A point whose file was not in the spine, or that has no label, keeps a null
					// slot and adds no entry.
					if (start != null && label != null) {
						stack.set(stack.size() - 1, new org.geometerplus.fbreader.bookmodel.TOCTree(parent, label, start.intValue()));
					}
				}
			} else if (e == XmlPullParser.END_TAG && "navPoint".equals(tag)) {
				// The slot is popped whether or not a node was made.
				stack.remove(stack.size() - 1);
			}
		}
	}

	/** Joins a relative href to a folder inside the zip, resolving "..". */
	private static String resolve(String base, String href) {
		// "+" is escaped before URL-decoding so a literal plus in a file name survives instead of
		// turning into a space.
		String path = base + java.net.URLDecoder.decode(href.replace("+", "%2B"));
		// Each pass removes one "segment/../" pair: in "OEBPS/Text/../Images/a.jpg" the index is
		// 10 and start is 5, giving "OEBPS/Images/a.jpg".
		while (path.indexOf("/../") > 0) {
			final int index = path.indexOf("/../");
			final int start = path.lastIndexOf('/', index - 1);
			path = path.substring(0, start + 1) + path.substring(index + 4);
		}
		// Only a leading "./" is removed, as when an empty base meets "./a.html".
		return path.startsWith("./") ? path.substring(2) : path;
	}

	private static HashMap readEntries(BaseFile file) throws IOException {
		final HashMap entries = new HashMap();
		final ZipInputStream zip = new ZipInputStream(file.getInputStream());
		try {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				if (!e.isDirectory()) {
					// NonClosing stops readAll from closing the zip after the first entry; each
					// read consumes only that entry. A duplicate name keeps the last entry read.
					entries.put(e.getName(), PlainTextReader.readAll(new NonClosing(zip)));
				}
			}
		} finally {
			zip.close();
		}
		return entries;
	}

	/** Keeps the zip open when one entry has been read. */
	private static final class NonClosing extends java.io.FilterInputStream {
		NonClosing(InputStream in) {
			super(in);
		}

		/**
		 * Empty, so readAll's close leaves the zip open; readEntries closes it in its finally
		 * block.
		 */
		public void close() {
		}
	}

	/** The HTML entities met in books; XML's own five are known to the parser. */
	private static final String[] ENTITIES = {
		"nbsp", "\u00A0", "ensp", "\u2002", "emsp", "\u2003", "thinsp", "\u2009",
		"mdash", "\u2014", "ndash", "\u2013", "hellip", "\u2026", "middot", "\u00B7",
		"lsquo", "\u2018", "rsquo", "\u2019", "ldquo", "\u201C", "rdquo", "\u201D",
		"laquo", "\u00AB", "raquo", "\u00BB", "copy", "\u00A9", "reg", "\u00AE", "trade", "\u2122",
		"deg", "\u00B0", "times", "\u00D7", "bull", "\u2022", "shy", "\u00AD"
	};

	/** A lenient parser: XHTML entities such as &nbsp; and sloppy markup are accepted. */
	private static XmlPullParser parser(byte[] data) throws Exception {
		// Unlike open, this parser is not set namespace-aware.
		final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		try {
			// Not every parser implementation supports relaxed mode; a failure to set it is
			// ignored and parsing stays strict.
			parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
		} catch (Exception e) {
		}
		// A null encoding lets the parser take the charset from the XML declaration.
		parser.setInput(new ByteArrayInputStream(data), null);
		// ENTITIES holds name and replacement pairs, hence the step of two; its length must stay
		// even.
		for (int i = 0; i < ENTITIES.length; i += 2) {
			parser.defineEntityReplacementText(ENTITIES[i], ENTITIES[i + 1]);
		}
		return parser;
	}

	private static String opfPath(BaseFile file) throws Exception {
		final XmlPullParser parser = open(file, "META-INF/container.xml");
		if (parser == null) {
			return null;
		}
		for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
			// Only the first rootfile is used; its full-path is relative to the archive root.
			if (e == XmlPullParser.START_TAG && "rootfile".equals(parser.getName())) {
				return parser.getAttributeValue(null, "full-path");
			}
		}
		return null;
	}

	/** A namespace-aware parser over one entry of the book's zip, or null without it. */
	private static XmlPullParser open(BaseFile file, String entryName) throws Exception {
		final InputStream stream = entry(file, entryName);
		if (stream == null) {
			return null;
		}
		final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		final XmlPullParser parser = factory.newPullParser();
		// The entry is read fully and its stream closed by readAll before parsing starts.
		parser.setInput(new ByteArrayInputStream(PlainTextReader.readAll(stream)), null);
		return parser;
	}

	/** The book's zip positioned at one entry, or null without it. */
	private static InputStream entry(BaseFile file, String name) throws IOException {
		final ZipInputStream zip = new ZipInputStream(file.getInputStream());
		for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
			// Names are compared exactly and case-sensitively, with no path normalization.
			if (e.getName().equals(name)) {
				// The open zip itself is returned, positioned at the entry.
				return zip;
			}
		}
		// Closed only when no entry matched; otherwise the caller owns the stream.
		zip.close();
		return null;
	}
}
