package org.geometerplus.zlibrary.core.image;

import java.io.IOException;
import java.io.InputStream;

/**
 * Encoded image content (a book cover, a picture of the text); read on demand.
 */
public interface ImageData {
	/** The encoded image, or null when it cannot be found. */
	InputStream getInputStream() throws IOException;
}
