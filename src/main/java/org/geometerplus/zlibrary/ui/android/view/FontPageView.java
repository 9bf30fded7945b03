/*
 * A LinearLayout container for the font panel that tracks whether the default display is wider
 * than it is tall. The flag is set when the view is built and is recomputed on every size change,
 * so it follows rotation. Clicks do nothing, and touches passed to its onTouch are consumed.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 响应横竖屏切换的类
 */
public class FontPageView extends LinearLayout implements View.OnClickListener, View.OnTouchListener {	
	private static final String TAG = "wowReader.FontPageView";
	private boolean pressed = false;
	/**
	 * True when the display height is below its width; it is only read through isLandscape.
	 */
	private boolean landscape = false;
	private float lastX;
	Context mContext;
	ImageView pageImage;
	/**
	 * Font control panel handed in by setReader; it stays null until then.
	 */
	org.geometerplus.android.fbreader.FontControlPanel reader;
	
	public FontPageView(Context context, AttributeSet set) {
		super(context, set);
		
		setDrawingCacheEnabled(false);
		init(context);
	}
	
	public FontPageView(Context context) {
		super(context);
		setDrawingCacheEnabled(false);
		init(context);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}
	
	private boolean isLandscape() {
		return landscape;
	}

	private void init(Context context) {
		Log.v(TAG, "init");
		mContext = context;		
		Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The test is strict, so a square display counts as portrait.
		landscape = display.getHeight() < display.getWidth();
	}
	
	public void setReader(org.geometerplus.android.fbreader.FontControlPanel reader) {
		this.reader = reader;
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Returning true marks each touch routed here as handled, so the view's own touch handling
		// does not run.
		return true;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Log.v(TAG, "onFinishInflate");
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Log.v(TAG, "onSizeChanged!!w["+w+"]h["+h+"]");
		
		Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		landscape = display.getHeight() < display.getWidth();
	}
	
}
