/*
 * The fade is timed from the first draw after it is enabled. Each draw works out how far through
 * the 300 ms it is, paints both bitmaps with complementary alphas, and asks for another frame 16
 * ms later until it is done. The fade then switches itself off.
 */
package com.syvorio.wowreader.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A book cover that fades from a start bitmap (the placeholder) to an end bitmap (the real
 * cover). Without an end bitmap, or with the fade off, the last bitmap is drawn as it is. The
 * frames of the fade are asked for through DrawableInvalidator.
 */
public class CrossFadeCoverDrawable extends Drawable {
	private static final int FADE_DURATION = 300;
	private static final int FRAME_DELAY = 16;

	private final Bitmap startBitmap;
	private final Bitmap endBitmap;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final DrawableInvalidator invalidator = new DrawableInvalidator(this);
	private boolean crossFadeEnabled;
	/**
	 * -1 means the fade has not started yet; the first fading draw sets it to the uptime clock.
	 */
	private long fadeStart = -1;

	public CrossFadeCoverDrawable(Bitmap start, Bitmap end) {
		startBitmap = start;
		endBitmap = end;
	}

	public void setCrossFadeEnabled(boolean enabled) {
		crossFadeEnabled = enabled;
		// Resetting the start lets a fade that is enabled again run once more from the start
		// bitmap.
		fadeStart = -1;
	}

	@Override
	public void draw(Canvas canvas) {
		if (endBitmap == null || !crossFadeEnabled) {
			drawBitmap(canvas, endBitmap != null ? endBitmap : startBitmap, 255);
			return;
		}
		final long now = SystemClock.uptimeMillis();
		if (fadeStart < 0) {
			fadeStart = now;
		}
		// Example: 150 ms after the first draw done = 0.5, so both bitmaps are drawn at alpha 127;
		// from 300 ms on done stays at 1.0.
		final float done = Math.min(1.0f, (now - fadeStart) / (float) FADE_DURATION);
		drawBitmap(canvas, startBitmap, (int) (255 * (1.0f - done)));
		drawBitmap(canvas, endBitmap, (int) (255 * done));
		if (done < 1.0f) {
			// Posting the invalidator at now + 16 ms requests the next frame while the fade is
			// still running.
			scheduleSelf(invalidator, now + FRAME_DELAY);
		} else {
			// Once the fade is done, later draws take the first branch and show only the end
			// bitmap.
			crossFadeEnabled = false;
		}
	}

	private void drawBitmap(Canvas canvas, Bitmap bitmap, int alpha) {
		// A bitmap at alpha 0 is skipped, so the end bitmap is not drawn in the first frame and
		// the start bitmap is not drawn in the last.
		if (bitmap == null || bitmap.isRecycled() || alpha <= 0) {
			return;
		}
		paint.setAlpha(alpha);
		canvas.drawBitmap(bitmap, null, getBounds(), paint);
	}

	@Override
	public int getIntrinsicWidth() {
		// The start bitmap is asked first, so the placeholder sets the size; -1 tells the caller
		// there is no intrinsic size.
		final Bitmap bitmap = startBitmap != null ? startBitmap : endBitmap;
		return bitmap != null ? bitmap.getWidth() : -1;
	}

	@Override
	public int getIntrinsicHeight() {
		final Bitmap bitmap = startBitmap != null ? startBitmap : endBitmap;
		return bitmap != null ? bitmap.getHeight() : -1;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// Translucent because the two bitmaps are blended with partial alpha.
		return PixelFormat.TRANSLUCENT;
	}
}
