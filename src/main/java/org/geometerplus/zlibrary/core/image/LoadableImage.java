package org.geometerplus.zlibrary.core.image;

/** An image whose data is read into memory once, by load(), before it is used. */
public interface LoadableImage extends ImageData {
	boolean isLoaded();

	void load();
}
