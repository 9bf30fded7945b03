/*
 * Declares the drawing and measuring primitives that a platform subclass implements, and adds font
 * change tracking and lazy caches for space width, text height and descent. setFont compares each
 * requested attribute with the last one seen and calls setFontInternal only when one differs. It
 * then clears the three caches, so the next getter measures again with the new font. The first
 * setFont always reaches the platform, because resetFont starts true.
 */
package org.geometerplus.zlibrary.core.view;

import java.util.ArrayList;

import org.geometerplus.zlibrary.core.filesystem.BaseFile;
import org.geometerplus.zlibrary.core.image.ImageData;
import org.geometerplus.zlibrary.core.util.RgbColor;

/**
 * Drawing and measuring surface of the text engine. The platform supplies the primitives; the
 * font metrics are cached here until the font changes.
 */
public abstract class PaintContext {
	private boolean resetFont = true;
	private String fontFamily = "";
	private int fontSize;
	private boolean fontIsBold;
	private boolean fontIsItalic;
	private boolean fontIsUnderlined;

	/**
	 * -1 marks a value not yet measured; a measure that itself returns -1 is repeated on every
	 * call.
	 */
	private int spaceWidth = -1;
	private int stringHeight = -1;
	private int descent = -1;

	protected PaintContext() {
	}

	public abstract int getWidth();
	public abstract int getHeight();

	public abstract String resolveFontFamily(String fontFamily);

	public final void setFont(String family, int size, boolean bold, boolean italic, boolean underline) {
		// A null family keeps the current one, so a caller can change only the size or style.
		if (family != null && !fontFamily.equals(family)) {
			fontFamily = family;
			resetFont = true;
		}
		if (fontSize != size) {
			fontSize = size;
			resetFont = true;
		}
		if (fontIsBold != bold) {
			fontIsBold = bold;
			resetFont = true;
		}
		if (fontIsItalic != italic) {
			fontIsItalic = italic;
			resetFont = true;
		}
		if (fontIsUnderlined != underline) {
			fontIsUnderlined = underline;
			resetFont = true;
		}
		if (resetFont) {
			resetFont = false;
			// Size and style passed here equal the stored fields, since every differing one was
			// copied above; the family passed is the stored one, which keeps the old family when
			// null was given.
			setFontInternal(fontFamily, size, bold, italic, underline);
			spaceWidth = -1;
			stringHeight = -1;
			descent = -1;
		}
	}

	protected abstract void setFontInternal(String family, int size, boolean bold, boolean italic, boolean underline);

	public abstract void drawMark(int left, int top, int right);

	public abstract void setTextColor(RgbColor color);
	public abstract void setLineColor(RgbColor color, int maxWidth);
	public abstract void setLineWidth(int width);
	public abstract void setFillColor(RgbColor color, int alpha, int unused);

	public abstract void clear(RgbColor color);
	public abstract void clearWithImage(BaseFile imageFile, boolean isTile);
	public abstract RgbColor getBackgroundColor();

	public final int getStringWidth(String string) {
		return getStringWidth(string.toCharArray(), 0, string.length());
	}
	public abstract int getStringWidth(char[] string, int offset, int length);

	public final int getSpaceWidth() {
		// Example: after setFont changes the size the cache is -1, so this measures once, and
		// later calls reuse that value until the font changes again.
		if (spaceWidth == -1) {
			spaceWidth = measureSpaceWidth();
		}
		return spaceWidth;
	}
	protected abstract int measureSpaceWidth();

	public final int getStringHeight() {
		if (stringHeight == -1) {
			stringHeight = measureTextHeight();
		}
		return stringHeight;
	}
	protected abstract int measureTextHeight();

	public final int getDescent() {
		if (descent == -1) {
			descent = measureDescent();
		}
		return descent;
	}
	protected abstract int measureDescent();

	public final void drawString(int x, int y, String string) {
		drawString(x, y, string.toCharArray(), 0, string.length());
	}
	public abstract void drawString(int x, int y, char[] string, int offset, int length);

	public abstract int getImageWidth(ImageData image);
	public abstract int getImageHeight(ImageData image);
	public abstract void drawImage(int x, int y, ImageData image);

	public abstract void drawLine(int x0, int y0, int x1, int y1);
	public abstract void fillRectangle(int x0, int y0, int x1, int y1);
	public abstract void drawPolygonalLine(int[] xs, int[] ys);
	public abstract void fillPolygon(int[] xs, int[] ys);
	public abstract void drawOutline(int[] xs, int[] ys);

	/** Font family names available to the platform. */
	public final ArrayList fontFamilies() {
		// A new list is made on each call and filled by the subclass, so callers may change it
		// freely.
		ArrayList list = new ArrayList();
		fillFontList(list);
		return list;
	}
	protected abstract void fillFontList(ArrayList families);
}
