package com.googlecode.ixmedor;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.ConditionVariable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.FileNotFoundException;

/**
 * Draws one page of a PDFDocument, normally from a bitmap cache. Bitmaps for the previous and next
 * page are kept so that a page turn can swap them in instead of allocating new ones.
 */
public class PDFView extends View {

	static final String TAG = "wowReader.PDFView";
	
	/**
	 * A callback to listen to notifications regarding a PDF view.
	 */
	public static interface PageListener {
		
		/**
		 * This method is called when the page number is changed.
		 * 
		 * @param pdfView The PDFView reporting the page number change
		 * @param page The PDFView current page number (one-indexed)
		 */
		void onPageChanged(PDFView pdfView, int page);
		
		/**
		 * This method is called when the name of the document changes. 
		 */
		void onDocumentNameSet(PDFView pdfView, String name);

		/**
		 * This method is called when the user clicks on the page.
		 */
		void onViewClicked(PDFView pdfView);

		/**
		 * This method is called when the zoom factor changes.
		 */
		void onZoomChanged(PDFView pdfView);

		/**
		 * This method is called when page rendering is finished.
		 */
		void onPageRendered(PDFView pdfView);

		/**
		 * This method is called when the document became ready for 
		 * use.
		 */
		void onViewReady(PDFView pdfView);
	}
	
	/**
	 * The current PDFView listener.
	 */
	PageListener listener; 
	
	/**
	 * The current view offset. This attribute must never be null.
	 */
	PointF offset = new PointF();
	PointF tempOffset = new PointF();
	/**
	 * The PDFDocument representing the current document (if any).
	 */
	PDFDocument document = null; 
	private AssetFileDescriptor fileDescriptor = null;
	
	/**
	 * The current page number (one-indexed).
	 */
	int pageNumber = 1; 
	
	/**
	 * The current zoom factor. If this is set to a value <= 0 the view
	 * will adjust automatically the zoom to fit the page width on the view.
	 */
	float zoomFactor = 1.0f;

	/**
	 * The position of the pivot for the zoom.
	 */
	PointF pivot = new PointF();
	
	/**
	 * The screen dpi, read from the display metrics.
	 */
	private PointF dpi = new PointF();
	
	/**
	 * Bitmaps caching the current, the previous and the next page.
	 * The current page cache is null or recycled if it is not ready.
	 */
	private Bitmap cacheBitmap = null, previousBitmap = null, nextBitmap = null;
	
	/**
	 * Canvases for the current and the next page caches.
	 */
	private Canvas cacheCanvas = new Canvas();
	private Canvas nextCanvas = new Canvas();
	
	/**
	 * The bitmap configuration matching the display pixel format.
	 */
	Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;
	
	/**
	 * Opened when the bitmap for the next page is prepared. 
	 */
	ConditionVariable bitmapReady = new ConditionVariable();
		
	/**
	 * Whether the display is wider than tall.
	 */
	boolean isLandMode;
	
	/**
	 * Zoom that fits the page width to the display's long side (land) or short side (port). Both
	 * are set by computeZoomFactors.
	 */
	float landZoomFactor = 1.0f, portZoomFactor = 1.0f;
	/**
	 * The larger of the two fit zooms times zoomMultiplier. needsZoomReset and clampOffset compare
	 * against it.
	 */
	public float maxZoomFactor = 1.0f;
	
	private float zoomMultiplier = 1.8f;
	/**
	 * Share of the screen diagonal used for the fling distance and speed.
	 */
	private final float flyRatio = 0.18f;
	/**
	 * Both are set to 18% of the display diagonal by readDisplayMetrics.
	 */
	float flyDistance, flySpeed;
	
	int pageCount = 0;
	PdfPageToolControls pageToolControls;
	private PageTopToolControls topToolControls;
	private String documentName;
	
	/**
	 * Default constructor for Java code.
	 *
	 * @param context
	 */
	public PDFView(Context context) {
		super(context);
		init();
	}

