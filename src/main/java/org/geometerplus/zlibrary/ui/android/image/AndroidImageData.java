/*
 * Wraps an encoded image and decodes it into a bitmap no larger than the requested box, keeping
 * the aspect ratio. The result is reused while the same box is asked for and the bitmap is not
 * recycled, so asking for width and height at one box decodes once.
 */
package org.geometerplus.zlibrary.ui.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import org.geometerplus.zlibrary.core.image.ImageData;

/**
 * An image decoded to an Android bitmap, scaled down to fit a box; the last bitmap is kept.
 */
public final class AndroidImageData implements ImageData {
	private final ImageData source;
	private Bitmap bitmap;
	private int lastMaxWidth = -1;
	private int lastMaxHeight = -1;

	public AndroidImageData(ImageData source) {
		this.source = source;
	}

	public InputStream getInputStream() throws IOException {
		return source.getInputStream();
	}

	public int getWidth(int maxWidth, int maxHeight) {
		final Bitmap b = getBitmap(maxWidth, maxHeight);
		return b != null ? b.getWidth() : 0;
	}

	public int getHeight(int maxWidth, int maxHeight) {
		final Bitmap b = getBitmap(maxWidth, maxHeight);
		return b != null ? b.getHeight() : 0;
	}

	/** The image scaled to fit maxWidth x maxHeight (never enlarged); null if undecodable. */
	public synchronized Bitmap getBitmap(int maxWidth, int maxHeight) {
		if (bitmap != null && !bitmap.isRecycled() && maxWidth == lastMaxWidth && maxHeight == lastMaxHeight) {
			return bitmap;
		}
		Bitmap decoded = null;
		try {
			final InputStream stream = source.getInputStream();
			if (stream != null) {
				try {
					// A stream the decoder cannot read gives null, as does an IOException; the
					// method then returns null and keeps the earlier bitmap.
					decoded = BitmapFactory.decodeStream(stream);
				} finally {
					stream.close();
				}
			}
		} catch (IOException e) {
		}
		if (decoded == null) {
			return null;
		}
		final int w = decoded.getWidth();
		final int h = decoded.getHeight();
		// Example: 1200x800 in a 600x600 box gives scale 0.5 and 600x400; a zero or negative bound
		// turns scaling off.
		if (maxWidth > 0 && maxHeight > 0 && (w > maxWidth || h > maxHeight)) {
			final float scale = Math.min((float)maxWidth / w, (float)maxHeight / h);
			decoded = Bitmap.createScaledBitmap(decoded, Math.max(1, (int)(w * scale)), Math.max(1, (int)(h * scale)), true);
		}
		bitmap = decoded;
		lastMaxWidth = maxWidth;
		lastMaxHeight = maxHeight;
		return bitmap;
	}
}
