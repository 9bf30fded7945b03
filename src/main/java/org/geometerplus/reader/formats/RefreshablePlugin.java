package org.geometerplus.reader.formats;

/** A plugin whose books change on disk while open (a serial book gets chapters). */
public interface RefreshablePlugin {
	/** Drops what was read, so the book is read anew when opened. */
	void refresh();
}
