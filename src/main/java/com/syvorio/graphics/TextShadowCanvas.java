/*
 * Wraps another Canvas so that every text drawn through it gets a drop shadow, while all other
 * calls go straight through. Each text call runs beforeDraw, then draws a copy of the text in the
 * shadow colour at (x + dx, y + dy), then the text itself, then afterDraw. Callers set the real
 * canvas with setCanvas before drawing; the colour and offset can be set at any time. Save, matrix
 * and clip calls are passed on, so save counts, transforms and clips all belong to the real
 * canvas.
 */
package com.syvorio.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

/**
 * A Canvas that passes every call on to the canvas given by setCanvas, and draws each text a
 * second time underneath in the shadow colour, shifted by the shadow offset. Subclasses may
 * draw around each text through beforeDraw and afterDraw.
 */
public class TextShadowCanvas extends Canvas {
	/**
	 * The target of every call; every override except isHardwareAccelerated dereferences it, so it
	 * must be set before anything is drawn through the wrapper. It can be swapped between frames
	 * to reuse one wrapper.
	 */
	private Canvas canvas;
	/**
	 * ARGB colour of the shadow; 0 turns the shadow off.
	 */
	private int shadowColor;
	/**
	 * Added to the text position before the real canvas's matrix applies, so a scaled canvas
	 * scales the offset too: an offset of (2, 2) under scale 2 lands 4 pixels away.
	 */
	private int shadowDx, shadowDy;
	/**
	 * One paint is reused for every shadow, so no Paint is created per text call.
	 */
	private final Paint shadowPaint = new Paint();

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}

	public void setShadowColor(int color) {
		shadowColor = color;
	}

	public void setShadowOffset(int dx, int dy) {
		shadowDx = dx;
		shadowDy = dy;
	}

	/** Called with the real canvas and the text's paint before a text is drawn. */
	protected void beforeDraw(Canvas canvas, Paint paint) {
	}

	/** Called with the real canvas and the text's paint after a text is drawn. */
	protected void afterDraw(Canvas canvas, Paint paint) {
	}

	/**
	 * Copies everything from the text's paint, so the shadow has the same typeface, size, style
	 * and alignment and differs only in colour. The returned paint is overwritten by the next
	 * call.
	 */
	private Paint shadowOf(Paint paint) {
		// Null tells the caller to skip the shadow.
		if (shadowColor == 0) return null;
		shadowPaint.set(paint);
		shadowPaint.setColor(shadowColor);
		return shadowPaint;
	}

	@Override
	public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
		beforeDraw(canvas, paint);
		Paint shadow = shadowOf(paint);
		// The shadow is drawn first so the text covers it; text at (10, 20) with an offset of (2,
		// 3) gets its shadow at (12, 23).
		if (shadow != null) canvas.drawText(text, index, count, x + shadowDx, y + shadowDy, shadow);
		canvas.drawText(text, index, count, x, y, paint);
		afterDraw(canvas, paint);
	}

	@Override
	public void drawText(String text, float x, float y, Paint paint) {
		beforeDraw(canvas, paint);
		Paint shadow = shadowOf(paint);
		if (shadow != null) canvas.drawText(text, x + shadowDx, y + shadowDy, shadow);
		canvas.drawText(text, x, y, paint);
		afterDraw(canvas, paint);
	}

	@Override
	public void drawText(String text, int start, int end, float x, float y, Paint paint) {
		beforeDraw(canvas, paint);
		Paint shadow = shadowOf(paint);
		if (shadow != null) canvas.drawText(text, start, end, x + shadowDx, y + shadowDy, shadow);
		canvas.drawText(text, start, end, x, y, paint);
		afterDraw(canvas, paint);
	}

	@Override
	public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
		beforeDraw(canvas, paint);
		Paint shadow = shadowOf(paint);
		if (shadow != null) canvas.drawText(text, start, end, x + shadowDx, y + shadowDy, shadow);
		canvas.drawText(text, start, end, x, y, paint);
		afterDraw(canvas, paint);
	}

	@Override
	public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount,
			float x, float y, boolean isRtl, Paint paint) {
		beforeDraw(canvas, paint);
		Paint shadow = shadowOf(paint);
		// The context range and direction are passed to the shadow as well, so it is shaped
		// exactly like the text.
		if (shadow != null) canvas.drawTextRun(text, index, count, contextIndex, contextCount, x + shadowDx, y + shadowDy, isRtl, shadow);
		canvas.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint);
		afterDraw(canvas, paint);
	}

	@Override
	public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd,
			float x, float y, boolean isRtl, Paint paint) {
		beforeDraw(canvas, paint);
		Paint shadow = shadowOf(paint);
		if (shadow != null) canvas.drawTextRun(text, start, end, contextStart, contextEnd, x + shadowDx, y + shadowDy, isRtl, shadow);
		canvas.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
		afterDraw(canvas, paint);
	}

	// Everything else goes to the real canvas unchanged.

	@Override
	public boolean isHardwareAccelerated() {
		// Canvas's constructor asks this before any canvas is set.
		return canvas != null ? canvas.isHardwareAccelerated() : super.isHardwareAccelerated();
	}

	@Override
	public int getWidth() {
		// Sizes, density and save counts are those of the real canvas, so layout code sees its
		// true dimensions.
		return canvas.getWidth();
	}

	@Override
	public int getHeight() {
		return canvas.getHeight();
	}

	@Override
	public int getDensity() {
		return canvas.getDensity();
	}

	@Override
	public int save() {
		// Save and restore act on the real canvas's stack, so a count from save or getSaveCount is
		// valid for restoreToCount on either object.
		return canvas.save();
	}

	@Override
	public int save(int saveFlags) {
		return canvas.save(saveFlags);
	}

	@Override
	public int saveLayer(RectF bounds, Paint paint, int saveFlags) {
		return canvas.saveLayer(bounds, paint, saveFlags);
	}

	@Override
	public int saveLayer(RectF bounds, Paint paint) {
		return canvas.saveLayer(bounds, paint);
	}

	@Override
	public int saveLayerAlpha(RectF bounds, int alpha) {
		return canvas.saveLayerAlpha(bounds, alpha);
	}

	@Override
	public void restore() {
		canvas.restore();
	}

	@Override
	public int getSaveCount() {
		return canvas.getSaveCount();
	}

	@Override
	public void restoreToCount(int saveCount) {
		canvas.restoreToCount(saveCount);
	}

	@Override
	public void translate(float dx, float dy) {
		// Transforms change the real canvas's matrix, which then applies to both the text and its
		// shadow.
		canvas.translate(dx, dy);
	}

	@Override
	public void scale(float sx, float sy) {
		canvas.scale(sx, sy);
	}

	@Override
	public void rotate(float degrees) {
		canvas.rotate(degrees);
	}

	@Override
	public void skew(float sx, float sy) {
		canvas.skew(sx, sy);
	}

	@Override
	public void concat(Matrix matrix) {
		canvas.concat(matrix);
	}

	@Override
	public void setMatrix(Matrix matrix) {
		canvas.setMatrix(matrix);
	}

	@Override
	public void getMatrix(Matrix ctm) {
		canvas.getMatrix(ctm);
	}

	@Override
	public boolean clipRect(RectF rect) {
		return canvas.clipRect(rect);
	}

	@Override
	public boolean clipRect(Rect rect) {
		return canvas.clipRect(rect);
	}

	@Override
	public boolean clipRect(float left, float top, float right, float bottom) {
		// Clips narrow the real canvas too, so a shadow is cut exactly like its text.
		return canvas.clipRect(left, top, right, bottom);
	}

	@Override
	public boolean clipRect(int left, int top, int right, int bottom) {
		return canvas.clipRect(left, top, right, bottom);
	}

	@Override
	public boolean clipRect(RectF rect, Region.Op op) {
		return canvas.clipRect(rect, op);
	}

	@Override
	public boolean clipRect(Rect rect, Region.Op op) {
		return canvas.clipRect(rect, op);
	}

	@Override
	public boolean clipRect(float left, float top, float right, float bottom, Region.Op op) {
		return canvas.clipRect(left, top, right, bottom, op);
	}

	@Override
	public boolean clipPath(Path path) {
		return canvas.clipPath(path);
	}

	@Override
	public boolean clipPath(Path path, Region.Op op) {
		return canvas.clipPath(path, op);
	}

	@Override
	public boolean getClipBounds(Rect bounds) {
		return canvas.getClipBounds(bounds);
	}

	@Override
	public boolean quickReject(RectF rect) {
		return canvas.quickReject(rect);
	}

	@Override
	public boolean quickReject(float left, float top, float right, float bottom) {
		return canvas.quickReject(left, top, right, bottom);
	}

	@Override
	public void drawColor(int color) {
		// Non-text drawing gets no shadow and no beforeDraw or afterDraw call.
		canvas.drawColor(color);
	}

	@Override
	public void drawColor(int color, PorterDuff.Mode mode) {
		canvas.drawColor(color, mode);
	}

	@Override
	public void drawPaint(Paint paint) {
		canvas.drawPaint(paint);
	}

	@Override
	public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
		canvas.drawLine(startX, startY, stopX, stopY, paint);
	}

	@Override
	public void drawRect(RectF rect, Paint paint) {
		canvas.drawRect(rect, paint);
	}

	@Override
	public void drawRect(Rect r, Paint paint) {
		canvas.drawRect(r, paint);
	}

	@Override
	public void drawRect(float left, float top, float right, float bottom, Paint paint) {
		canvas.drawRect(left, top, right, bottom, paint);
	}

	@Override
	public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
		canvas.drawRoundRect(rect, rx, ry, paint);
	}

	@Override
	public void drawOval(RectF oval, Paint paint) {
		canvas.drawOval(oval, paint);
	}

	@Override
	public void drawCircle(float cx, float cy, float radius, Paint paint) {
		canvas.drawCircle(cx, cy, radius, paint);
	}

	@Override
	public void drawPath(Path path, Paint paint) {
		canvas.drawPath(path, paint);
	}

	@Override
	public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
		canvas.drawBitmap(bitmap, left, top, paint);
	}

	@Override
	public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
		canvas.drawBitmap(bitmap, src, dst, paint);
	}

	@Override
	public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
		canvas.drawBitmap(bitmap, src, dst, paint);
	}

	@Override
	public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
		canvas.drawBitmap(bitmap, matrix, paint);
	}
}
