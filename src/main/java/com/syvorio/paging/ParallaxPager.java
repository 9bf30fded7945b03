/*
 * Draws a horizontal pager page by page, handing each draw to an attached PageDrawer when one is
 * set and to CubeLayout otherwise. drawPages derives the current and next page from the scroll
 * position and hides the pages just outside that pair. It then draws the pair in the order the
 * drawer asks for; whichever is drawn later lands on top.
 */
package com.syvorio.paging;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class ParallaxPager extends CubeLayout {

	public ParallaxPager(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public ParallaxPager(Context context) {
		super(context);

	}
	
	/**
	 * Indices outside 0..end are ignored, so callers may pass -1 or one past the last page.
	 * Visibility is only set when it differs.
	 */
	private void setChildVisibility(int index, boolean visible, int end) {
		if(index >=0 && index <= end) {
			View child = getChildAt(index);
			
			int visibility = visible?View.VISIBLE:View.INVISIBLE;
			if(child.getVisibility() != visibility ) {
				child.setVisibility(visibility);
			}
		}
	}
	
	private void drawPageAt(Canvas canvas, int page, int next, float position, long drawingTime) {
		int childCount = getChildCount();
		if (page < 0) {
			drawPage(canvas, -1, drawingTime);
		} else if (page >= 0 && page < childCount) {
			drawPage(canvas, page, drawingTime);
		}	
	}
	
	private void drawNeighbor(Canvas canvas, int page, int next, float position, long drawingTime) {
		int childCount = getChildCount();
		if (childCount <= 0) {
			return;
		}
		
		// A fractional position means a neighbor is partly in view. Past the last child the index
		// childCount is passed, which setChildVisibility skips.
		if (position != page) {
			if (next < childCount) {
				drawPage(canvas, next, drawingTime);
			}
			else {
				drawPage(canvas, childCount, drawingTime);
			}
		} else if (position == childCount) { // right edge
			drawPage(canvas, childCount, drawingTime);
		}
	}

	@Override
	protected void drawPage(Canvas canvas, int page, long drawingTime) {
		setChildVisibility(page, true, getChildCount()-1);
		
		if (pageTransformer != null) {
			pageTransformer.drawPage(canvas, page, drawingTime);
		} else {
			super.drawPage(canvas, page, drawingTime);
		}

	}

	@Override
	protected void drawPages(Canvas canvas, long drawingTime) {
		int width = getWidth();
		getHeight();
		// With width 400 and scrollX 600, position is 1.5, page is 1 and next is 2, so pages 0 and
		// 3 are hidden.
		float position = getScrollX() / (float) width;
		int page = (position < 0) ? -1 : (int) position;

		int next = page + 1;


		int lastPage = getChildCount() - 1;
		
		setChildVisibility(page-1, false, lastPage);
		setChildVisibility(next+1, false, lastPage);
		
		if (pageTransformer != null) {
			
			// A reversed drawer gets the current page painted first and the neighbor over it;
			// otherwise the current page ends on top.
			if(pageTransformer.isReversed()) {
				drawPageAt(canvas, page, next, position, drawingTime);
				drawNeighbor(canvas, page, next, position, drawingTime);
			}
			else {
				drawNeighbor(canvas, page, next, position, drawingTime);
				drawPageAt(canvas, page, next, position, drawingTime);
			}
			
			
		} else {
			super.drawPages(canvas, drawingTime);
		}

	}

	public void setPageTransformer(PageDrawer transformer) {
		if (pageTransformer != transformer) {
			pageTransformer = transformer;
			if (pageTransformer != null) {
				pageTransformer.attachTo(this);
			}
		}
	}

	private PageDrawer pageTransformer;

	@Override
	public boolean drawChild(Canvas canvas, View child, long drawingTime) {
		return super.drawChild(canvas, child, drawingTime);
	}
}
