/*
 * Paints the reader's page background by filling the whole bitmap with the current color profile's
 * background color, then drawing nine-patch border pieces over it. The pieces are chosen by screen
 * orientation and by light or dark mode. With no bitmap given, it draws into a cached bitmap
 * obtained from ImageCache, which getBitmap() repaints whenever it is missing or recycled. The
 * canvas is rotated when the screen orientation differs from what ImageCache reports. Every
 * decoded piece is recycled after drawing, so each call decodes them again.
 */
package com.syvorio.wowreader.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.Display;
import android.view.WindowManager;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.config.ColorProfileConfig;

public class PageBackgroundDrawer {

	/**
	 * The Context from the first getInstance() call is kept; contexts passed to later calls are
	 * ignored.
	 */
	private static PageBackgroundDrawer instance = null;
	Bitmap background = null;
	
	private Context mContext;
	private PageBackgroundDrawer(Context context) {
		instance = this;
		mContext = context;
		ImageCache.getInstance().addCallback(new BitmapRefreshCallback(this));
	}

	public static PageBackgroundDrawer getInstance(Context context) {
		if (instance == null) {
			new PageBackgroundDrawer(context);
		}
		return instance;
	}

	/**
	 * Draws onto image, or onto the cached background when image is null; a non-null image never
	 * replaces the cached field.
	 */
	public void drawBackground(Bitmap image) {
		Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int w = display.getWidth();
		int h = display.getHeight();

		boolean landmode = false;
		float canvasRotation = 0;
		float rotationAroundX = 0;

		// Landscape when the width exceeds the height, rotating 90 degrees about (h/2, h/2);
		// portrait rotates -90 degrees about (w/2, w/2). For example, 1024x600 is landscape with
		// pivot (300, 300).
		if (w > h) {
			landmode = true;
			canvasRotation = 90;
			rotationAroundX = h/2;
		} else {
			canvasRotation = -90;
			rotationAroundX = w/2;
		}

		Bitmap bitmapPage = image;

		if( image == null ) {
			if( this.background == null || this.background.isRecycled() ) {
				this.background = ImageCache.getInstance().obtainBitmap();
			}
			bitmapPage = this.background; 
		}

		Canvas page = new Canvas(bitmapPage);

		// rotate when the bitmap orientation differs from the screen orientation
		if (landmode != ImageCache.getInstance().isLandscape()) {
			page.rotate(canvasRotation, rotationAroundX, rotationAroundX);
		}

		String colorProfileValue = ColorProfileConfig.getInstance().getColorProfile().getValue();
		// The alpha byte is forced to 0xFF and SRC mode replaces every pixel instead of blending;
		// for example, 0x00F0E0C0 becomes 0xFFF0E0C0.
		int backgroundColor = 0xFF000000 | org.geometerplus.app.core.ColorProfile.getProfile(colorProfileValue).background.getValue().getIntValue();
		page.drawColor(backgroundColor, PorterDuff.Mode.SRC);

		// Only the profile value defaultLight selects the light pieces; every other profile uses
		// the dark ones.
		boolean lightmode = colorProfileValue.compareTo("defaultLight") == 0;

		NinePatch left = null;
		NinePatch right = null;
		NinePatch top = null;
		NinePatch bottom = null;
		NinePatch middle = null;

		Bitmap bmLeft = null;
		Bitmap bmRight = null;
		Bitmap bmTop = null;
		Bitmap bmBottom = null;
		Bitmap bmMiddle = null;

		if (landmode) {
			if (lightmode == true) {
				bmLeft = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.landpage_left_lightmode);
				bmTop = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.landpage_top_lightmode);
				bmRight = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.landpage_right_lightmode);
				bmBottom = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.landpage_bottom_lightmode);
				bmMiddle = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.landpage_middle_lightmode);
			} else {
				bmLeft = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.landpage_left_darkmode);
				bmTop = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.landpage_top_darkmode);
				bmRight = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.landpage_right_darkmode);
				bmBottom = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.landpage_bottom_darkmode);
				bmMiddle = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.landpage_middle_darkmode);
			}
		} else {
			// Portrait has no left piece; the portpage_left image is loaded as the middle piece
			// and is drawn at the left edge below.
			if (lightmode == true) {
				bmTop = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.portpage_top_lightmode);
				bmRight = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.portpage_right_lightmode);
				bmBottom = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.portpage_bottom_lightmode);
				bmMiddle = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.portpage_left_lightmode);
			} else {
				bmTop = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.portpage_top_darkmode);
				bmRight = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.portpage_right_darkmode);
				bmBottom = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.portpage_bottom_darkmode);
				bmMiddle = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.portpage_left_darkmode);
			}
		}

		if (landmode) {
			left = new NinePatch(bmLeft, bmLeft.getNinePatchChunk(), null);
		}

		top = new NinePatch(bmTop, bmTop.getNinePatchChunk(), null);
		right = new NinePatch(bmRight, bmRight.getNinePatchChunk(), null);
		bottom = new NinePatch(bmBottom, bmBottom.getNinePatchChunk(), null);
		middle = new NinePatch(bmMiddle, bmMiddle.getNinePatchChunk(), null);


		// Side strips run the full height, top and bottom span between them, and the middle is
		// centred on w/2. For example, w=1024 with 40 px side strips and a 20 px middle image
		// gives rightStart 984 and a middle from 502 to 522.
		if (landmode) {
			int leftWidth = bmLeft.getWidth();
			int rightStart = w - bmRight.getWidth();

			int centerLineX = w / 2;
			int middleLineWidth = bmMiddle.getWidth() / 2;

			left.draw(page, new Rect(0, 0, leftWidth, h));
			right.draw(page, new Rect(rightStart, 0, w, h));
			top.draw(page, new Rect(leftWidth, 0, rightStart, bmTop.getHeight()));
			bottom.draw(page, new Rect(leftWidth, h - bmBottom.getHeight(), rightStart, h));
			middle.draw(page, new Rect(centerLineX - middleLineWidth, 0, centerLineX + middleLineWidth, h));
		} else {
			// Top and bottom run from x=0 to the right strip, and the middle image keeps its own
			// width at the left edge.
			int rightStart = w - bmRight.getWidth();

			right.draw(page, new Rect(rightStart, 0, w, h));
			top.draw(page, new Rect(0, 0, rightStart, bmTop.getHeight()));
			bottom.draw(page, new Rect(0, h - bmBottom.getHeight(), rightStart, h));
			middle.draw(page, new Rect(0, 0, bmMiddle.getWidth(), h));
		}

		if (landmode) {
			bmLeft.recycle();
		}
		bmTop.recycle();
		bmRight.recycle();
		bmBottom.recycle();
		bmMiddle.recycle();

	}

	/**
	 * Repaints the cached background on first use or after it was recycled, then returns it.
	 */
	public Bitmap getBitmap() {
		if( this.background == null || this.background.isRecycled() ) {
			this.drawBackground(null);
		}
		return this.background;
	}
}
