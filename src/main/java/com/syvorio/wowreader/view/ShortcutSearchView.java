/*
 * Vertical index bar with 27 icons: an "all" slot followed by a to z. A touch or drag maps the y
 * position to a slot. The shelf view's section index is updated, and the activity's
 * refreshBookShelf is called with mode 0 and "0" for slot 0 or the slot's letter otherwise.
 * Releasing the touch sends the focused key again and resets the section index to -1.
 * setIndexListener must be called before any touch, because focusLetter and the release handler
 * use the listener without a null check.
 */
package com.syvorio.wowreader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.ui.DensityHelper;
import com.syvorio.wowreader.ui.MovableBookShelvesActivity;

public class ShortcutSearchView extends View {

	private static final String LOG_TAG = "ShortcutSearchView";

	/**
	 * Slot 0 is "all" and slots 1 to 26 are a to z, matching the order of letterIcons.
	 */
	private static final int MAX_LETTER_NUM = 27;

	private final static Integer[] letterIcons = { R.drawable.search_bar_all,
			R.drawable.search_bar_a, R.drawable.search_bar_b,
			R.drawable.search_bar_c, R.drawable.search_bar_d,
			R.drawable.search_bar_e, R.drawable.search_bar_f,
			R.drawable.search_bar_g, R.drawable.search_bar_h,
			R.drawable.search_bar_i, R.drawable.search_bar_j,
			R.drawable.search_bar_k, R.drawable.search_bar_l,
			R.drawable.search_bar_m, R.drawable.search_bar_n,
			R.drawable.search_bar_o, R.drawable.search_bar_p,
			R.drawable.search_bar_q, R.drawable.search_bar_r,
			R.drawable.search_bar_s, R.drawable.search_bar_t,
			R.drawable.search_bar_u, R.drawable.search_bar_v,
			R.drawable.search_bar_w, R.drawable.search_bar_x,
			R.drawable.search_bar_y, R.drawable.search_bar_z };

	private Bitmap[] letterBitmaps;

	private Context mContext;
	private int mHeight;
	private int mWidth;

	private int focusIndex = -1;
	private MovableBookShelfView indexListener;

	MovableBookShelvesActivity activity;

	public void setActivity(MovableBookShelvesActivity activity) {
		this.activity = activity;
	}

	public ShortcutSearchView(Context context) {

		super(context);
		initBitmaps(context);
	}

	public ShortcutSearchView(Context context, AttributeSet attrs) {

		super(context, attrs, 0);

		initBitmaps(context);
	}

	public ShortcutSearchView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		initBitmaps(context);
	}

	private void initBitmaps(Context context) {
		mContext = context;
		// Row height and bar width come from the "all" icon; the layout math assumes every icon
		// has that height.
		Bitmap mBitmap = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.search_bar_all);
		mHeight = mBitmap.getHeight();
		mWidth = mBitmap.getWidth();

		try {
			this.letterBitmaps = new Bitmap[MAX_LETTER_NUM];

			for (int i = 0; i < MAX_LETTER_NUM; i++) {
				letterBitmaps[i] = BitmapFactory.decodeResource(
						mContext.getResources(), letterIcons[i]);

			}
		} catch (OutOfMemoryError e) {
			Log.d(LOG_TAG, "out of memory error!");
			Log.v(LOG_TAG, "initShortcutSearchView");
		}
	}

	private void focusLetter(int k) {

		// Slot 27 is pulled back to 26, so a touch just past z still focuses z.
		if (k == MAX_LETTER_NUM)
			k--;
		if (k > MAX_LETTER_NUM || k < 0) {

			focusIndex = -1;
			indexListener.setSectionIndex(focusIndex);

		} else if (focusIndex != k) {
			focusIndex = k;
			if (focusIndex >= 0) {
				indexListener.setSectionIndex(focusIndex);
				if (k == 0) {
					// Slot 0 sends character 48, which is "0". Slot k sends character k - 1 + 97,
					// so k = 3 gives 99, which is "c".
					sendSearchKey("" + (char) (k + 48));
				} else {
					sendSearchKey("" + (char) (k - 1 + 97));
				}

				postInvalidate();
			}
		}
	}

	// sends the search key to MovableBookShelvesActivity
	private void sendSearchKey(String keyword) {
		if (activity != null)
			activity.refreshBookShelf(keyword, 0);
	}

	int indexAt(int x, int y) {

		// Gets the slot from y, where rows are mHeight tall below a header of one icon height plus
		// 8dp. With mHeight 20 and 8dp = 16px, y = 100 gives (100 - 36) / 20 = 3. A negative x
		// gives -1.
		int j = (y - (mHeight + DensityHelper.getInstance().dpToPx(8))) / mHeight;
		// x only matters when it is negative; any x of 0 or more leaves the slot unchanged.
		int k = j;
		if (x >= 0) {
			if (x <= getItemWidth()) {
			}
		} else {
			k = -1;
		}

		return k;

	}

	public void setIndexListener(MovableBookShelfView indexListener) {
		this.indexListener = indexListener;
	}

	public void setFocusIndex(int k) {
		// Values outside 0 to 27 are ignored, and the current focus is kept.
		if (k < 0 || k > MAX_LETTER_NUM) {

		} else {
			focusIndex = k;
			postInvalidate();
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		// Icons are stacked from the same offset that indexAt subtracts, which keeps drawing and
		// hit-testing aligned.
		int j = mHeight + DensityHelper.getInstance().dpToPx(8);

		// draw letter
		for (int i = 0; i < MAX_LETTER_NUM; i++) {
			canvas.drawBitmap(letterBitmaps[i], 0, j, null);
			j += letterBitmaps[i].getHeight();

		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int i = getItemWidth();
		int j = getContentHeight();
		// resolveSize lets the parent's measure spec cap or override the preferred icon width and
		// the full bar height.
		int k = resolveSize(i, widthMeasureSpec);
		int m = resolveSize(j, heightMeasureSpec);
		setMeasuredDimension(k, m);

		Log.v(LOG_TAG, "i[" + i + "]j[" + j + "]k[" + k + "]m[" + m + "]");

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int action = event.getAction();
		float touchY = event.getY();
		float touchX = event.getX();
		switch (action) {

		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE: {

			int k = indexAt((int) touchX, (int) (touchY));

			// Only slots 0 to 26 reach focusLetter, so a touch in the header (negative slot) or
			// below z is ignored.
			if (k >= 0 && k <= 26) {
				focusLetter(k);
			}

			break;
		}

		case MotionEvent.ACTION_UP: {

			// On release, the last focused slot is sent again and the shelf's section index is
			// cleared.
			if (focusIndex >= 0 && focusIndex <= MAX_LETTER_NUM - 1) {
				invalidate();
				Log.v(LOG_TAG, "mFocusIndex[" + focusIndex + "]");
				if (focusIndex == 0) {
					sendSearchKey("" + (char) (focusIndex + 48));
				} else {
					sendSearchKey("" + (char) (focusIndex - 1 + 97));
				}
				indexListener.setSectionIndex(-1);
			}

			break;
		}

		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_CANCEL:
			break;
		default:
			break;
		}

		return super.onTouchEvent(event);

	}

	public int getContentHeight() {

		// The height is 30 icon rows: 27 letters plus 3 more. With 20px icons this gives 600px.
		return mHeight * (MAX_LETTER_NUM + 3);
	}

	public int getItemWidth() {

		return mWidth;
	}

	public int getFocusIndex() {
		return focusIndex;
	}

	public void clearFocusIndex() {
		// This clears focus without a redraw or a listener call.
		this.focusIndex = -1;
	}
}
