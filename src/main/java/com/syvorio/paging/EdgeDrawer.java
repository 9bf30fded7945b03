/*
 * Abstract hook for painting edges from container size and scroll offset.
 */
package com.syvorio.paging;

import android.graphics.Canvas;

public abstract class EdgeDrawer {
	public abstract void drawEdge(Canvas canvas, int containerWidth, int containerHeight, int scrollOffset, int contentHeight);
}
