/*
 * Draws the bookshelf container in one of several modes. In mode 1, the children and the cache
 * background are rendered once into a cached content bitmap, which is then blitted with the
 * overlay animation drawn on top. Modes 2 and 3 draw the children live and then paint the
 * page-background snapshot over them. Any other mode draws normally. setMode and onSizeChanged
 * clear the cached flag, so the next draw refreshes the bitmaps. The frame registers with
 * ImageCache in its constructor, and unregisterListener removes it again.
 */
package com.syvorio.wowreader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.syvorio.wowreader.animation.FlyBookAnimation;
import com.syvorio.wowreader.ui.ImageCache;
import com.syvorio.wowreader.ui.PageBackgroundDrawer;

public class BookShelvesFrame extends LinearLayout {
	
	private static final String TAG = "wowReader.BookShelvesFrame";
	
	// Display Mode
	private int mode = 0;
	
	private Bitmap contentBitmap = null;
	private Bitmap snapshotBitmap = null;
	
	/**
	 * True once the current mode's bitmaps have been refreshed; reset whenever the mode or the
	 * size changes.
	 */
	private boolean cached = false;
	
	private boolean ready;
	
	private FlyBookAnimation overlay;
	private Context mContext;
	
	// callback listener
	private ImageCache.ImageCacheCallback listener = new ShelvesRefreshListener(this);

	public BookShelvesFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
        ImageCache.getInstance().addCallback(listener);
	}

	/**
	 * The content bitmap is fetched again only when it is missing or recycled; the snapshot is
	 * always fetched again.
	 */
	final void updateBitmaps() {

		// Create content bitmap
		if (contentBitmap == null || contentBitmap.isRecycled()) {
            contentBitmap = ImageCache.getInstance().getContentBitmap();
		}
		
		// take a snapshot of previous view
        snapshotBitmap = PageBackgroundDrawer.getInstance(mContext).getBitmap();
	}
	
	public void setOverlay(FlyBookAnimation animation) {
		overlay = animation;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
		
		// take a new content bitmap shoot
		cached = false;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {

		switch (mode) {
		case 1:
			
			if (!cached) {
				// Content should be updated
				snapshotBitmap = PageBackgroundDrawer.getInstance(mContext).getBitmap();

				// The children are rendered once onto the cached bitmap over the cache's
				// background. Later frames reuse it until cached is cleared.
				Canvas scene = new Canvas(contentBitmap);

				// draw background
				ImageCache.getInstance().drawBackground(scene);
				
				super.dispatchDraw(scene);
				
				cached = true;				
			}
			
	        // The save and restore keep prepareCanvas's transform from affecting the overlay drawn
	        // after.
	        canvas.save(Canvas.MATRIX_SAVE_FLAG);
	        
	        ImageCache.getInstance().prepareCanvas(canvas);
	        
	        canvas.drawBitmap(contentBitmap, 0, 0, null);
	
	        canvas.restore();
	        
	        // editing mode overlay
	        overlay.dispatchDraw(canvas);
	
			break;
			
		// Mode 2 falls through, so modes 2 and 3 draw the same way.
		case 2:
			
		case 3:
			
			if (!cached) {
				// Content should be updated
				snapshotBitmap = PageBackgroundDrawer.getInstance(mContext).getBitmap();
				cached = true;
			}

			// The children are drawn first, then the snapshot is painted over them through the
			// canvas prepared by ImageCache.
			super.dispatchDraw(canvas);
			ImageCache.getInstance().prepareCanvas(canvas);
			canvas.drawBitmap(snapshotBitmap, 0, 0, null);
			break;

		default:
			
			super.dispatchDraw(canvas);
			break;
		}		
		
	}

	public void unregisterListener() {
		ImageCache.getInstance().removeCallback(listener);
	}

	public int getMode() {
		return mode;
	}

	public Bitmap getSnapshotBitmap() {
		// Always updating the background screenshot
		snapshotBitmap = PageBackgroundDrawer.getInstance(mContext).getBitmap();
		
		return snapshotBitmap;
	}
	
	public void onResume() {
		this.setMode(0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The pool call comes before the new size is applied, and the ready flag is passed as it
        // stands.
        org.geometerplus.zlibrary.ui.android.app.BitmapPool.getInstance().recycleByOrientation(TAG, ready);
        
        // respect the sizes
        ImageCache.getInstance().setSize(w, h);
        
        // force to take a new screenshot
        cached = false;
        
        // Create content bitmap
        contentBitmap = ImageCache.getInstance().getContentBitmap();		
        
        snapshotBitmap = PageBackgroundDrawer.getInstance(mContext).getBitmap();
    }

	public void onStop() {
        // Bitmaps pooled under this frame's tag prefix are handed back to the pool's recycling.
        org.geometerplus.zlibrary.ui.android.app.BitmapPool.getInstance().recycleByKeyPrefix(TAG);
	}
	
}
