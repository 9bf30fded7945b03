/*
 * Implements the xmlpull XmlSerializer by collecting XML text in an 8192-char buffer and touching
 * the output only when the buffer fills or flush runs. flush either encodes the buffered chars
 * through a CharsetEncoder into a byte buffer drained to the OutputStream, or writes them straight
 * to the Writer when no stream was set. Callers set an output and call startDocument, then nest
 * startTag, attribute, text and endTag, and finish with endDocument, which flushes.
 * pendingTagClose carries state between these calls: a start tag's closing bracket is held back so
 * attributes can follow and an empty element can self-close. Most other interface methods throw
 * UnsupportedOperationException.
 */
package com.syvorio.wowreader.config;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Minimal buffered XmlSerializer that writes XML with as few writes to the
 * underlying stream or writer as possible.
 */
public class BufferedXmlSerializer implements XmlSerializer {
    /**
     * Size of both the char buffer and the byte buffer; longer appends are split into chunks of
     * this size.
     */
    private static final int BUFFER_LEN = 8192;

    private final char[] charBuffer = new char[BUFFER_LEN];
    /**
     * Count of chars waiting in charBuffer, from 0 to BUFFER_LEN; flush resets it to 0.
     */
    private int mPos;

    // Escape strings indexed by character value
    private static final String[] ESCAPE_STRINGS = new String[]{
        null, null, null, null, null, null, null, null, // 0-7
        null, null, null, null, null, null, null, null, // 8-15
        null, null, null, null, null, null, null, null, // 16-23
        null, null, null, null, null, null, null, null, // 24-31
        null, null, "&quot;", null, null, null, "&amp;", null, // 32-39
        null, null, null, null, null, null, null, null, // 40-47
        null, null, null, null, null, null, null, null, // 48-55
        null, null, null, null, "&lt;", null, "&gt;", null, // 56-63
    };

    private Writer writer;
    private OutputStream outputStream;
    /**
     * Used only on the OutputStream path; the byte buffer is allocated once in the constructor and
     * reused for every flush.
     */
    private CharsetEncoder encoder;
    private ByteBuffer byteBuffer;
    /**
     * True from startTag until a child, text or endTag writes that tag's '>'; attribute writes
     * inside the open tag, so it is only valid while this is true.
     */
    private boolean pendingTagClose;

    public BufferedXmlSerializer() {
        byteBuffer = ByteBuffer.allocate(BUFFER_LEN);
    }

    private void append(char c) throws IOException {
        int pos = mPos;
        // Flushes once BUFFER_LEN - 1 chars are held, so the write index always stays inside the
        // array.
        if (pos >= (BUFFER_LEN - 1)) {
            flush();
            pos = mPos;
        }
        charBuffer[pos] = c;
        mPos = pos + 1;
    }

    private void append(String s) throws IOException {
        appendStringRange(s, 0, s.length());
    }

    /**
     * Appends len chars of str starting at offset, splitting ranges larger
     * than the buffer into buffer-sized chunks.
     */
    private void append(char[] str, int offset, int len) throws IOException {
        // Example: len 20000 becomes chunks of 8192, 8192 and 3616, each small enough for the
        // branch below.
        if (len > BUFFER_LEN) {
            final int end = offset + len;
            while (offset < end) {
                int next = offset + BUFFER_LEN;
                append(str, offset, next < end ? BUFFER_LEN : end - offset);
                offset = next;
            }
            return;
        }

        int pos = mPos;
        // After a flush mPos is 0, and len is at most BUFFER_LEN here, so the copy fits.
        if ((pos + len) > BUFFER_LEN) {
            flush();
            pos = mPos;
        }
        System.arraycopy(str, offset, charBuffer, pos, len);
        mPos = pos + len;
    }

