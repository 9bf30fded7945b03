/*
 * Opens a PDF through PdfBox-Android, reports page counts and displayed page sizes, and draws
 * whole pages or pixel windows of pages onto an Android Canvas. The view sets the horizontal and
 * vertical dpi first. Every draw then scales the page by dpi / 72, so a 612-point-wide page at dpi
 * 144 comes out 1224 pixels wide. Both draw paths go through render, which saves and restores the
 * canvas around the renderer.
 */
package com.googlecode.ixmedor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A PDF file read from a file descriptor and drawn with PdfBox-Android. Pages are one-indexed;
 * page sizes are in points (1/72 inch) of the displayed (crop) box, turned by the page's
 * rotation, so that a page drawn at dpi d covers size * d / 72 pixels. All methods are
 * synchronized, because the view and its prerender thread share a document. A document that
 * failed to open has no pages, answers sizes of 0 and draws nothing.
 */
public class PDFDocument {
	private static final String TAG = "PDFDocument";

	/**
	 * Null when loading failed; every public method checks it first, so the renderer is only used
	 * when it was created.
	 */
	private PDDocument document;
	private PDFRenderer renderer;
	/**
	 * Both start at 72, which draws one pixel per point until the view sets its own values.
	 */
	private float dpiX = 72f, dpiY = 72f;

	/**
	 * Lets PdfBox find the fonts, glyph lists and CMaps it ships in the app's assets. Must run
	 * once before a document is drawn.
	 */
	static void init(Context context) {
		PDFBoxResourceLoader.init(context);
	}

	/**
	 * Reads the whole file from the descriptor's current position; the descriptor is left open.
	 * PdfBox takes one password, the user or the owner password, so the user password is tried
	 * when given and the owner password otherwise.
	 */
	public PDFDocument(FileDescriptor fd, String userPassword, String ownerPassword) {
		// An empty user password counts as absent, so "" together with an owner password uses the
		// owner password.
		String password = userPassword != null && userPassword.length() > 0 ? userPassword : ownerPassword;
		try {
			document = PDDocument.load(new FileInputStream(fd), password == null ? "" : password);
			renderer = new PDFRenderer(document);
		} catch (IOException e) {
			// The failure is only logged; callers learn of it through isOk.
			Log.e(TAG, "cannot open the document: " + e);
			document = null;
		}
	}

	public synchronized boolean isOk() {
		return document != null;
	}

	public synchronized int getNumPages() {
		return document == null ? 0 : document.getNumberOfPages();
	}

	private boolean isTurned(PDPage page) {
		int rotation = page.getRotation();
		// Quarter turns swap width and height; 0 and 180 keep them, and any other value counts as
		// unturned.
		return rotation == 90 || rotation == 270;
	}

	public synchronized float getPageMediaWidth(int page) {
		if (document == null) return 0;
		// Page numbers are one-based here and zero-based in PdfBox, so page 1 is index 0.
		PDPage p = document.getPage(page - 1);
		PDRectangle box = p.getCropBox();
		// A 612 x 792 crop box on a page rotated by 90 degrees reports a width of 792.
		return isTurned(p) ? box.getHeight() : box.getWidth();
	}

	public synchronized float getPageMediaHeight(int page) {
		if (document == null) return 0;
		PDPage p = document.getPage(page - 1);
		PDRectangle box = p.getCropBox();
		return isTurned(p) ? box.getWidth() : box.getHeight();
	}

	public synchronized void setDpiX(float dpi) {
		dpiX = dpi;
	}

	public synchronized void setDpiY(float dpi) {
		dpiY = dpi;
	}

	/**
	 * Draws the whole page with its top-left corner at (0, 0) of the canvas, on white.
	 */
	public synchronized void drawPage(Canvas canvas, int page) {
		render(canvas, page);
	}

	/**
	 * Draws the width x height window of the page whose top-left corner is pixel (x, y) of the
	 * page, to (0, 0) of the canvas.
	 */
	public synchronized void drawPageSlice(Canvas canvas, int page, int x, int y, int width, int height) {
		// Saving first lets the clip and the translation be undone together, so later drawing on
		// this canvas is unaffected.
		int saved = canvas.save();
		// The clip is set before the translation, so it stays in canvas pixels, from (0, 0) to
		// (width, height).
		canvas.clipRect(0, 0, width, height);
		// Shifting by (-x, -y) brings page pixel (x, y) to the canvas origin; with x = 100 and
		// width = 300, page columns 100 to 400 fill canvas columns 0 to 300.
		canvas.translate(-x, -y);
		render(canvas, page);
		canvas.restoreToCount(saved);
	}

	private void render(Canvas canvas, int page) {
		if (document == null) return;
		// The renderer fills the page box with the paint's colour before drawing the content.
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		// Restoring in finally keeps the renderer's scaling off the canvas even when it throws.
		int saved = canvas.save();
		try {
			// The scale dpi / 72 turns points into pixels; for example, dpiX 108 gives 1.5 pixels
			// per point.
			renderer.renderPageToGraphics(page - 1, paint, canvas, dpiX / 72f, dpiY / 72f);
		} catch (IOException e) {
			Log.e(TAG, "cannot draw page " + page + ": " + e);
		} finally {
			canvas.restoreToCount(saved);
		}
	}
}
