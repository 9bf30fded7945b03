/*
 * Draws a row of rating stars: StarsView paints, left to right, filled stars for the fraction
 * value/count of starCount and empty stars for the rest. The two drawables are static, so they are
 * loaded once, and setStarOnResource or setStarOffResource changes them for every LevelView. The
 * parent of a LevelView must be a View, because drawing reads its width.
 */
package com.syvorio.wowreader.bookonline.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syvorio.wowreader.R;

public class LevelView extends LinearLayout {

	public LevelView(Context context) {
		super(context);
		initView(context);
	}

	public LevelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		setOrientation(LinearLayout.VERTICAL);

		starView = new StarsView(context);

		// Only the first instance loads the default drawables; later instances reuse the static
		// ones.
		if (starOnDrawable == null) {
			starOnDrawable = getContext().getResources()
					.getDrawable(R.drawable.star_bk_on);
		}
		if (starOffDrawable == null) {
			starOffDrawable = getContext().getResources()
					.getDrawable(R.drawable.star_bk_off);
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(starView, params);
	}

	class StarsView extends View {
		private Paint paint;

		public StarsView(Context context) {
			super(context);
			initPaint(context);
		}

		public StarsView(Context context, AttributeSet attrs) {
			super(context, attrs);
			initPaint(context);
		}

		private void initPaint(Context context) {
			paint = new Paint();
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			super.onDraw(canvas);
			int cx = 0;

			// Each star is drawn at its intrinsic size, with its width cut to a fifth of the
			// parent's width when five stars would not fit. For example, a width of 30 in a parent
			// 100 wide gives 20; the height is never scaled.
			for (int i = 0; i < starCount; ++i) {
				if (getFilledStars() >= i + 1) {
					int w = starOnDrawable.getIntrinsicWidth();
					int h = starOnDrawable.getIntrinsicHeight();
					if (w * 5 > getParentWidth()) {
						w = getParentWidth() / 5;
					}
					starOnDrawable.setBounds(cx, 0, cx + w, 0 + h);
					starOnDrawable.draw(canvas);
					cx += w;
				} else {
					int w = starOffDrawable.getIntrinsicWidth();
					int h = starOffDrawable.getIntrinsicHeight();
					if (w * 5 > getParentWidth()) {
						w = getParentWidth() / 5;
					}
					starOffDrawable.setBounds(cx, 0, cx + w, 0 + h);
					starOffDrawable.draw(canvas);
					cx += w;
				}
			}
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			super.onLayout(changed, left, top, right, bottom);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Unless the spec is exact, the view asks for starCount filled-star widths and one
			// star's height.
			int w = starOnDrawable.getIntrinsicWidth() * starCount;
			int h = starOnDrawable.getIntrinsicHeight();

			setMeasuredDimension(
					MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec
							.getSize(widthMeasureSpec) : w,
					MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec
							.getSize(heightMeasureSpec) : h);
		}
	}

	public void setValueAndCount(int value, int count) {
		this.value = value;
		this.count = count;
	}

	public void setStarCount(int count) {
		this.starCount = count;
	}

	public void setStarOnResource(int resourceRef) {
		starOnDrawable = getContext().getResources().getDrawable(resourceRef);
		starView.requestLayout();
	}

	public void setStarOffResource(int resourceRef) {
		starOffDrawable = getContext().getResources().getDrawable(resourceRef);
		starView.requestLayout();
	}

	/* get how much stars is filled */
	public int getFilledStars() {
		// Float division truncated to int: value 3 of count 5 with 5 stars gives 3, and 7 of 10
		// gives 3.5, so 3. With count 0 the division gives infinity or NaN instead of throwing.
		int filledStars = (int) ((float) value / count * starCount);

		return filledStars;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int getParentWidth() {
		View v = (View) getParent();
		return v.getWidth();
	}

	private int count = 5;
	private int value = 0;
	private int starCount = 5;

	/**
	 * Static, so all instances and their StarsView children share these drawables.
	 */
	private static Drawable starOnDrawable = null;
	private static Drawable starOffDrawable = null;
	StarsView starView;
}
