/*
 * Renders book pages off-screen and shows them. The current TextPageView from AppHolder paints
 * into three bitmaps (current, previous, next) lent by the shared ImageCache, each wrapped in a
 * reusable Canvas; in landscape each bitmap holds two half-width pages side by side. dispatchDraw
 * shows the current bitmap in direct-draw mode, or, after setGeometry, the snapshot of the
 * ZLAndroidWidget given by setWidget, clipped and followed by a shadow. beginTurn,
 * setAnimationOffset and endTurn drive a turn through the static sCurrentPage, shared by every
 * instance, and endTurn reports the turn to the view through onPageTurned.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.syvorio.wowreader.ui.ImageCache;

import org.geometerplus.app.core.BookApp;
import org.geometerplus.zlibrary.core.application.AppHolder;

public class BookPageWidget extends View {

	private static final String TAG = "wowReader.BookPageWidget";
	private int mWidth;
	private int mHeight;
	/**
	 * Static, so every instance sees the same target page; endTurn and onSizeChanged both put it
	 * back to current.
	 */
	private static org.geometerplus.zlibrary.core.view.PageView.PageIndex sCurrentPage = org.geometerplus.zlibrary.core.view.PageView.PageIndex.current;
	/**
	 * Signed turn distance: setAnimationOffset keeps the sign for previous and negates it for
	 * next; endTurn zeroes it.
	 */
	private int animationOffset;
	/**
	 * Bitmaps come from ImageCache and are fetched again by checkBitmaps when null or recycled;
	 * the matching canvases below are kept and re-pointed with setBitmap.
	 */
	private Bitmap bitmapCurrent = null;
	private Bitmap bitmapPrevious = null;
	private Bitmap bitmapNext = null;
	private Canvas canvasCurrent = null;
	private Canvas canvasPrevious = null;
	private Canvas canvasNext = null;
	private Context mContext;

	private AndroidPaintContext portPaintContext; // cached paint context for portrait mode
	private AndroidPaintContext landPaintContext; // cached paint context for landscape mode
	
	private boolean animating; // is a page turn in progress?
	private boolean landscape = false;
	
	private boolean hasSnapshot = false; // is snapshot avaiable ?
	private boolean directDraw = true; // is in directDraw mode ?
	private ZLAndroidWidget androidWidget = null;
	private int offsetX=0, offsetY=0; // animation bitmap coordinate
	private int clipTop=0, clipBottom=0; // animation bitmap coordinate

	private int pendingX=0, pendingY=0;
	/**
	 * Shadow rectangle computed by setGeometry and filled with paint right after a snapshot is
	 * drawn.
	 */
	private Rect pageRect = new Rect();
	/**
	 * Carries the opaque background color from updateBackgroundColor; it clears page bitmaps,
	 * fills the canvas when nothing else can be drawn, and colors the shadow.
	 */
	private Paint paint = new Paint();

	/**
	 * Registered with ImageCache in the constructor and removed only by unregisterListener.
	 */
	private ImageCache.ImageCacheCallback pageListener = new PageWidgetListener(this);
	
	public BookPageWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		setDrawingCacheEnabled(false);

		mContext = context;
		
		// init resets the flags before checkBitmaps asks ImageCache for bitmaps, so ImageCache
		// must be able to supply them when the view is inflated.
		init();
		checkBitmaps();
		
		ImageCache.getInstance().addCallback(pageListener);
	}

	/**
	 * Builds the portrait context once from the first arguments; later calls return that same
	 * object and ignore their own size values.
	 */
	private synchronized AndroidPaintContext getPortPaintContext(Canvas canvas, int w, int h, int scWidth) {
		if(portPaintContext==null) {
			Log.v(TAG, "getMainPaintContextInPortMode"+"["+w+"]"+"h["+h+"]"+"sw["+scWidth+"]");
			portPaintContext = new AndroidPaintContext(canvas, w, h, scWidth);
			org.geometerplus.zlibrary.text.view.TextPageView view = (org.geometerplus.zlibrary.text.view.TextPageView) AppHolder.getInstance().getCurrentView();
		}
		return portPaintContext;
	}
	
	private boolean isLandscape() {
		return landscape;
	}
	
	/**
	 * Same create-once rule as the portrait getter, kept in a separate field for landscape.
	 */
	private synchronized AndroidPaintContext getLandPaintContext(Canvas canvas, int w, int h, int scWidth) {
		if(landPaintContext==null) {
			Log.v(TAG, "getMainPaintContextInLandMode:"+"w["+w+"]"+"h["+h+"]"+"sw["+scWidth+"]");
			landPaintContext = new AndroidPaintContext(canvas, w, h, scWidth);
			org.geometerplus.zlibrary.text.view.TextPageView view = (org.geometerplus.zlibrary.text.view.TextPageView) AppHolder.getInstance().getCurrentView();
		}
		return landPaintContext;
	}
	
	private void drawPage(Canvas canvas) {
	
		// common display
		if(directDraw) {
			Log.v(TAG, "Need to draw directly for ZLView.PAGE_CENTRAL !");
			// Direct mode renders the current page into bitmapCurrent before showing it, so each
			// direct draw repaints the page content.
			drawOnBitmap(org.geometerplus.zlibrary.core.view.PageView.PageIndex.current);
			// bitmapCurrent is nulled by drawOnBitmap when rendering throws; the plain background
			// fill at the end is shown instead.
			if(bitmapCurrent!=null) {
				canvas.translate(-offsetX, -offsetY); // offset background
				// Draw the Texture Pattern 
				ImageCache.getInstance().drawTexture(canvas);
				// draw pending content
				canvas.drawBitmap(bitmapCurrent, 0, 0, null);
				return;
			}
		} else {
			// draw cached bitmap captured from android layer
			if(hasSnapshot) {
				// Reached only after setGeometry has set hasSnapshot; onSizeChanged clears that
				// flag so a snapshot of an earlier size is not shown.
				Bitmap bitmap = androidWidget.getSnapshotBitmap();
				if(bitmap!=null && !bitmap.isRecycled()) {
					canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG);
					// The clip is set before the translate, so it stays in widget coordinates;
					// clipTop and clipBottom already have offsetY removed by setGeometry.
					canvas.clipRect(0, clipTop, mWidth, clipBottom);
					canvas.translate(-offsetX, -offsetY); // offset background
					// Draw the Texture Pattern 
					ImageCache.getInstance().drawTexture(canvas);
					// draw pending content
					canvas.drawBitmap(bitmap, 0, 0, null);
					canvas.restore();
					// Drawn after restore, so the shadow is neither clipped nor shifted by the
					// offset.
					canvas.drawRect(pageRect, paint); // draw shadow
					return;
				}else {
					Log.v(TAG, "The activities may be switched too fast ...");
				}
			}
		}
		
		// Fallback when no bitmap could be shown: the whole canvas gets the background color, SRC
		// replacing any existing pixels and alpha.
		canvas.drawColor(paint.getColor(), PorterDuff.Mode.SRC);
	}
	
	
	final void checkBitmaps() {
		Log.v(TAG, "checkBitmap");
		// Each bitmap is fetched only when missing or recycled; an existing Canvas is re-pointed
		// instead of rebuilt, so canvas references stay valid when ImageCache hands out a new
		// bitmap.
		if(bitmapCurrent==null || bitmapCurrent.isRecycled()){
			bitmapCurrent = ImageCache.getInstance().getCurrentBitmap();
			if(canvasCurrent==null) {
				canvasCurrent = new Canvas(bitmapCurrent);
			} else {            
				canvasCurrent.setBitmap(bitmapCurrent);
			}
		}
		if(bitmapPrevious==null || bitmapPrevious.isRecycled()){
			bitmapPrevious = ImageCache.getInstance().getPreviousBitmap();
			if(canvasPrevious==null) {
				canvasPrevious = new Canvas(bitmapPrevious);
			} else {
				canvasPrevious.setBitmap(bitmapPrevious);
			}
		}
		if(bitmapNext==null || bitmapNext.isRecycled()){
			bitmapNext = ImageCache.getInstance().getNextBitmap();
			if(canvasNext == null) {
				canvasNext = new Canvas(bitmapNext);
			} else {
				canvasNext.setBitmap(bitmapNext);
			}
		}
	}
		
	private void drawPortrait(org.geometerplus.zlibrary.core.view.PageView.PageIndex page) {
		
		org.geometerplus.zlibrary.text.view.TextPageView view = (org.geometerplus.zlibrary.text.view.TextPageView) AppHolder.getInstance().getCurrentView();
		// Nothing is rendered while AppHolder has no current view.
		if(view!=null) {
			Canvas screen;
			// The page index only selects the target bitmap here; the same index is passed to
			// paint, which decides what content is drawn.
			switch(page) {
			case previous:
				screen = canvasPrevious;
				break;
			case next:
				screen = canvasNext;
				break;
			default:
				screen = canvasCurrent;
				break;
			}
			// SRC clearing wipes the earlier content and alpha before the background texture is
			// laid down.
			screen.drawColor(paint.getColor(), PorterDuff.Mode.SRC);
			
			// draw to temporary bitmap
			screen.save(screen.MATRIX_SAVE_FLAG);
			ImageCache.getInstance().drawBackground(screen);
			// Translating after drawBackground moves only the page content by the animation
			// offset; restore at the end undoes it for the next render.
			screen.translate(offsetX, offsetY);

			final int scWidth;
			AndroidPaintContext dummyContext = AndroidPaintContext.getInstance(view);
			// Room for the scrollbar is reserved only when the view shows one.
			if(view.isScrollbarShown()) {
				scWidth = getVerticalScrollbarWidth();
			} else {
				scWidth = 0;
			}
			
			final org.geometerplus.zlibrary.text.view.TextPageView fallbackView =(org.geometerplus.zlibrary.text.view.TextPageView) AppHolder.getInstance().getFallbackView();
			
			AndroidPaintContext fallbackContext = AndroidPaintContext.getFallbackInstance();
			// The fallback view gets its context sized exactly like the page being painted, so
			// both measure text against the same area.
			fallbackContext.setSize(mWidth, mHeight, scWidth);
			
			fallbackView.setPaintContext(fallbackContext);
						
			// The shared context from getInstance is pointed at this bitmap's canvas only for the
			// paint call and released right after it.
			dummyContext.setCanvas(screen);
			dummyContext.setSize(mWidth, mHeight, scWidth);
			
			view.paint(dummyContext,page); // page turning
			
			dummyContext.clearCanvas();
			screen.restore();	
		}
	}
	
	private void drawLandscape(org.geometerplus.zlibrary.core.view.PageView.PageIndex page) {

		org.geometerplus.zlibrary.text.view.TextPageView view = (org.geometerplus.zlibrary.text.view.TextPageView) AppHolder.getInstance().getCurrentView();
		
		if(view!=null) {

			final int height = mHeight;
			// Each page of the pair gets half the width; e.g. 1280 gives 640, and the right page
			// is shifted by mWidth-width, which is 640, or 641 when the width is an odd 1281.
			final int width = (mWidth/2);
			
			Canvas screen;
			switch(page) {
			case previous:
				screen = canvasPrevious;
				break;
			case next:
				screen = canvasNext;
				break;
			default:
				screen = canvasCurrent;
				break;
			}
			screen.drawColor(paint.getColor(), PorterDuff.Mode.SRC);
			
			// draw to temporary bitmap
			screen.save(screen.MATRIX_SAVE_FLAG);
			ImageCache.getInstance().drawBackground(screen);
			screen.translate(offsetX, offsetY);

			final int scWidth;
			if(view.isScrollbarShown()) {
				scWidth = getVerticalScrollbarWidth();
			} else {
				scWidth = 0;
			}
			AndroidPaintContext dummyContext = AndroidPaintContext.getInstance(view);
			
			final org.geometerplus.zlibrary.text.view.TextPageView fallbackView =(org.geometerplus.zlibrary.text.view.TextPageView) AppHolder.getInstance().getFallbackView();

			AndroidPaintContext fallbackContext = AndroidPaintContext.getFallbackInstance();
			fallbackContext.setSize(width, height, scWidth);
			
			fallbackView.setPaintContext(fallbackContext);

			// two pages side by side: left half, then right half
			if(page==org.geometerplus.zlibrary.core.view.PageView.PageIndex.current) {
				final org.geometerplus.zlibrary.core.view.PageView.PageIndex currentPage = org.geometerplus.zlibrary.core.view.PageView.PageIndex.current;
				dummyContext.setCanvas(screen);
				dummyContext.setSize(width , height, scWidth);
				view.paint(dummyContext, currentPage); // current page 
				dummyContext.clearCanvas();
				
				// This adds to the earlier offset translate, so the right page follows the
				// animation offset as well.
				screen.translate(mWidth-width, 0);
				dummyContext.setCanvas(screen);
				dummyContext.setSize(width , height, scWidth);
				final org.geometerplus.zlibrary.core.view.PageView.PageIndex nextPage = org.geometerplus.zlibrary.core.view.PageView.PageIndex.next;
				view.paint(dummyContext, nextPage); // next page
				dummyContext.clearCanvas();
			} else if(page==org.geometerplus.zlibrary.core.view.PageView.PageIndex.previous) {
				view.savePosition(page);
				view.moveTo(org.geometerplus.zlibrary.core.view.PageView.PageIndex.previous);	
				view.onPageTurned(sCurrentPage);
				final org.geometerplus.zlibrary.core.view.PageView.PageIndex previousPage = org.geometerplus.zlibrary.core.view.PageView.PageIndex.current;
				dummyContext.setCanvas(screen);			
				dummyContext.setSize(width, height, scWidth);
				
				view.onPageTurned(sCurrentPage);
				view.paint(dummyContext, previousPage);
				dummyContext.clearCanvas();
								
				screen.translate(mWidth-width, 0);
				dummyContext.setCanvas(screen);
				dummyContext.setSize(width, height, scWidth);
				final org.geometerplus.zlibrary.core.view.PageView.PageIndex previousPage1 = org.geometerplus.zlibrary.core.view.PageView.PageIndex.next;
				view.paint(dummyContext, previousPage1);
				dummyContext.clearCanvas();
				view.restorePosition(previousPage1);
			} else if(page==org.geometerplus.zlibrary.core.view.PageView.PageIndex.next) {
				// Next: the same save, paint and restore pattern, but both onPageTurned calls come
				// before moveTo(next).
				view.savePosition(page);
				view.onPageTurned(sCurrentPage);
				view.onPageTurned(sCurrentPage);
				view.moveTo(org.geometerplus.zlibrary.core.view.PageView.PageIndex.next);
				final org.geometerplus.zlibrary.core.view.PageView.PageIndex nextPage = org.geometerplus.zlibrary.core.view.PageView.PageIndex.current;
				dummyContext.setCanvas(screen);
				dummyContext.setSize(width, height, scWidth);
				
				view.paint(dummyContext, nextPage); // next page
				dummyContext.clearCanvas();
				
				final org.geometerplus.zlibrary.core.view.PageView.PageIndex nextPage1 = org.geometerplus.zlibrary.core.view.PageView.PageIndex.next;
				screen.translate(mWidth-width, 0);
				dummyContext.setCanvas(screen);
				dummyContext.setSize(width, height, scWidth);
				
				view.paint(dummyContext, nextPage1); // next page
				dummyContext.clearCanvas();
				view.restorePosition(nextPage1);
			}

			// One restore matches the single save above and undoes both the offset and the
			// half-width translates.
			screen.restore();	
		}
	}
		
	void setAnimationOffset(org.geometerplus.zlibrary.core.view.PageView.PageIndex page, int offset) {
		// Normalizes the sign: previous keeps the offset, next negates it, any other index keeps
		// it; e.g. next with 30 stores -30.
		switch(page) {
		case previous:
			break;
		case next:
			offset = -offset;
			break;
		}
		// The whole update is skipped while bitmapCurrent is null, as it is after a rendering
		// failure.
		if(bitmapCurrent != null) {   // not null has images
			if((offset > 0 && animationOffset > 0) || (offset < 0 && animationOffset < 0)) {
			}
			animationOffset = offset;
			setCurrentPage(page);
			// Every offset change re-renders the target page into its bitmap and then schedules a
			// redraw with postInvalidate.
			drawOnBitmap(page);
			postInvalidate();
		}
	}
	
	public void setDirectDraw(boolean directDraw) {
		this.directDraw = directDraw;
	}
	
	public void setAnimating(boolean flag) {
		animating = flag;
	}
	
	/**
	 * Receives the snapshot position and the visible band top..bottom in widget coordinates,
	 * storing the band relative to y; e.g. y=40, top=100, bottom=900 gives clipTop 60 and
	 * clipBottom 860.
	 */
	public void setGeometry(int x, int y, int top, int bottom, int width) {
		offsetX = x;
		offsetY = y;
		clipTop = top - y; // delta value
		clipBottom = bottom - y; // delta value
		// shadow area
		final int widgetWidth = getWidth();
		final int widgetHeight = getHeight();
		// Landscape centers the shadow: a 1280-wide widget with width 640 spans 320 to 960;
		// portrait starts it at the left edge.
		if(landscape) {
			pageRect.set((widgetWidth-width)/2, 0, (widgetWidth+width)/2, widgetHeight);
		} else {
			pageRect.set(0, 0, width, widgetHeight);
		}
		// at this time, the snapshot in android widget is available
		hasSnapshot = true;
	}
	
	/**
	 * Guarded by the object lock; the code here only stores and returns it.
	 */
	private int state = 0;
	public synchronized void setState(int _state) {
		state = _state;
	}
	
	public synchronized int getState() {
		return state;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
        
		// During a turn nothing is drawn and onViewRepainted is not sent; otherwise AppHolder
		// hears of every finished repaint.
		if(animating) {
			return;
		} else {
		
			drawPage(canvas);
			AppHolder.getInstance().onViewRepainted();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	protected void init() {
		animating = false;
		directDraw = true;
	}

	/**
	 * Only records the page in the shared sCurrentPage; nothing is rendered or invalidated.
	 */
	public void turnToPage(org.geometerplus.zlibrary.core.view.PageView.PageIndex page) {
		setCurrentPage(page);
	}
	
	public void beginTurn(org.geometerplus.zlibrary.core.view.PageView.PageIndex page) {
		// animating is set here as well, because setPendingPage changes nothing while
		// bitmapCurrent is null.
		animating = true;
		setPendingPage(page);
	}

	public void endTurn(org.geometerplus.zlibrary.core.view.PageView.PageIndex direction) {
		animating = false;
		animationOffset = 0;
		final org.geometerplus.zlibrary.core.view.PageView view = AppHolder.getInstance().getCurrentView();
		
		// Landscape turns toward previous or next are reported as two onPageTurned calls with
		// sCurrentPage; portrait makes one call, which may carry current.
		if(isLandscape()) {
			if(sCurrentPage == org.geometerplus.zlibrary.core.view.PageView.PageIndex.next) {
				view.onPageTurned(sCurrentPage);
				view.onPageTurned(sCurrentPage);
			} else if(sCurrentPage == org.geometerplus.zlibrary.core.view.PageView.PageIndex.previous) {
				view.onPageTurned(sCurrentPage);
				view.onPageTurned(sCurrentPage);
			} else {
				view.onPageTurned(org.geometerplus.zlibrary.core.view.PageView.PageIndex.current);
			}
		} else {
			view.onPageTurned(sCurrentPage);
		}
		
		AppHolder.getInstance().onViewRepainted();
		
		// Reset only after the view has been told, so the reported direction is the one the turn
		// used.
		setCurrentPage(org.geometerplus.zlibrary.core.view.PageView.PageIndex.current);
	}

	public void setCurrentPage(org.geometerplus.zlibrary.core.view.PageView.PageIndex page) {
		if(sCurrentPage != page) {
			sCurrentPage = page;
		}
	}
	
	void setPendingPage(org.geometerplus.zlibrary.core.view.PageView.PageIndex page) {
		// Does nothing without bitmapCurrent; a current index leaves sCurrentPage as it is.
		if(bitmapCurrent != null) {
			animating = true;
			if(page != org.geometerplus.zlibrary.core.view.PageView.PageIndex.current) {
				setCurrentPage(page);
			}
		}
	}
	
	protected void unregisterListener() {
		// Counterpart of addCallback in the constructor; until this runs, ImageCache keeps its
		// reference to pageListener.
		ImageCache.getInstance().removeCallback(pageListener);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		WindowManager wm = (WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();  
		final int scHeight = display.getHeight();
		final int scWidth = display.getWidth();			 
		// Orientation follows the display, not w and h; e.g. a 1280x800 display sets landscape
		// even if this view is taller than wide.
		landscape = (scHeight < scWidth);
		
		// The view and sCurrentPage both go back to current before the new size is stored.
		AppHolder.getInstance().getCurrentView().onPageTurned(org.geometerplus.zlibrary.core.view.PageView.PageIndex.current);
		setCurrentPage(org.geometerplus.zlibrary.core.view.PageView.PageIndex.current);
		mWidth = w;
		mHeight = h;
		
		hasSnapshot = false; // re-capture
		
		updateBackgroundColor();
		
		// init clears animating and restores directDraw, so the next draw renders the current page
		// at the new size.
		init();
	}

	public synchronized void drawOnBitmap(org.geometerplus.zlibrary.core.view.PageView.PageIndex page) {
		// Draw to temp bitmap
		Log.v(TAG, "drawOnBitmap[viewPage]");
		// Synchronized on the widget, so two renders never use the shared paint context and
		// canvases at the same time.
		try {
			if(isLandscape()) {
				drawLandscape(page);
			} else {
				drawPortrait(page);
			}
		}catch(Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception when drawOnBitmap["+e+"]");
			// On failure bitmapCurrent is dropped, which sends drawPage to its plain fill and
			// makes setAnimationOffset and setPendingPage do nothing until checkBitmaps refetches
			// it; message 10 goes to the widget's handler, so setWidget must have been called by
			// then.
			bitmapCurrent = null;
			androidWidget.getMessageHandler().sendEmptyMessage(10);
		}
	}
	
	/**
	 * One pagination pass over the whole text, measured with the fallback context at the size of
	 * a page (half the width in landscape); progress goes to the reading widget's handler. The
	 * pass goes on from the pages already found; from is the page the caller starts at (0).
	 */
	public void preparePages(int from) {
		// Skipped until onSizeChanged has supplied a nonzero size.
		if (mWidth <= 0 || mHeight <= 0) {
			return;
		}
		// The current view must also be a TextSearchEngine, or the cast throws ClassCastException.
		final org.geometerplus.app.core.TextSearchEngine engine =
			(org.geometerplus.app.core.TextSearchEngine)AppHolder.getInstance().getCurrentView();
		final AndroidPaintContext context = AndroidPaintContext.getFallbackInstance();
		// Paginates without scrollbar room; e.g. a 1280x800 landscape widget measures pages at
		// 640x800.
		context.setSize(isLandscape() ? mWidth / 2 : mWidth, mHeight, 0);
		engine.setPaintContext(context);
		// Passes null instead of a handler when no widget has been set.
		engine.formatPages(androidWidget != null ? androidWidget.getMessageHandler() : null);
	}

	public void updateBackgroundColor() {
		final BookApp wowApp = (BookApp)BookApp.getInstance();
		// Forces the alpha byte to 0xFF on the profile background, so the SRC fills and the shadow
		// rectangle come out opaque.
		paint.setColor((0xFF << 24) | wowApp.getColorProfile().background.getValue().getIntValue());
	}
	
	public org.geometerplus.zlibrary.core.view.PageView.PageIndex getCurrentPage() {
		return sCurrentPage;
	}
	
	protected void setWidget(ZLAndroidWidget widget) {
		// Supplies the snapshot source for drawPage and the handler used by drawOnBitmap on
		// failure and by preparePages.
		this.androidWidget = widget;
	}
}
