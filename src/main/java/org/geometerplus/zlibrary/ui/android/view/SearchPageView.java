/*
 * A LinearLayout container for the search panel that records one search statistic each time it is
 * built and tracks whether the default display is wider than it is tall. The landscape flag is set
 * at construction and recomputed on every size change. Clicks do nothing, and touches passed to
 * its onTouch are consumed.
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

import org.geometerplus.android.fbreader.FBReader;

/**
 * 响应横竖屏切换的类
 */
public class SearchPageView extends LinearLayout implements View.OnClickListener, View.OnTouchListener {	
	private static final String TAG = "wowReader.SearchPageView";
	private boolean pressed = false;
	/**
	 * True when the display height is below its width, so a square display counts as portrait; it
	 * is refreshed in onSizeChanged.
	 */
	private boolean landscape = false;
	private float lastX;
	Context mContext;
	ImageView pageImage;
	
	public SearchPageView(Context context, AttributeSet set) {
		super(context, set);
		
		setDrawingCacheEnabled(false);
		init(context);
	}
	
	public SearchPageView(Context context) {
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

		//统计阅读界面搜索次数
		com.solvefen.ActivityStats.onEvent(FBReader.instance, "WR_read_search");
		
		Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		landscape = display.getHeight() < display.getWidth();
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
