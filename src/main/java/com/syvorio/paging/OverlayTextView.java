/*
 * Draws a TextView either directly or through a TextShadowCanvas subclass that wraps the canvas
 * Android passes to onDraw. The delegate's beforeDraw and afterDraw hooks call drawBackground and
 * drawForeground, which are empty here for subclasses to fill in. setDelegateStyle sets the
 * delegate's shadow colour and offset, and setDelegateEnabled chooses which path each draw takes.
 */
package com.syvorio.paging;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;
import com.syvorio.graphics.TextShadowCanvas;

public class OverlayTextView extends TextView
{
	private CanvasDelegate canvasDelegate = new CanvasDelegate();
	private boolean delegateEnabled = false;

	class CanvasDelegate extends TextShadowCanvas
	{
		@Override
		protected void beforeDraw(Canvas canvas, Paint paint)
		{
			OverlayTextView.this.drawBackground(canvas, paint);
		}

		@Override
		protected void afterDraw(Canvas canvas, Paint paint)
		{
			OverlayTextView.this.drawForeground(canvas, paint);
		}
	}

	public OverlayTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public OverlayTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public OverlayTextView(Context context)
	{
		super(context);
	}

	protected void drawBackground(Canvas canvas, Paint paint)
	{
	}

	protected void drawForeground(Canvas canvas, Paint paint)
	{
	}

	public void setDelegateStyle(int color, int dx, int dy)
	{
		canvasDelegate.setShadowColor(color);
		canvasDelegate.setShadowOffset(dx, dy);
	}

	public void setDelegateEnabled(boolean enabled)
	{
		delegateEnabled = enabled;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (delegateEnabled) {
			// The canvas passed in can differ between draws, so it is set on the delegate on every
			// call, before TextView draws into the delegate.
			this.canvasDelegate.setCanvas(canvas);
			super.onDraw(this.canvasDelegate);
		} else {
			super.onDraw(canvas);
		}
	}
}
