/*
 * Builds on first request one shared tree of named text nodes from an XML asset, using the default
 * locale's language and falling back to English. Callers then walk the tree key by key with
 * getChild. Parsing descends into the child named by each node start tag and climbs back to the
 * parent on its end tag. getChild creates missing nodes on demand, so any key gives a node and a
 * lookup never returns null.
 */
package org.geometerplus.zlibrary.core.resources;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import org.geometerplus.zlibrary.core.filesystem.ResourceFile;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The tree of the engine's texts, read from the asset "resources/application/<language>.xml"
 * (nested &lt;node name=".." value=".."&gt; elements), English when the language has none. A key
 * without a text gives its own name.
 */
public final class TextResource {
	private static TextResource root;

	private final String name;
	private String value;
	private final HashMap children = new HashMap();

	private TextResource(String name) {
		this.name = name;
	}

	public static synchronized TextResource getResource(String key) {
		if (root == null) {
			root = new TextResource("");
			// When the default-language file is missing or its parse throws, English is read into
			// the same root.
			if (!load(Locale.getDefault().getLanguage())) {
				load("en");
			}
		}
		return root.getChild(key);
	}

	private static boolean load(String language) {
		final ResourceFile file = ResourceFile.createResourceFile("resources/application/" + language + ".xml");
		if (file == null || !file.exists()) {
			return false;
		}
		try {
			final InputStream stream = file.getInputStream();
			try {
				final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(stream, "UTF-8");
				TextResource current = root;
				for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
					if (e == XmlPullParser.START_TAG && "node".equals(parser.getName())) {
						// A repeated name under the same parent reuses the existing child, so the
						// later value overwrites the earlier one and the children of both stay.
						final TextResource child = current.getChild(parser.getAttributeValue(null, "name"));
						child.value = parser.getAttributeValue(null, "value");
						child.parent = current;
						current = child;
					} else if (e == XmlPullParser.END_TAG && "node".equals(parser.getName()) && current.parent != null) {
						current = current.parent;
					}
				}
			} finally {
				stream.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private TextResource parent;

	public synchronized TextResource getChild(String key) {
		TextResource child = (TextResource)children.get(key);
		if (child == null) {
			child = new TextResource(key);
			children.put(key, child);
		}
		return child;
	}

	public String getValue() {
		return value != null ? value : name;
	}
}
