/*
 * Static helpers for walking a config document with an XmlPullParser: call beginDocument once to
 * land on the root and check it, then call nextElement repeatedly. Each of them leaves the parser
 * either on a START_TAG or at END_DOCUMENT.
 */
package com.syvorio.wowreader.config;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Steps of a pull parser over a config document: its root element, then element by element.
 */
final class XmlHelper {
	private XmlHelper() {
	}

	/** Moves to the root element, which must be named firstElementName. */
	static void beginDocument(XmlPullParser parser, String firstElementName)
			throws XmlPullParserException, IOException {
		int type;
		// Skips text, comments and end tags; it stops at the first start tag or at the end of
		// input.
		while ((type = parser.next()) != XmlPullParser.START_TAG
				&& type != XmlPullParser.END_DOCUMENT) {
		}
		// Reaching the end first means the document holds no element at all.
		if (type != XmlPullParser.START_TAG) {
			throw new XmlPullParserException("No start tag found");
		}
		if (!parser.getName().equals(firstElementName)) {
			throw new XmlPullParserException("Unexpected start tag: found " + parser.getName()
					+ ", expected " + firstElementName);
		}
	}

	/** Moves to the next start tag, or to the end of the document. */
	static void nextElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		int type;
		// End tags are skipped as well, so depth is not tracked: after a child closes, the next
		// start tag is returned whatever its nesting.
		while ((type = parser.next()) != XmlPullParser.START_TAG
				&& type != XmlPullParser.END_DOCUMENT) {
		}
	}
}