	/**
	 * Constructor for XML inflation.
	 * 
	 * @param context
	 * @param attrs
	 */
	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();	
	}

	/**
	 * Constructor for XML inflation with an optional style.
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public PDFView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * listener is called without a null check, so it must be set before any page change. A flag of
	 * 1 keeps the cache; any other value drops it.
	 */
	private void notifyListener(int flag) {
		listener.onPageChanged(this, pageNumber);

		if(flag != 1)
			invalidateCache();		// the next draw rebuilds the cache
	}

	/**
	 * Sizes the next-page bitmap to the current page size in pixels and reuses it when the size
	 * already matches. It only allocates; nothing is drawn into it here.
	 */
	private boolean prepareNextBitmap(int page) {
		double width = getPageWidthPx(), height = getPageHeightPx();
		if(nextBitmap == null || nextBitmap.getWidth() != width || 
				nextBitmap.getHeight() != height) {
			recycleBitmap(nextBitmap);

			try{
				nextBitmap = Bitmap.createBitmap((int)(width), (int)(height), bitmapConfig);
			}
			catch(Throwable e) {
				nextBitmap = null;
				Log.e(TAG, "updateCache create bitmap expection:" + e.getLocalizedMessage());
				return false;
			}
			nextCanvas.setBitmap(nextBitmap);
		}

		// Releases a nextPage call waiting in bitmapReady.block().
		bitmapReady.open();
		return true;
	}
	
	/**
	 * Null-tolerant, so callers can pass fields that were never allocated.
	 */
	private void recycleBitmap(Bitmap bitmap) {
		if(bitmap != null)
			bitmap.recycle();
	}
