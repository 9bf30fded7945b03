/*
 * Shared text helpers for the plugins: readAll buffers a stream and closes it, decode picks a
 * charset, and read splits the decoded text into model paragraphs. Callers use them in that order,
 * and detectHeadings decides whether matching lines become section-starting contents entries.
 */
package org.geometerplus.reader.formats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.regex.Pattern;

import org.geometerplus.fbreader.bookmodel.BookModel;

/**
 * Reads plain text into a book model: one paragraph per line, lines that look like chapter
 * headings ("第十二章 ...", "Chapter 12") become titles that start a new section.
 */
final class PlainTextReader {
	/**
	 * The whole line must match: a numbered Chinese heading with up to 30 trailing characters, or
	 * Chapter plus Arabic or Roman numerals with up to 40.
	 */
	private static final Pattern HEADING = Pattern.compile(
		"^\\s*(第[0-9零一二三四五六七八九十百千万两〇]{1,9}[章节回卷部集篇].{0,30}|(Chapter|CHAPTER)\\s+[0-9IVXLC]+.{0,40})\\s*$");

	static byte[] readAll(InputStream in) throws IOException {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			// The stream is always closed, even on failure, which is why EpubPlugin's readEntries
			// wraps its zip in NonClosing.
			in.close();
		}
	}

	/** Decodes by byte-order mark, else as UTF-8 when valid, else as GBK. */
	static String decode(byte[] data, String encoding) {
		// A UTF-8 byte-order mark is stripped before decoding.
		if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
			return new String(data, 3, data.length - 3, Charset.forName("UTF-8"));
		}
		if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) {
			return new String(data, 2, data.length - 2, Charset.forName("UTF-16LE"));
		}
		if (data.length >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) {
			return new String(data, 2, data.length - 2, Charset.forName("UTF-16BE"));
		}
		try {
			// A named, supported encoding overrides detection but not a byte-order mark; an
			// illegal name is ignored.
			if (encoding != null && encoding.length() > 0 && Charset.isSupported(encoding)) {
				return new String(data, Charset.forName(encoding));
			}
		} catch (IllegalArgumentException e) {
		}
		try {
			// Strict decoding throws on any invalid byte, so non-UTF-8 input falls to GBK instead
			// of gaining replacement characters.
			return Charset.forName("UTF-8").newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(data)).toString();
		} catch (CharacterCodingException e) {
			return new String(data, Charset.forName("GBK"));
		}
	}

	static void read(String text, BookModel model, boolean detectHeadings) {
		int start = 0;
		final int length = text.length();
		while (start < length) {
			// Lines split on '\n' only, so a CR from CRLF stays at a line's end; empty lines
			// become empty paragraphs, and a final newline adds none because start then equals
			// length.
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = length;
			}
			final String line = text.substring(start, end);
			// The length check spares the regex on long lines.
			if (detectHeadings && line.length() < 60 && HEADING.matcher(line).matches()) {
				// A heading line both starts a section and enters the contents.
				model.addParagraph(line, true, true, true);
			} else {
				model.addParagraph(line, false, false, false);
			}
			start = end + 1;
		}
	}
}
