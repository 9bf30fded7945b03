/*
 * Implements the drawing context that page layout uses on Android: it measures and draws text,
 * lines, polygons, fills, images and backgrounds onto a Canvas supplied from outside. Four
 * separate Paint objects hold the state, so a font or colour set through setFontInternal,
 * setTextColor, setLineColor or setFillColor stays in effect for later draws with that paint until
 * it is changed. A canvas must be given through the constructor or setCanvas before any draw call.
 * width excludes the right margin, but clear still paints over the margin. The shared instance and
 * the fallback instance are each created lazily, and both use the static background bitmap cache.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.Log;

import com.syvorio.wowreader.ui.DensityHelper;

import org.geometerplus.zlibrary.core.view.PageView;
import org.geometerplus.zlibrary.core.filesystem.BaseFile;
import org.geometerplus.zlibrary.core.image.ImageData;
import org.geometerplus.zlibrary.core.util.RgbColor;
import org.geometerplus.zlibrary.core.view.PaintContext;
import org.geometerplus.zlibrary.ui.android.image.AndroidImageData;
import org.geometerplus.zlibrary.ui.android.util.ColorUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public final class AndroidPaintContext extends PaintContext {
	/**
	 * Created on the first getInstance call, which also notifies the page view; later calls return
	 * this same object.
	 */
	private static AndroidPaintContext instance;
	private static AndroidPaintContext fallbackInstance;
	private final static String TAG="ZLAndroidPaintContext";

	private Canvas canvas;
	private final Paint textPaint = new Paint();
	private final Paint linePaint = new Paint();
	private final Paint fillPaint = new Paint();
	private final Paint highlightPaint = new Paint();

	/**
	 * width is the usable drawing width, the given width minus rightMargin; for example 1080 and
	 * 40 give 1040.
	 */
	private int width, height;
	private int rightMargin = 0;
	
	/**
	 * Binds a canvas and size at once, then sets up the text, line and highlight paints as the
	 * no-argument constructor does.
	 */
	AndroidPaintContext(Canvas canvas, int width, int height, int rightMargin) {
		this.canvas = canvas;
		this.width = width - rightMargin;
		this.height = height;
		this.rightMargin = rightMargin;

		textPaint.setLinearText(false);
		textPaint.setAntiAlias(true);
		textPaint.setSubpixelText(false);
		linePaint.setStyle(Paint.Style.STROKE);	
		
		//方便使得标注的线条显示奖用
		highlightPaint.setColor(Color.rgb(0xFF, 0x7F, 0x00));
		highlightPaint.setAntiAlias(true);
		highlightPaint.setDither(true);
		highlightPaint.setStrokeWidth(4);
		highlightPaint.setStyle(Paint.Style.STROKE);
		highlightPaint.setPathEffect(new CornerPathEffect(5));
		// The emboss filter gives the highlight stroke a raised look: light direction (1,1,1),
		// ambient 0.4, specular 6 and blur radius 3.5.
		highlightPaint.setMaskFilter(new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f));
	}

	private AndroidPaintContext() {
		textPaint.setLinearText(false);
		textPaint.setAntiAlias(true);
		textPaint.setSubpixelText(false);
		linePaint.setStyle(Paint.Style.STROKE);
		
		highlightPaint.setColor(Color.rgb(0xFF, 0x7F, 0x00));
		highlightPaint.setAntiAlias(true);
		highlightPaint.setDither(true);
		highlightPaint.setStrokeWidth(4);
		highlightPaint.setStyle(Paint.Style.STROKE);
		highlightPaint.setPathEffect(new CornerPathEffect(5));
		highlightPaint.setMaskFilter(new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f));
	}
	
	/**
	 * The page view passed on the first call is told once through onPaintContextCreated; the view
	 * passed on any later call is ignored.
	 */
	static AndroidPaintContext getInstance(PageView app) {

		if (instance == null) {
	
			instance = new AndroidPaintContext();
			Log.v(TAG,"new ZLAndroidPaintContext!!!");
			app.onPaintContextCreated();
		}

		return instance;
	}

	/**
	 * A second instance built on first use, independent of the main one and announced to no view.
	 */
	static AndroidPaintContext getFallbackInstance() {
		if (fallbackInstance == null) {
			fallbackInstance = new AndroidPaintContext();
		}
		return fallbackInstance;
	}
	
	/**
	 * The draw methods use canvas directly, so one must be set here before drawing, and again
	 * after clearCanvas.
	 */
	void setCanvas(Canvas c) {
		canvas = c;
	}

	void clearCanvas() {
		canvas = null;
	}

	void setSize(int width, int height, int rightMargin) {
		this.width = width - rightMargin;
		this.height = height;
		this.rightMargin = rightMargin;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}
	
	@Override
	public String resolveFontFamily(String fontFamily) {

		return FontManager.realFontFamilyName(fontFamily);
	}

	/**
	 * Maps a resolved font name to four typefaces indexed by style: 0 regular, 1 bold, 2 italic, 3
	 * bold italic.
	 */
	private HashMap typefaceCache;
	@Override
	protected void setFontInternal(String family, int size, boolean bold, boolean italic, boolean underline) {

		String fileName = resolveFontFamily(family);
		// Bold adds 1 and italic adds 2, so bold italic gives 3; this matches the style constants
		// that Typeface.create takes.
		int per = (bold ? 1 : 0) + (italic ? 2 : 0);
		
		if(typefaceCache == null){
			typefaceCache = new HashMap();
		}

		Typeface[] typefaces = (Typeface[])typefaceCache.get(fileName);
		if (typefaces == null) {
			typefaces = new Typeface[4];
			typefaceCache.put(fileName, typefaces);
		}
		
		Typeface typeface = typefaces[per];
		if (typeface == null) {
			// The font map gives, for each family, up to four font files in the same style order.
			File fontFiles[] = (File[])FontManager.getFontMap(false).get(fileName);
			if(fontFiles != null){
				try {
					// If the wanted style has no file, the first style that has one is used and
					// cached under that style as well; for example, bold italic with only a
					// regular file loads the regular file.
					if (fontFiles[per] == null) {
						for (int i = 0; i < 4; ++i) {
							if (fontFiles[i] != null) {
								if (typefaces[i] != null) {
									typeface = typefaces[i];
								} else {
									typeface = FontManager.createTypeface(fontFiles[i]);
								}
								typefaces[i] = typeface;
								break;
							}
						}
					} else {
						typeface = FontManager.createTypeface(fontFiles[per]);
					}
				} catch (Throwable e) {
						// ignore
				}
			}
			
			// With no font file, or if loading threw, fall back to the platform typeface for that
			// name and style.
			if (typeface == null) {
				typeface = Typeface.create(fileName, per);
			}
			// Cached whatever its source, so each family and style pair is resolved only once.
			typefaces[per] = typeface;
		}
		textPaint.setTypeface(typeface);
		
		// size is taken as density-independent and converted to pixels.
		textPaint.setTextSize(DensityHelper.getInstance().dpToPx(size));
		textPaint.setUnderlineText(underline);
	}

	@Override
	public void drawMark(int left, int top, int right){
	}

	@Override
	public void setTextColor(RgbColor c) {
		textPaint.setColor(ColorUtils.toRgb(c));
	}
	
	@Override
	protected int measureSpaceWidth() {
		// Measurements are rounded to the nearest integer by adding 0.5 before truncating; for
		// example 7.6 becomes 8 and 7.4 becomes 7.
		return (int)(textPaint.measureText(" ", 0, 1) + 0.5f);
	}

	@Override
	public int getStringWidth(char[] string, int offset, int length) {
		return (int)(textPaint.measureText(string,offset,length) + 0.5f);
	}

	@Override
	protected int measureTextHeight() {
		// Text height is the font size in pixels, not ascent plus descent.
		return (int)(textPaint.getTextSize() + 0.5f);
	}

	@Override
	protected int measureDescent() {
		return (int)(textPaint.descent() + 0.5f);
	}

	@Override
	public void drawLine(int x0, int y0, int x1, int y1) {
		Canvas canvas = this.canvas;
		Paint paint = this.linePaint;
		// draw the end points explicitly as well
		paint.setAntiAlias(false);
		canvas.drawLine(x0, y0, x1, y1, paint);
		canvas.drawPoint(x0, y0, paint);
		canvas.drawPoint(x1, y1, paint);
		paint.setAntiAlias(true);
	}
	
	@Override
	public void fillRectangle(int x0, int y0, int x1, int y1) {
		// Corners may arrive in any order; they are swapped so x0<=x1 and y0<=y1, and one is added
		// to the far edges so the end coordinates are filled too; for example (5,5)-(2,2) fills
		// 2,2 to 6,6.
		if (x1 < x0) {
			final int xx = x0;
			x0 = x1;
			x1 = xx;
		}
		if (y1 < y0) {
			final int yy = y0;
			y0 = y1;
			y1 = yy;
		}
		canvas.drawRect(x0, y0, x1 + 1, y1 + 1, fillPaint);
	}

	@Override
	public void drawPolygonalLine(int[] xs, int[] ys) {
		final Path path = new Path();
		final int last = xs.length - 1;
		// Starting at the last point and then visiting every point in turn ends back at the last
		// point, which closes the shape.
		path.moveTo(xs[last], ys[last]);
		for (int i = 0; i <= last; ++i) {
			path.lineTo(xs[i], ys[i]);
		}
		canvas.drawPath(path, linePaint);
	}
	
	@Override
	public void fillPolygon(int[] xs, int[] ys) {
		final Path path = new Path();
		final int last = xs.length - 1;
		path.moveTo(xs[last], ys[last]);
		for (int i = 0; i <= last; ++i) {
			path.lineTo(xs[i], ys[i]);
		}
		canvas.drawPath(path, fillPaint);
	}

	@Override
	public void drawOutline(int[] xs, int[] ys) {
		// Adds a short lead-in and lead-out at the midpoint of the first and last points, 5 px to
		// either side, horizontal when their x differ and vertical otherwise; for example first
		// (100,50) and last (80,50) give midpoint (90,50), with the path starting at (85,50) and
		// ending at (95,50).
		final int last = xs.length - 1;
		int x0 = (xs[0] + xs[last]) / 2;
		int y0 = (ys[0] + ys[last]) / 2;
		int x1, y1;
		if (xs[0] != xs[last]) {
			if (xs[0] > xs[last]) {
				x1 = x0 - 5;
				x0 += 5;
				y1 = y0;
			} else {
				x1 = x0 + 5;
				x0 -= 5;
				y1 = y0;
			}
		} else {
			if (ys[0] > ys[last]) {
				y1 = y0 - 5;
				y0 += 5;
				x1 = x0;
			} else {
				y1 = y0 + 5;
				y0 -= 5;
				x1 = x0;
			}
		}

		final Path path = new Path();
		path.moveTo(x1, y1);
		for (int i = 0; i <= last; ++i) {
			path.lineTo(xs[i], ys[i]);
		}
		path.lineTo(x0, y0);

		final Canvas canvas = this.canvas;
		canvas.drawPath(path, highlightPaint);
	}

	/**
	 * Holds the last colour passed to clear, or the average colour of the image after
	 * clearWithImage.
	 */
	private RgbColor backgroundColor =	new RgbColor(0, 0, 0);
	
	@Override
	public void clear(RgbColor color) {
		backgroundColor = color;
		
	    fillPaint.setColor(ColorUtils.toRgb(color));
	    // Adds rightMargin back so the margin strip is painted too, since width already excludes
	    // it.
	    canvas.drawRect(0, 0, this.width + rightMargin, this.height, fillPaint);
	}

	@Override
	public RgbColor getBackgroundColor() {
		return backgroundColor;
	}

	@Override
	public void setLineColor(RgbColor color, int maxWidth) {
		linePaint.setColor(ColorUtils.toRgb(color));
	}

	@Override
	public void setLineWidth(int width) {
		linePaint.setStrokeWidth(width);
	}

	@Override
	public void setFillColor(RgbColor color, int alpha, int unused) {
		// The third argument is ignored; alpha is merged with the colour into one ARGB value.
		fillPaint.setColor(ColorUtils.toArgb(color,alpha));
	}
	
	//for background.
	private static BaseFile backgroundFile;
	/**
	 * Static, so the decoded background is shared by all instances and reused while the same file
	 * keeps coming in.
	 */
	private static Bitmap backgroundBitmap;
	
	@Override
	public void clearWithImage(BaseFile imagePath, boolean isTile) {
		
		// The cache is keyed on the file alone, so calling again with the same file but a
		// different isTile reuses the earlier bitmap.
		if (!imagePath.equals(backgroundFile)) {
			backgroundFile = imagePath;
			backgroundBitmap = null;
			
			try {
				InputStream inputStream = imagePath.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				
				if(isTile){
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					int scalW = 2,scalH = 2;
					
					// Tile mode builds an image twice as wide and high that holds the source plus
					// its horizontal, vertical and two-axis mirrors, so copies placed side by side
					// meet at matching edges; for example a 100x80 source gives 200x160.
					Bitmap img2 = Bitmap.createBitmap(width * scalW, height * scalH, bitmap.getConfig());
					
					for (int j = 0; j < width; j++) {
						for (int k = 0; k < height; k++) {
							int color = bitmap.getPixel(j, k);
							
							img2.setPixel(j, k, color);
							img2.setPixel(j, height * scalH - k - 1, color);
							img2.setPixel(width * scalW - j - 1, k, color);
							img2.setPixel(width * scalW - j - 1, height * scalH -k - 1,
									color);
						}
					}

					backgroundBitmap = img2;
				} else{
					backgroundBitmap = bitmap;
				}
			} catch (Throwable e) {
				// backgroundFile is already updated here, so a file that failed is not decoded
				// again and the grey clear below is used instead.
				e.printStackTrace();
			}
		}
		
		if (backgroundBitmap != null) {
			// Callers asking for the background colour then get the average colour of the image.
			backgroundColor = ColorUtils.averageColor(backgroundBitmap);
			int w = backgroundBitmap.getWidth();
			int h = backgroundBitmap.getHeight();
		
			for (int y = 0; y < width; y += w) {
				for (int x = 0; x < height; x += h) {
					canvas.drawBitmap(backgroundBitmap, y, x, fillPaint);
				}
			}
		} else {
			// Without a bitmap, the page is cleared to mid grey.
			clear(new RgbColor(128, 128, 128));
		}

	}

	@Override
	public int getImageWidth(	ImageData image){
		// The image data works out its size from the usable page width and height.
		return ((AndroidImageData)image).getWidth(width,height);
	}
	@Override
	public int getImageHeight(ImageData image){
		return ((AndroidImageData)image).getHeight(width,height);
	}
	@Override
	public void drawImage(int x, int y, ImageData image){
		Bitmap bimage = ((AndroidImageData)image).getBitmap(width,height);
		// A recycled bitmap is skipped, because drawing one throws.
		if(bimage != null && !bimage.isRecycled()){
			// y is the bottom edge of the image
			canvas.drawBitmap(bimage, x, y - bimage.getHeight(), fillPaint);
		}
	}

	@Override
	public void drawString(int x, int y, char[] string, int offset, int length){
		canvas.drawText(string, offset, length, x, y, textPaint);
	}

	@Override
	protected void fillFontList(final ArrayList words) {
		FontManager.fillFamiliesList(words,false);
	}
}
