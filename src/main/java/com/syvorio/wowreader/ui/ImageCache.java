/*
 * A lazily created singleton. setSize and setTextureSize change the dimensions under the instance
 * lock and recycle every bitmap, then call each callback outside that lock. The getters make a
 * bitmap again on demand at the current size. The callback list has its own lock and is copied
 * before the calls, so onUpdate may add or remove callbacks.
 */
package com.syvorio.wowreader.ui;

import java.util.ArrayList;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Screen-sized bitmaps shared by the reader's page views and the shelf's open/close animation:
 * the three page bitmaps (previous, current, next), the page background, the shelf content and a
 * spare one. The bitmaps are made on first use at the size set last (or at the texture size, when
 * the GL renderer asked for a larger one) and are dropped when that size changes; the callbacks
 * are then told, so that their owners fetch new ones.
 */
public class ImageCache {

	/** Told after the cached bitmaps were dropped or replaced. */
	public interface ImageCacheCallback {
		void onUpdate();
	}

	private static ImageCache instance;

	/**
	 * Raw list of ImageCacheCallback, guarded by synchronizing on the list, not on the cache.
	 */
	private final ArrayList callbacks = new ArrayList();

	private int width;
	private int height;
	private int textureWidth;
	private int textureHeight;
	private boolean landscape;

	private Bitmap currentBitmap;
	private Bitmap previousBitmap;
	private Bitmap nextBitmap;
	private Bitmap backgroundBitmap;
	private Bitmap contentBitmap;
	private Bitmap altBitmap;

	public static synchronized ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	private ImageCache() {
	}

	public void addCallback(ImageCacheCallback callback) {
		synchronized (callbacks) {
			if (!callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}
	}

	public void removeCallback(ImageCacheCallback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	private void notifyCallbacks() {
		final Object[] targets;
		synchronized (callbacks) {
			targets = callbacks.toArray();
		}
		for (Object target : targets) {
			((ImageCacheCallback) target).onUpdate();
		}
	}

	/** The size of the screen the bitmaps are made for; a new size drops the old bitmaps. */
	public void setSize(int w, int h) {
		// Sizes of zero or below are ignored, and the current bitmaps are kept.
		if (w <= 0 || h <= 0) {
			return;
		}
		synchronized (this) {
			if (w == width && h == height) {
				return;
			}
			width = w;
			height = h;
			// A square screen counts as portrait.
			landscape = w > h;
			recycleAll();
		}
		// The callbacks run outside the lock, so one that fetches new bitmaps takes the lock again
		// through the getters instead of holding it during foreign code.
		notifyCallbacks();
	}

	/** The bitmaps are made at least this large, as the GL renderer's textures need. */
	public void setTextureSize(int w, int h) {
		synchronized (this) {
			// Unlike setSize, zero is accepted here, which stops the texture size from enlarging
			// the bitmaps.
			if (w == textureWidth && h == textureHeight) {
				return;
			}
			textureWidth = w;
			textureHeight = h;
			recycleAll();
		}
		notifyCallbacks();
	}

	/** Whether the bitmaps were made for a screen wider than tall. */
	public synchronized boolean isLandscape() {
		return landscape;
	}

	private void recycleAll() {
		currentBitmap = recycle(currentBitmap);
		previousBitmap = recycle(previousBitmap);
		nextBitmap = recycle(nextBitmap);
		backgroundBitmap = recycle(backgroundBitmap);
		contentBitmap = recycle(contentBitmap);
		altBitmap = recycle(altBitmap);
	}

	/**
	 * Always returns null, so the caller clears its field in the same statement.
	 */
	private static Bitmap recycle(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		return null;
	}

	private Bitmap create(Bitmap old) {
		// A live bitmap is reused whatever its size; only recycleAll forces a new one.
		if (old != null && !old.isRecycled()) {
			return old;
		}
		// Before the first valid setSize every getter returns null.
		if (width <= 0 || height <= 0) {
			return null;
		}
		// Example: a 480x800 screen with a 512x1024 texture gives 512x1024 bitmaps; a 0x0 texture
		// size leaves them at 480x800. ARGB_8888 takes 4 bytes a pixel, which is 2 MB for
		// 512x1024.
		return Bitmap.createBitmap(Math.max(width, textureWidth), Math.max(height, textureHeight),
				Bitmap.Config.ARGB_8888);
	}

	public synchronized Bitmap getCurrentBitmap() {
		// The result is assigned back so that a newly made bitmap is reused by later calls.
		return currentBitmap = create(currentBitmap);
	}

	public synchronized Bitmap getPreviousBitmap() {
		return previousBitmap = create(previousBitmap);
	}

	public synchronized Bitmap getNextBitmap() {
		return nextBitmap = create(nextBitmap);
	}

	/** The page background (frame and colour), painted by PageBackgroundDrawer. */
	public synchronized Bitmap getBackgroundBitmap() {
		return backgroundBitmap = create(backgroundBitmap);
	}

	/**
	 * Returns the same bitmap as getBackgroundBitmap.
	 */
	public Bitmap getBitmap() {
		return getBackgroundBitmap();
	}

	public Bitmap obtainBitmap() {
		return getBackgroundBitmap();
	}

	/** The shelf as drawn into a bitmap for the open animation. */
	public synchronized Bitmap getContentBitmap() {
		return contentBitmap = create(contentBitmap);
	}

	/** The spare bitmap: the page shown by a reversed portrait animation. */
	public synchronized Bitmap getAltBitmap() {
		return altBitmap = create(altBitmap);
	}

	/**
	 * Returns the same bitmap as getAltBitmap.
	 */
	public Bitmap getCanvasBitmap() {
		return getAltBitmap();
	}

	/** Draws the page background under a page. */
	public void drawBackground(Canvas canvas) {
		final Bitmap background;
		synchronized (this) {
			// The field is read under the lock and drawn outside it; unlike the getters this never
			// creates a bitmap, so nothing is drawn until the background exists.
			background = backgroundBitmap;
		}
		if (background != null && !background.isRecycled()) {
			canvas.drawBitmap(background, 0, 0, null);
		}
	}

	/** Draws the page background texture under a page drawn straight to the screen. */
	public void drawTexture(Canvas canvas) {
		drawBackground(canvas);
	}

	/**
	 * Turns the canvas so that bitmaps made for the other orientation show upright, undoing the
	 * turn that PageBackgroundDrawer gives its page.
	 */
	public void prepareCanvas(Canvas canvas) {
		final int w = canvas.getWidth();
		final int h = canvas.getHeight();
		final boolean canvasLandscape = w > h;
		// Only a mismatch between the canvas orientation and the bitmap orientation rotates; when
		// they agree the canvas is left alone.
		if (canvasLandscape != isLandscape()) {
			if (canvasLandscape) {
				// With c = h/2, a drawn point (x, y) lands at (y, h - x), so a portrait bitmap h
				// wide and w tall covers the w x h canvas exactly; e.g. on 800x480, (0, 0) lands
				// at (0, 480).
				canvas.rotate(-90, h / 2, h / 2);
			} else {
				// Here a point (x, y) lands at (w - y, x), so a landscape bitmap h wide and w tall
				// covers the portrait canvas exactly.
				canvas.rotate(90, w / 2, w / 2);
			}
		}
	}
}
