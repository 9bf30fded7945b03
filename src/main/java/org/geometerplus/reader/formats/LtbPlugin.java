/*
 * Reads serial books stored as a JSON record (.ltb) beside numbered chapter files (.lts). Metadata
 * and annotation come from the record. readModel finds the record even when opened through a
 * chapter file, builds the contents from its content array, then loads exactly one chapter's text.
 * The chosen chapter number and its file are handed back through setChapter, and refresh passes
 * null to the bootstrap's cached model so the book can be read again.
 */
package org.geometerplus.reader.formats;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import java.io.File;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.library.Book;
import org.geometerplus.zlibrary.core.filesystem.BaseFile;
import org.geometerplus.zlibrary.core.filesystem.DiskFile;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The .ltb record of a serial book downloaded from the online store: the store item's JSON
 * (name, author, intro, word_count, lchapter_title) with its chapter list under "content".
 * The chapters are the "<seq>.lts" plain-text files in the same folder; one is shown at a time.
 */
final class LtbPlugin extends FormatPlugin implements RefreshablePlugin {
	@Override
	public boolean acceptsFile(BaseFile file) {
		return "ltb".equals(file.getExtension()) || "lts".equals(file.getExtension());
	}

	@Override
	public boolean readMetaInfo(Book book) {
		// A chapter file on its own gets only its name as title and is readable if it exists.
		if ("lts".equals(book.file.getExtension())) {
			book.setTitle(book.file.getNameWithoutExtension());
			return book.file.exists();
		}
		final JSONObject json = read(book.file);
		if (json == null) {
			return false;
		}
		// The opt getters keep missing fields from failing: the title falls back to the file name,
		// other strings to "" and word_count to 0.
		book.setTitle(json.optString("name", book.file.getNameWithoutExtension()));
		book.addAuthor(json.optString("author"));
		book.addTag(json.optString("category"));
		book.setWordCount(String.valueOf(json.optInt("word_count")));
		book.setLatestChapter(json.optString("lchapter_title"));
		return true;
	}

	@Override
	public String readBookInfo(BaseFile file) {
		final JSONObject json = read(file);
		return json == null ? null : json.optString("intro", null);
	}

	@Override
	public boolean readModel(BookModel model) {
		final BaseFile file = model.book.file;
		// recordOf lets a chapter file reach the record in its folder.
		final JSONObject json = read(recordOf(file));
		if (json == null) {
			return false;
		}
		final JSONArray content = json.optJSONArray("content");
		int first = 0;
		if (content != null) {
			for (int i = 0; i < content.length(); ++i) {
				final JSONObject item = content.optJSONObject(i);
				// Items without seq are numbered by position from 1, and their titles default to
				// that number.
				final int seq = item != null ? item.optInt("seq", i + 1) : i + 1;
				final String title = item != null ? item.optString("title", String.valueOf(seq)) : String.valueOf(seq);
				model.addTocEntry(title, seq);
				// first is the earliest listed chapter for which getChapterFile gives a file, used
				// when no chapter is selected.
				if (first == 0 && model.getChapterFile(seq) != null) {
					first = seq;
				}
			}
		}
		// Priority: the chapter already set on the model, then a chapter file's own number, then
		// first, then 1; opening "12.lts" with no chapter set gives 12.
		int chapter = model.getChapter();
		if (chapter <= 0 && "lts".equals(file.getExtension())) {
			try {
				// A non-numeric name is ignored and the later fallbacks apply.
				chapter = Integer.parseInt(file.getNameWithoutExtension());
			} catch (NumberFormatException e) {
			}
		}
		if (chapter <= 0) {
			chapter = first > 0 ? first : 1;
		}
		final BaseFile chapterFile = model.getChapterFile(chapter);
		try {
			if (chapterFile != null) {
				final byte[] data = PlainTextReader.readAll(chapterFile.getInputStream());
				// No heading detection, because the contents come from the record; a null encoding
				// leaves decode to byte-order marks, then UTF-8, then GBK.
				PlainTextReader.read(PlainTextReader.decode(data, null), model, false);
			} else {
				// Without a chapter file the intro, or else the name, is shown, so the model still
				// gets text.
				PlainTextReader.read(json.optString("intro", json.optString("name", "")), model, false);
			}
		} catch (Exception e) {
			return false;
		}
		// setChapter gets a null book when no chapter file was found.
		model.setChapter(chapter, chapterFile != null ? Book.getByFile(chapterFile) : null);
		return true;
	}

	public void refresh() {
		org.geometerplus.zlibrary.ui.android.app.ReaderBootstrap.setCachedModel(null);
	}

	/** The .ltb record of a serial book: the file itself, or the one beside a chapter file. */
	private static BaseFile recordOf(BaseFile file) {
		if ("ltb".equals(file.getExtension())) {
			return file;
		}
		final DiskFile physical = file.getPhysicalFile();
		// The first .ltb in the chapter's folder is taken, in listFiles order, which Java leaves
		// unspecified; with no physical file or an unreadable folder the file itself is used.
		final File[] siblings = physical != null ? physical.javaFile().getParentFile().listFiles() : null;
		if (siblings != null) {
			for (File sibling : siblings) {
				if (sibling.getName().toLowerCase().endsWith(".ltb")) {
					return new DiskFile(sibling);
				}
			}
		}
		return file;
	}

	private static JSONObject read(BaseFile file) {
		try (InputStream in = file.getInputStream()) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			// Decoded as UTF-8; any read or JSON error gives null, which every caller treats as
			// unreadable.
			return new JSONObject(out.toString("UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}
}
