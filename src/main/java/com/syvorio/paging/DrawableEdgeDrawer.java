/*
 * Paints overscroll edges with drawables. They go above the content when the offset is negative
 * and below it when the offset passes the content height, and nothing is drawn in between.
 */
package com.syvorio.paging;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class DrawableEdgeDrawer extends EdgeDrawer {
	Drawable headDrawable;
	Drawable footDrawable;
	
	Drawable contentDrawable;
	
	public DrawableEdgeDrawer(Drawable contentDrawable, Drawable hDrawable, Drawable fDrawable) {
		this.contentDrawable = contentDrawable;
		headDrawable = hDrawable;
		footDrawable = fDrawable;
	}
	
	@Override
	public void drawEdge(Canvas canvas, int containerWidth, int containerHeight,
			int scrollOffset, int contentHeight) {
		drawEdges(canvas, containerWidth, containerHeight, scrollOffset, contentHeight);
	}
	
	public void drawEdges(Canvas canvas, int containerWidth, int containerHeight, int scrollOffset, int contentHeight) {
		// HEAD
		if(scrollOffset < 0) {
			if(contentDrawable != null) {
				
				// Fills the exposed gap. With offset -50 and width 300, the bounds are (0, -50,
				// 300, 0).
				contentDrawable.setBounds(0, scrollOffset, containerWidth, 0);
				contentDrawable.draw(canvas);
			}
			if(headDrawable != null){
				Drawable drawable = headDrawable;
				int headHeight = drawable.getIntrinsicHeight();

				// The head sits flush above the top edge at its intrinsic height, whatever the
				// size of the gap.
				drawable.setBounds(0, -headHeight, containerWidth, 0);

				drawable.draw(canvas);
			}

		}
		// FOOT
		else if(scrollOffset > contentHeight) {
			// With container 800 and content 1000, the foot region starts at 1800. The fill then
			// extends from there by the whole scroll offset, 1050 giving 1800 to 2850.
			int bottom = containerHeight + contentHeight;
			
			if(contentDrawable != null) {
				
				contentDrawable.setBounds(0, bottom, containerWidth, bottom + scrollOffset);
				contentDrawable.draw(canvas);
			}
			if(footDrawable != null){
				Drawable drawable = footDrawable;
				int footHeight = drawable.getIntrinsicHeight();

				drawable.setBounds(0, bottom, containerWidth, bottom + footHeight);

				drawable.draw(canvas);
			}
		}
	}
}
