package org.geometerplus.reader.formats;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.geometerplus.library.Book;
import org.geometerplus.zlibrary.core.filesystem.BaseFile;
import org.json.JSONObject;

/**
 * The .ltb record of a serial book downloaded from the online store: the store item's JSON
 * (name, author, intro, word_count, lchapter_title) with its chapter list under "content".
 */
final class LtbPlugin extends FormatPlugin {
	@Override
	public boolean acceptsFile(BaseFile file) {
		return "ltb".equals(file.getExtension());
	}

	@Override
	public boolean readMetaInfo(Book book) {
		final JSONObject json = read(book.file);
		if (json == null) {
			return false;
		}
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

	private static JSONObject read(BaseFile file) {
		try (InputStream in = file.getInputStream()) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return new JSONObject(out.toString("UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}
}
