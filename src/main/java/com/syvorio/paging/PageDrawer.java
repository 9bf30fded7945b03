/*
 * A pluggable page painter for a ParallaxPager; the pager is attached before drawing, and
 * isReversed chooses the drawing order of the current page and its neighbour.
 */
package com.syvorio.paging;

import android.graphics.Canvas;

/**
 * Draws the pages of a ParallaxPager in place of CubeLayout's own drawing. Page -1 and
 * getChildCount() stand for the empty space before the first and after the last page.
 */
public abstract class PageDrawer {
	/**
	 * Null until attachTo is called.
	 */
	protected ParallaxPager pager;

	void attachTo(ParallaxPager pager) {
		this.pager = pager;
	}

	public abstract void drawPage(Canvas canvas, int page, long drawingTime);

	/** True to draw the current page before its neighbour, so the neighbour ends on top. */
	public boolean isReversed() {
		return false;
	}
}
