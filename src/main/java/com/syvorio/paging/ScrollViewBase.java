/*
 * Extends ScrollView so the user can pull or fling a set distance past either end, then paints the
 * revealed gap with an EdgeDrawer after the children are drawn. Both distances come from named
 * dimension resources read once in the constructor. A quick release that leaves the view out of
 * range is sent back with fling(0).
 */
package com.syvorio.paging;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.ScrollView;

import com.syvorio.resource.ResourceManager;

/**
 * Vertical scroll container that may be dragged (dimen overscroll_distance) or flung (dimen
 * overfling_distance) past its top and bottom. The EdgeDrawer fills the exposed areas; it draws
 * in content coordinates, so a negative scrollY means past the top and a scrollY above the
 * largest scroll offset means past the bottom.
 */
public class ScrollViewBase extends ScrollView {
	private EdgeDrawer edgeDrawer;
	/**
	 * Overscroll allowed while a finger drags, in pixels.
	 */
	private final int overscrollDistance;
	/**
	 * Overscroll allowed while a fling runs, in pixels.
	 */
	private final int overflingDistance;

	public ScrollViewBase(Context context) {
		super(context);
		overscrollDistance = ResourceManager.getDimensionPixelSizeByName("overscroll_distance");
		overflingDistance = ResourceManager.getDimensionPixelSizeByName("overfling_distance");
	}

	public void setEdgeDrawer(EdgeDrawer drawer) {
		edgeDrawer = drawer;
		invalidate();
	}

	/**
	 * Scrolls so that the rect (content coordinates) is on screen, at once when immediate is
	 * true, else smoothly.
	 */
	public void scrollToRect(Rect rect, boolean immediate) {
		// The delta is zero when the rect is already fully shown, so no scroll starts.
		int delta = computeScrollDeltaToGetChildRectOnScreen(rect);
		if (delta != 0) {
			if (immediate) {
				scrollBy(0, delta);
			} else {
				smoothScrollBy(0, delta);
			}
		}
	}

	/** The largest scroll offset that shows no space past the content. */
	protected int getMaxScrollY() {
		if (getChildCount() == 0) return 0;
		View child = getChildAt(0);
		// For example, a 1000-pixel child in a 600-pixel view with 20 pixels of padding at top and
		// bottom gives 1000 - 560 = 440; a shorter child gives 0.
		return Math.max(0, child.getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
			int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
			boolean isTouchEvent) {
		// ScrollView passes isTouchEvent as true for finger drags and false for flings, so each
		// gets its own limit.
		int distance = isTouchEvent ? overscrollDistance : overflingDistance;
		// Only the vertical limit is changed, and only upward: a platform limit of 0 with a
		// 48-pixel resource becomes 48.
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
				maxOverScrollX, Math.max(maxOverScrollY, distance), isTouchEvent);
	}

	/**
	 * ScrollView calls this on a quick release; consumed is false when it starts no fling, which
	 * past the top or bottom would leave the view there: it goes back into range instead.
	 */
	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		if (!consumed && (getScrollY() < 0 || getScrollY() > getMaxScrollY())) {
			fling(0);
		}
		return super.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (edgeDrawer != null) {
			// Drawn after the children so it covers the exposed space; the scroll values let it
			// tell which end is open.
			edgeDrawer.drawEdge(canvas, getWidth(), getHeight(), getScrollY(), getMaxScrollY());
		}
	}
}
