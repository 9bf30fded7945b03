/*
 * Hands out the plugin for a file: the first plugin in array order whose acceptsFile agrees wins,
 * and null means no known format.
 */
package org.geometerplus.reader.formats;

import org.geometerplus.zlibrary.core.filesystem.BaseFile;

/** The format plugins: plain text, EPUB, and the .ltb record of an online serial book. */
public final class PluginCollection {
	private static PluginCollection ourInstance;

	/**
	 * Each plugin is created once with the collection and shared by all books.
	 */
	private final FormatPlugin[] plugins = {
		new TxtPlugin(), new EpubPlugin(), new LtbPlugin(), new com.googlecode.ixmedor.PdfPlugin()
	};

	public static PluginCollection instance() {
		// Created on first request and kept afterwards.
		if (ourInstance == null) {
			ourInstance = new PluginCollection();
		}
		return ourInstance;
	}

	public FormatPlugin getPlugin(BaseFile file) {
		for (FormatPlugin plugin : plugins) {
			if (plugin.acceptsFile(file)) {
				return plugin;
			}
		}
		return null;
	}
}
