/*
 * Holds a series title and the book's index in it; Book stores null instead when there is no
 * title.
 */
package org.geometerplus.library;

public final class SeriesInfo {
	public final String title;
	public final float index;

	public SeriesInfo(String title, float index) {
		this.title = title;
		this.index = index;
	}
}