//----------------------------------------------------------------------
	float mScale = 1.0f;
	boolean isScaled = false;
	/**
	 * Size of the default display in pixels, not of this view.
	 */
	public int mWidth;
	public int mHeight;
	/**
	 * Formats not listed keep the RGB_565 default for bitmapConfig.
	 */
	private void readDisplayMetrics() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            dpi.set(metrics.xdpi, metrics.ydpi);

            switch (wm.getDefaultDisplay().getPixelFormat()) {
            case PixelFormat.RGBA_8888:
                bitmapConfig = Bitmap.Config.ARGB_8888;
                break;
            case PixelFormat.RGB_565:
                bitmapConfig = Bitmap.Config.RGB_565;
                break;
            case PixelFormat.RGBA_4444:
                bitmapConfig = Bitmap.Config.ARGB_4444;
                break;
            case PixelFormat.A_8:
                bitmapConfig = Bitmap.Config.ALPHA_8;
                break;
            default:
                break;
            }
            
     		mWidth = wm.getDefaultDisplay().getWidth();
     		mHeight = wm.getDefaultDisplay().getHeight();

    		isLandMode = mWidth > mHeight;
    		// For example, 480x800 gives a diagonal of about 932.95, cut to 932; 932 * 0.18 =
    		// 167.76, stored as 167.
    		flySpeed = flyDistance = (int) ((int) FloatMath.sqrt(mWidth * mWidth + mHeight * mHeight) * flyRatio);
    		Log.d(TAG,"mWidth = "+mWidth+",mHeight = "+mHeight+ ", mIsLandMode = "+isLandMode+", FLY_DISTANCE = FLY_SPEED = "+flyDistance);
        }
    }
	
	/**
	 * Every constructor calls this, so display metrics are set before any document opens.
	 */
	private void init( ) 
	{
		setClickable(true);
		readDisplayMetrics();
		
		setOnTouchListener(new PdfTouchListener(this));
	}
	
	/**
	 * Moves the offset so the point under the pivot stays put at effectiveScale, then keeps the
	 * viewport inside the scaled page. When the scale would be reset, maxZoomFactor / effective
	 * zoom is used instead. Example: offset.x 100, pivot.x 240, scale 2, mWidth 480 gives 200 -
	 * 240 + 480 = 440.
	 */
	final void clampOffset() {
		float effectiveScale = mScale;
		if (needsZoomReset()) {
			effectiveScale = (float)this.maxZoomFactor / getEffectiveZoom();
		}

		float maxY = offset.y * effectiveScale - mHeight/2 + pivot.y * effectiveScale;
		float maxX = offset.x * effectiveScale - mWidth/2 + pivot.x * effectiveScale;

		offset.x = (maxX > 0) ? maxX : 0;
		offset.y = (maxY > 0) ? maxY : 0;
		
		// This right and bottom clamp runs after the zero clamp. A scaled page smaller than the
		// screen therefore ends with a negative offset.
		if(offset.x + mWidth > getPageWidthPx() * effectiveScale) 
			offset.x = (float)(getPageWidthPx() * effectiveScale - mWidth);
		
		if(offset.y + mHeight > getPageHeightPx() * effectiveScale) 
			offset.y = (float)(getPageHeightPx() * effectiveScale - mHeight);
	}

	/**
	 * A page no wider than the screen is shown from its origin. A wider page has its middle placed
	 * at the pivot.
	 */
	final void centerOffset() {
		double a = this.getPageWidthPx(), b = this.getPageHeightPx();
		if (a <= mWidth) {
			offset.x = 0;
			offset.y = 0;
		} else {
			offset.x = (float)a / 2.0f - pivot.x;
			offset.y = (float)b / 2.0f - pivot.y;
		}
	}

	/**
	 * True when the scaled page would be narrower than the screen, or the scaled zoom would pass
	 * maxZoomFactor.
	 */
	final boolean needsZoomReset() {
		return (getPageWidthPx() * mScale < mWidth || getEffectiveZoom() * mScale > maxZoomFactor);
	}

	/**
	 * Binds the tools controls.
	 */
	private void bindToolControls() {
		if(pageToolControls != null) 
			pageToolControls.setPdfView(this);
		if(topToolControls != null) 
			topToolControls.setPdfView(this);
	}
	
	//---------------------------------------------
	/**
	 * Given an open document, compute its initial zoom factors and page count.
	 * The document should be open before this method is called.
	 * 
	 * This method is called when setting for the first time a document to be drawn.
	 */
	private void computeZoomFactors() {
		Display dis	 = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int currentheight = dis.getHeight();
        int currentwidth =  dis.getWidth();
        
        // use the portrait orientation: width is the shorter side
        if(currentwidth > currentheight){
        	// Reads the width again because currentwidth is overwritten on the next line.
        	int swap = dis.getWidth();
        	currentwidth = currentheight;
        	currentheight = swap;
        }
		
		landZoomFactor =  (float) (72.0f * currentheight / document.getPageMediaWidth(pageNumber) / this.dpi.y);
    	portZoomFactor =  (float) (72.0f * currentwidth / document.getPageMediaWidth(pageNumber) / this.dpi.x);
    	
    	if(isLandMode)
        	zoomFactor = landZoomFactor;
        else
        	zoomFactor = portZoomFactor;
    	
        this.maxZoomFactor = landZoomFactor > portZoomFactor ? this.landZoomFactor*zoomMultiplier : this.portZoomFactor*zoomMultiplier;
        pageCount = document.getNumPages();
        Log.d(TAG, "m_portsuitable_zoom_factor = " + portZoomFactor);
        Log.d(TAG, "m_landsuitable_zoom_factor = " + landZoomFactor);
        Log.d(TAG, "m_max_zoom_factor = " + maxZoomFactor);
        Log.d(TAG, "m_page_count = " + pageCount);
	}
	
	
	
	//*******************************************************************
	// CONVENIENT METHODS
	//*******************************************************************

	/**
	 * Helper to call listeners regarding page changes.
	 */
	private void refreshPage() {
		notifyListener(0);
	}
	
	/**
	 * A zoomFactor <= 0 means fit to this view's width, unlike computeZoomFactors, which uses the
	 * display. Without a document the result is 1.
	 */
	final float getEffectiveZoom() {
		return this.zoomFactor <= 0.0f ?
				((document == null) ? 1.0f : 
				(float) (72.0f * getWidth() / document.getPageMediaWidth(pageNumber) / this.dpi.x))
				 : this.zoomFactor;
	}

	/**
	 * Rounds the size, whereas prepareNextBitmap truncates. A failed allocation leaves the old,
	 * recycled bitmap in place, and isCached reports that as not cached.
	 */
	private boolean prepareCacheBitmap() {
		double width = getPageWidthPx(), height = getPageHeightPx();
		// A recycled cache (see invalidateCache) must not be drawn into again.
		if(cacheBitmap == null || cacheBitmap.isRecycled() || cacheBitmap.getWidth() != Math.round(width) || 
				cacheBitmap.getHeight() != Math.round(height)) {
			recycleBitmap(cacheBitmap);

			try{
				cacheBitmap = Bitmap.createBitmap((int) Math.round(width),
						(int) Math.round(height), bitmapConfig);
			}
			catch(Throwable e) {
				Log.e(TAG, "create bitmap exception: " + e.getLocalizedMessage());
				return false;
			}
			cacheCanvas.setBitmap(cacheBitmap);
		}

		return true;
	}
	
	private void readScreenSize() {
        Display dis = ((WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        mWidth = dis.getWidth();
        mHeight = dis.getHeight();

        isLandMode = mWidth > mHeight;
	}
	
	/**
	 * Offsets that no longer fit the page are reset to 0. The cache is always dropped, since the
	 * page size in pixels may have changed.
	 */
	private void clampAfterResize() {
		// in landscape mode, never zoom below the landscape fit and reset the offset
        if(isLandMode && this.zoomFactor < landZoomFactor) {
        	zoomFactor = landZoomFactor;
        	offset.x = 0;
        	offset.y = 0;
        }
        
        if (this.getPageWidthPx() < mWidth + offset.x || mWidth + offset.x < 0) {
			offset.x = 0;
        }
		if(this.getPageHeightPx() < mHeight + offset.y || mHeight + offset.y < 0) {
			offset.y = 0;
        }
        
		invalidateCache();
	}

	/**
	 * A recycled bitmap counts as not cached, so invalidateCache only needs to recycle it.
	 */
	private boolean isCached() {
		return cacheBitmap != null && !cacheBitmap.isRecycled();
	}
	
	/**
	 * Render the current page to the cache. This method expects that the
	 * cache is already prepared to render the page.
	 * 
	 * @param invalidate If true post an invalidation of the view after
	 * rendering the PDF to the cache.
	 */
	private void renderPage(boolean invalidate) {
		// Renders at the dpi onDraw set on the document just before, which matches the cache size.
		document.drawPage(cacheCanvas, pageNumber);
		if(invalidate) 
			postInvalidate();
		
	}
	
	//-----------------------------------------------------------
	// PUBLIC METHODS
	//-----------------------------------------------------------

	/**
	 * Sets the current page number.
	 * 
	 * @param pageNumber The new page number (one-indexed).
	 */
	public void setPageNumber(int pageNumber) {
		
		// Discard no effective changes and invalid pages
		if(pageNumber == this.pageNumber || pageNumber <= 0) return;
		// pageCount is only set when a document loads successfully, so until then every page is
		// rejected.
		if(document == null || pageNumber > pageCount) return;
		
		this.pageNumber = pageNumber;
		refreshPage();
	}
	
	/**
	 * Sets the document name.
	 */
	public void setDocumentName(String name) {
		documentName = name;
	}
	
	/**
	 * Sets the current view offset. 
	 */
	public void setOffset(float offsetX, float offsetY) {
		offset.x = offsetX;
		offset.y = offsetY;
	}
		
	/**
	 * Opens a new PDFDocument into the PDFView. This method will open the document
	 * and render the first page. A previously open document is dropped.
	 * 
	 * @param path The document path.
	 */
	public void openDocument(Uri path) {
		
		if(document != null) {
			document = null;
		}
		
		// Reset before opening, so a failed open still leaves page 1.
		pageNumber = 1;

		try {
			fileDescriptor = getContext().getContentResolver().openAssetFileDescriptor(path, "r");
			if(fileDescriptor == null) {
				Log.e(TAG, "File desciptor is null.");
				return;
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Open file failed.");
			return;
		}
		
		// Create the new document 
		PDFDocument.init(getContext());
		document = new PDFDocument(fileDescriptor.getFileDescriptor(), "", "");

		// On failure the document stays assigned, but zoom factors, page count and controls keep
		// their old values and no listener call is made.
		if(document.isOk()) {
			this.computeZoomFactors();
			bindToolControls();
		
			refreshPage();
		} 
	}
	
	/**
	 * Registers a listener to notify the user when there are changes
	 * in the PDFView.
	 * 
	 * @param listener
	 */
	public void setListener(PageListener listener) {
		this.listener = listener;
	}
	
	/**
	 * The method sets the pdf document top tool controls. They are bound
	 * with the view when a document is opened.
	 * 
	 * @param tools
	 */
	public void setTopToolControls(PageTopToolControls tools) {
		topToolControls = tools;
	}
	
	/**
	 * The method sets the pdf document page tool controls. They are bound
	 * with the view when a document is opened.
	 * 
	 * @param tools
	 */
	public void setPageToolControls(PdfPageToolControls tools) {
		pageToolControls = tools;
	}	
	
	/**
	 * The method sets the pivot for the zoom.
	 * 
	 * @param pivotX The x coordinate of the pivot in device pixels.
	 * @param pivotY The y coordinate of the pivot in device pixels.
	 */
	public void setPivot(float pivotX, float pivotY) {
		pivot.x = pivotX;
		pivot.y = pivotY;
	}
	
	/**
	 * Sets the current zoom factor. Negative values leave the zoom factor unchanged.
	 * 
	 * @param zoom The new zoom factor.
	 */	
	public void setZoom(float zoom) {
		// Equal values are skipped. A negative zoom leaves zoomFactor unchanged; zero is stored
		// and means fit to view width.
		if(Float.compare(zoomFactor, zoom) != 0) {
			if(zoom < 0) {
				getEffectiveZoom();
			} else {
				zoomFactor = zoom;
			}
		}
	}
	
	/**
	 * Moves the view to the next page.
	 */
	public void nextPage() {
		// Rotates the bitmaps: previous is recycled, current becomes previous, and next becomes
		// current. Without a next bitmap, cacheBitmap and previousBitmap stay the same object, and
		// refreshPage below recycles it.
		if(document != null) {
			if(pageNumber != pageCount) {

				recycleBitmap(previousBitmap);
				previousBitmap = cacheBitmap;
				
				if(nextBitmap != null) {
					// Waits until prepareNextBitmap has opened bitmapReady after prepareNextPage
					// closed it.
					bitmapReady.block();
					cacheBitmap = nextBitmap;
					nextBitmap = null;
					// Recycling the swapped-in bitmap makes the next onDraw render the new page
					// afresh.
					invalidateCache();
				}

				// A new page starts at its top; previousPage starts at the bottom.
				offset.y = 0;
				++pageNumber;
				refreshPage();
			}
		}
	}
	
	public void prepareNextPage() {
		if(document != null) {
			// Closed first, so a nextPage racing with this preparation waits for the new bitmap.
			bitmapReady.close();
			
			// Dropping the reference makes prepareNextBitmap always allocate a new bitmap.
			nextBitmap = null;
			int currentXOffset = Math.round(offset.x);
			int currentYOffset = Math.round(offset.y);
			int page = pageNumber;
			
			{
				double width = getPageWidthPx(), height = getPageHeightPx();
				if(currentXOffset >= width && currentYOffset >= height) {
					page = pageNumber != pageCount - 1 ? pageNumber + 1 : pageNumber;
				}
			}
			
			prepareNextBitmap(page);
		}
	}
	
	/**
	 * Moves the view to the previous page.
	 */
	public void previousPage() {
		if(document != null) {
			if(pageNumber > 1) {
				recycleBitmap(nextBitmap);
				nextBitmap = cacheBitmap;
				
				if(previousBitmap != null) {
					cacheBitmap = previousBitmap;
					previousBitmap = null;
					invalidateCache();
				} else {
					// With no previous bitmap, the next draw renders the page into a new cache.
					cacheBitmap = null;
				}
				// getPageHeightPx still reads the page being left, because pageNumber is
				// decremented afterwards.
				offset.y = (float)getPageHeightPx() - mHeight;
				if(offset.y < 0){
					offset.y = 0;
				}
				--pageNumber;
				refreshPage();
			}
		}
	}	

	/**
	 * Returns the current zoom factor.
	 */
	public float getZoom() {
		return zoomFactor;
	}
	
	/**
	 * The method marks the view cache as unused.
	 */
	public void invalidateCache() {
		// The reference is kept; isCached and onDraw test isRecycled to see that the cache is
		// gone.
		recycleBitmap(cacheBitmap);
		invalidate();
	}

	/**
	 * The method returns the document pages count or 1 if no
	 * document is open.
	 */
	public int getPageCount() {
		return document != null ? pageCount : 1;
	}
	
	/**
	 * The method returns the current page number.
	 */
	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * The method returns the current page width in pixels.
	 */
	public double getPageWidthPx() {
		if(document != null) {
			float zoom = getEffectiveZoom();
			// Pixels = points * dpi * zoom / 72. For example, 612 pt at 160 dpi and zoom 1 gives
			// 1360 px.
			return document.getPageMediaWidth(pageNumber) * this.dpi.x * zoom / 72.0;
		}
		return 0;
	}

	/**
	 * Returns the current page height in pixels 
	 */
	public double getPageHeightPx() {
		if(document != null) {
			float zoom = getEffectiveZoom();
			return document.getPageMediaHeight(pageNumber) * this.dpi.y * zoom / 72.0;
		}
		return 0;
	}
	
	public float getSuitableZoom() 
	{
		return isLandMode ? landZoomFactor : portZoomFactor;
	}

	public PointF getOffset() {
		return offset;
	}

	public void toggleToolControls() {
		if(topToolControls != null) 
			topToolControls.toggleVisibility();

		if(pageToolControls != null) 
			pageToolControls.toggleVisibility();
	}

	public String getDocumentName() {
		return documentName;
	}
	
	public PageListener getListener()
	{
		return this.listener;
	}
	
	//**************************************************************
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(document != null)
		{
			float effectiveZoomFactor = getEffectiveZoom();

			// adjust dpi to the zoom factor
			document.setDpiX(this.dpi.x*effectiveZoomFactor);
			document.setDpiY(this.dpi.y*effectiveZoomFactor);

			// While scaling, the existing cache is stretched around the pivot. Nothing is
			// re-rendered and no prerender starts.
			if (isScaled && cacheBitmap != null
					&& !cacheBitmap.isRecycled()) {
				// the content is scaled
				canvas.drawColor(0xFFFFFFFF);
				canvas.scale(mScale, mScale, pivot.x, pivot.y);
				canvas.drawBitmap(cacheBitmap, -offset.x, -offset.y, null);
			} else {
				canvas.drawColor(0xFFFFFFFF);

				if (isCached()) {
					// the content is cached and not scaled
					Paint paint = new Paint();
					// Multiplying by opaque white leaves the pixel colors as they are.
					paint.setColorFilter(new PorterDuffColorFilter(0xFFFFFFFF,
							PorterDuff.Mode.MULTIPLY));

					canvas.drawBitmap(cacheBitmap, -offset.x, -offset.y, paint);
				} else if (prepareCacheBitmap()) {
					// try to make a cache, posting invalidation
					renderPage(true);

					canvas.drawBitmap(cacheBitmap, -offset.x, -offset.y, null);
				} else {
					Log.d(TAG,"cannot create a bit map cache " + ",call m_doc.drawPageSlice, " + "m_offset.x = "
							+ offset.x + " , m_offset.y =" + (offset.y));

					// Without any bitmap, only the visible slice is drawn straight to the screen
					// canvas.
					document.drawPageSlice(canvas, pageNumber, Math
							.round(offset.x), Math.round(offset.y),
							getWidth(), getHeight());
				}
				
				// A new thread is started on each unscaled draw for as long as nextBitmap is null.
				if(nextBitmap == null){
					// re-create Thread each time
					PageRenderTask renderTask = new PageRenderTask(this);
					Thread prerenderThread = new Thread(renderTask);
					prerenderThread.start();
				}
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Uses the display size rather than w and h.
        readScreenSize();
        clampAfterResize();
        super.onSizeChanged(w, h, oldw, oldh);        
	}
}
