/*
 * Draws the area exposed when content is scrolled past its top or bottom: a window background
 * fills the gap and an outer shadow sits against the content edge. drawEdge picks one of two
 * routes by boundsMode; both cover the same rectangles, one by setting bounds in place and one by
 * translating the canvas and back. Nothing is drawn while currentScrollY is between 0 and
 * edgeSize.
 */
package com.syvorio.paging;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import com.syvorio.resource.ResourceManager;

public class OverscrollShadowDrawer extends EdgeDrawer
{
	boolean boundsMode = false;
	Drawable windowBackground;
	Drawable topShadow;
	Drawable bottomShadow;

	public OverscrollShadowDrawer()
	{
		// The three drawables are loaded once here and reused for every draw, with their bounds
		// reset each time.
		this.windowBackground = ResourceManager
				.getDrawableOrThrow("overscrollview_window_background");
		this.topShadow = ResourceManager.getDrawableOrThrow("overscrollview_top_edge_outer_shadow");
		this.bottomShadow = ResourceManager.getDrawableOrThrow("overscrollview_bottom_edge_outer_shadow");
	}
	
	public void setBoundsMode(boolean mode){
		boundsMode = mode;
	}

	@Override
	public void drawEdge(Canvas canvas, int w, int maxScrollY,
			int currentScrollY, int edgeSize)
	{
		if(boundsMode) drawInBounds(canvas, w, maxScrollY, currentScrollY, edgeSize);
		else drawWithTranslate(canvas, w, maxScrollY, currentScrollY, edgeSize);
	}

	public void drawInBounds(Canvas canvas, int w, int maxScrollY,
			int currentScrollY, int edgeSize)
	{

		// Negative scroll means pulled past the top: -40 fills rows -40 to 0, and the shadow ends
		// at row 0 so it rests on the content's top edge.
		if (currentScrollY < 0)
		{
			// top edge
			windowBackground.setBounds(0, currentScrollY, w, 0);
			windowBackground.draw(canvas);

			// draw shadow
			int h = this.topShadow.getIntrinsicHeight();
			this.topShadow.setBounds(0, -h, w, 0);
			this.topShadow.draw(canvas);
		}
		else if (currentScrollY > edgeSize)
		{
			// bottom bound
			int y = maxScrollY + edgeSize;
			windowBackground.setBounds(0, y, w, y + currentScrollY);
			windowBackground.draw(canvas);

			// draw shadow
			int h = this.bottomShadow.getIntrinsicHeight();
			this.bottomShadow.setBounds(0, y, w, h + y);
			this.bottomShadow.draw(canvas);
		}
	}
	
	public void drawWithTranslate(Canvas canvas, int w, int maxScrollY,
			int currentScrollY, int edgeSize)
	{

		if (currentScrollY < 0)
		{
			// top edge
			canvas.translate(0, currentScrollY);
			windowBackground.setBounds(0, 0, w, -currentScrollY);
			windowBackground.draw(canvas);

			// draw shadow
			canvas.translate(0, -currentScrollY);
			int h = this.topShadow.getIntrinsicHeight();
			this.topShadow.setBounds(0, -h, w, 0);
			this.topShadow.draw(canvas);
		}
		else if (currentScrollY > edgeSize)
		{
			// bottom bound
			int y = maxScrollY + edgeSize;
			canvas.translate(0, currentScrollY);
			windowBackground.setBounds(0, y - currentScrollY, w, y);
			windowBackground.draw(canvas);

			// draw shadow
			canvas.translate(0, -currentScrollY);
			int h = this.bottomShadow.getIntrinsicHeight();
			this.bottomShadow.setBounds(0, y, w, h + y);
			this.bottomShadow.draw(canvas);
		}
	}
}