    private void appendStringRange(String str, int offset,
            int len) throws IOException {
        // Same chunking as the char[] version, reading from the string with getChars.
        if (len > BUFFER_LEN) {
            final int end = offset + len;
            while (offset < end) {
                int next = offset + BUFFER_LEN;
                appendStringRange(str,
                        offset,
                        next < end ? BUFFER_LEN : end - offset);
                offset = next;
            }
            return;
        }

        int pos = mPos;
        if ((pos + len) > BUFFER_LEN) {
            flush();
            pos = mPos;
        }
        str.getChars(offset, offset + len, charBuffer, pos);
        mPos = pos + len;
    }

    private void escapeAndAppend(String string) throws IOException {
        final int N = string.length();
        // The table has 64 entries, so any char code of 64 or more is copied unescaped without a
        // lookup; only quote, ampersand, less-than and greater-than have entries.
        final char NE = (char) ESCAPE_STRINGS.length;
        String[] escapes = ESCAPE_STRINGS;

        // lastPos starts the current run of unescaped chars, so runs are copied in bulk. For "a<b"
        // this appends "a", then "&lt;", then "b".
        int lastPos = 0;
        int pos;
        for (pos = 0; pos < N; pos++) {
            final char c = string.charAt(pos);
            if (c >= NE)
                continue;
            String escape = escapes[c];
            if (null == escape)
                continue;
            if (lastPos < pos)
                appendStringRange(string, lastPos, pos - lastPos);
            lastPos = pos + 1;
            append(escape);
        }
        // Copies the run after the last escape, or the whole string if nothing was escaped; an
        // empty string appends nothing.
        if (lastPos < pos)
            appendStringRange(string, lastPos, pos - lastPos);
    }

    /**
     * Same run-copy escaping over chars[start, start+length), copying runs with the char[] append.
     */
    private void escapeAndAppendChars(char[] chars, int start,
            int length) throws IOException {
        final char NE = (char) ESCAPE_STRINGS.length;
        String[] escapes = ESCAPE_STRINGS;

        int end = start + length;
        int lastPos = start;
        int pos;
        for (pos = start; pos < end; pos++) {
            final char c = chars[pos];
            if (c >= NE)
                continue;
            String escape = escapes[c];
            if (null == escape)
                continue;
            if (lastPos < pos)
                append(chars, lastPos, pos - lastPos);
            lastPos = pos + 1;
            append(escape);
        }
        if (lastPos < pos)
            append(chars, lastPos, pos - lastPos);
    }

    /**
     * position is the number of encoded bytes waiting; they are written from the backing array,
     * and the buffer is cleared for the next encode pass.
     */
    private void drainByteBuffer() throws IOException {
        int position = byteBuffer.position();
        if (position > 0) {
            ((Buffer) byteBuffer).flip();
            outputStream.write(byteBuffer.array(), 0, position);
            ((Buffer) byteBuffer).clear();
        }
    }

    // Interface implementation begins below

    @Override
    public XmlSerializer attribute(String namespace, String name,
            String value) throws IOException {
        // Must follow startTag and come before any text or child. The namespace is written
        // verbatim as a prefix, and only the value is escaped: attribute(null, "id", "a&b")
        // appends  id="a&amp;b".
        append(' ');
        if (namespace != null) {
            append(namespace);
            append(':');
        }
        append(name);
        append("=\"");
        escapeAndAppend(value);
        append('"');
        return this;
    }

    @Override
    public void cdsect(String text) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void comment(String text) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void docdecl(String text) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void endDocument() throws IOException {
        // Only flushes; the stream or writer is left open.
        flush();
    }

    @Override
    public XmlSerializer endTag(String namespace,
            String name) throws IOException {
        // An element with no text or child since its startTag is self-closed, so startTag(null,
        // "a") then endTag gives "<a />" and a newline, and the name passed here is not written;
        // otherwise a full end tag is written.
        if (pendingTagClose) {
            append(" />\n");
        } else {
            append("</");
            if (namespace != null) {
                append(namespace);
                append(':');
            }
            append(name);
            append(">\n");
        }
        pendingTagClose = false;
        return this;
    }

