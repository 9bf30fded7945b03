/*
 * A Button whose text drawing can be routed through a TextShadowCanvas wrapping the real canvas.
 * This is off by default.
 */
package com.syvorio.paging;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;

import com.syvorio.graphics.TextShadowCanvas;

public class ShadowButton extends Button {

	private TextShadowCanvas shadowHelper = new TextShadowCanvas();
	
	private boolean shadowEnabled = false;
	
	public ShadowButton(Context context) {
		super(context);
	}

	public ShadowButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShadowButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setShadowParams(int shadowColor, int dx, int dy) {
		shadowHelper.setShadowColor(shadowColor);
		shadowHelper.setShadowOffset(dx, dy);
	}
	
	/**
	 * Nothing is invalidated here, so the change shows at the next redraw.
	 */
	public void setShadowEnabled(boolean shadowEnabled) {
		this.shadowEnabled = shadowEnabled;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(shadowEnabled) {
			// The helper is rebound to the current canvas on each draw and then given to Button's
			// drawing in its place.
			shadowHelper.setCanvas(canvas);
			super.onDraw(shadowHelper);
		}
		else {
			super.onDraw(canvas);
		}
	}

}