    @Override
    public void entityRef(String text) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void flush() throws IOException {
        // An empty buffer writes nothing and does not flush the output.
        if (mPos <= 0)
            return;

        if (outputStream != null) {
            CharBuffer cb = CharBuffer.wrap(charBuffer, 0, mPos);
            // Overflow means the byte buffer filled, so it is drained and encoding resumes where
            // cb stopped; an error result such as an unmappable char becomes an IOException;
            // underflow means every char was consumed.
            CoderResult result = encoder.encode(cb, byteBuffer, true);
            while (true) {
                if (result.isError()) {
                    throw new IOException(result.toString());
                } else if (result.isOverflow()) {
                    drainByteBuffer();
                    result = encoder.encode(cb, byteBuffer, true);
                } else {
                    break;
                }
            }
            // Writes the bytes left from the last encode pass before flushing the stream.
            drainByteBuffer();
            outputStream.flush();
        } else {
            // The Writer path takes the chars without encoding.
            writer.write(charBuffer, 0, mPos);
            writer.flush();
        }
        mPos = 0;
    }

    @Override
    public int getDepth() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean getFeature(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getNamespace() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getPrefix(String namespace,
            boolean generatePrefix) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getProperty(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void ignorableWhitespace(String text) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void processingInstruction(String text) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setFeature(String name, boolean state) {
        // The indent-output feature is accepted and its state ignored; startTag and endTag write
        // their newlines regardless.
        if (name.equals("http://xmlpull.org/v1/doc/features.html#indent-output"))
            return;
        throw new UnsupportedOperationException();
    }

    @Override
    public void setOutput(OutputStream os,
            String encoding) throws UnsupportedEncodingException {
        // A null stream is rejected. A bad or unsupported charset name is rethrown as
        // UnsupportedEncodingException with the charset exception as its cause, leaving
        // outputStream unchanged.
        if (os == null)
            throw new IllegalArgumentException();

        try {
            encoder = Charset.forName(encoding).newEncoder();
        } catch (IllegalCharsetNameException e) {
            final UnsupportedEncodingException wrapper = new UnsupportedEncodingException(encoding);
            wrapper.initCause(e);
            throw wrapper;
        } catch (UnsupportedCharsetException e) {
            final UnsupportedEncodingException wrapper = new UnsupportedEncodingException(encoding);
            wrapper.initCause(e);
            throw wrapper;
        }

        // Once a stream is set, flush ignores any Writer set earlier.
        outputStream = os;
    }

    @Override
    public void setOutput(Writer writer) {
        // Used by flush only while outputStream is null.
        this.writer = writer;
    }

    @Override
    public void setPrefix(String prefix,
            String namespace) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setProperty(String name, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void startDocument(String encoding,
            Boolean standalone) throws IOException {
        StringBuilder header = new StringBuilder();
        header.append("<?xml version='1.0' encoding='utf-8' standalone='");
        // standalone is unboxed, so it must be non-null.
        header.append(standalone.booleanValue() ? "yes" : "no");
        header.append("' ?>\n");
        append(header.toString());
    }

    @Override
    public XmlSerializer startTag(String namespace,
            String name) throws IOException {
        // A start tag inside an open one first closes the parent's tag: startTag a then startTag b
        // gives "<a>", a newline, then "<b".
        if (pendingTagClose) {
            append(">\n");
        }
        append('<');
        if (namespace != null) {
            append(namespace);
            append(':');
        }
        append(name);
        // The '>' is held back so attribute calls can still add to this tag.
        pendingTagClose = true;
        return this;
    }

    @Override
    public XmlSerializer text(String text) throws IOException {
        // Closes a pending start tag without a newline so the text sits directly after it, as in
        // "<a>hi".
        if (pendingTagClose) {
            append(">");
            pendingTagClose = false;
        }
        escapeAndAppend(text);
        return this;
    }

    @Override
    public XmlSerializer text(char[] text, int start,
            int len) throws IOException {
        // Same as text(String), escaping the chars in text[start, start+len).
        if (pendingTagClose) {
            append(">");
            pendingTagClose = false;
        }
        escapeAndAppendChars(text, start, len);
        return this;
    }
}
