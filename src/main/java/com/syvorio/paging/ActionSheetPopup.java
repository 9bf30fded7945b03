/*
 * Shows a caller-supplied view in a popup window, wrapped in a drop shadow and border, with an
 * arrow pointing at an anchor rectangle. Each show call builds the content layout when needed and
 * measures the content without limits. It then measures the space on every side of the anchor
 * inside the display frame, picks a side using the priority list, and places the popup there
 * clamped to the screen, sliding the arrow to stay on the anchor's center. The chosen direction,
 * display frame, anchor bounds and ideal size are kept in fields, and the animations read the
 * direction later. Dismissal either starts an exit animation tied to animationListener or tears
 * down at once, detaching the custom view so the next show rebuilds the layout.
 */
package com.syvorio.paging;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.KeyEvent.DispatcherState;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.syvorio.graphics.Size;
import com.syvorio.resource.ResourceManager;
import com.syvorio.common.util.DensityUtil;

public class ActionSheetPopup {
	private static final String TAG = ActionSheetPopup.class.getSimpleName();
	
	/**
	 * Direction bit flags: up and down use the low nibble and left and right the high nibble, so
	 * POPUP_DIRECTION_ALL is 0x33.
	 */
	public static final int POPUP_DIRECTION_NONE 	= 0x00;
	public static final int POPUP_DIRECTION_UP		= 0x01;
	public static final int POPUP_DIRECTION_DOWN 	= 0x02;
	public static final int POPUP_DIRECTION_LEFT 	= 0x10;
	public static final int POPUP_DIRECTION_RIGHT	= 0x20;
	public static final int POPUP_DIRECTION_ALL 	= POPUP_DIRECTION_UP | POPUP_DIRECTION_DOWN | POPUP_DIRECTION_LEFT | POPUP_DIRECTION_RIGHT;

	/**
	 * True while an exit animation runs, which makes dismissWithAnimation ignore further calls;
	 * showPopup and dismissInternal reset it.
	 */
	private boolean animating;
	DismissListener dismissListener;
	
	boolean animationEnabled = true;
	
	View customView;
	/**
	 * Set through setSizeWithUnit; PopupContentLayout.onMeasure turns any non-exact measure spec
	 * into this size, so it also becomes the ideal size.
	 */
	private Size fixedSize; 
	/**
	 * When set, replaces the anchor window's visible display frame as the area the popup may use.
	 */
	Rect fixedDisplayFrame;
	ActionSheetWindow popupWindow; // the actual window to show
	WindowManager mWindowManager;
	PopupContentLayout contentLayout;
	private PopupKeyListener keyListener;
	
	Context mContext;
	
	Drawable dropShadow, contentBorder;
	Drawable arrowUp, arrowDown, arrowLeft, arrowRight;
	
	/**
	 * Attached to every exit animation that dismissWithAnimation starts, including a
	 * caller-supplied mOutAnimation.
	 */
	Animation.AnimationListener animationListener = new AnimationEndListener(this);

	Animation mInAnimation;
	Animation mOutAnimation;
	
	/**
	 * The shadowed frame holding the border and the arrow; enter and exit animations run on it
	 * rather than on the window root.
	 */
	View popupLayout;
	ImageView arrowView; // arrow on content
	
	/**
	 * The single side chosen by computeBiggestArea; showCenteredAt does not set it, so it keeps
	 * the previous value (0 before any showAroundRect).
	 */
	int direction;
	/**
	 * Entries are tried in order and break ties; -1 marks an unused slot, for which
	 * computeRectForDirection yields null.
	 */
	int[] directionPriority = new int[4];
	/**
	 * Filled from contentBorder's padding in createContentLayout and used to keep the arrow inside
	 * the border's edges.
	 */
	final Rect backgroundPadding = new Rect();
	boolean arrowVisible = true;
	
	int screenWidth;
	int screenHeight;
	
	// rects
	Rect displayFrame;
	Rect anchorBounds; // bounds of anchor view, or rect provide by caller   
	Size idealSize;

	/**
	 * The create* methods are overridable and run here in the constructor, so a subclass override
	 * runs before that subclass's own field initializers.
	 */
	public ActionSheetPopup(Context context, View customView) {
		mContext = context;
		
		// set content view
		this.customView = customView;
		
		// create elements
		dropShadow = createDropShadow();
		contentBorder = createContentBorder();
		arrowUp = createArrowUp();
		arrowDown = createArrowDown();
		arrowLeft = createArrowLeft();
		arrowRight = createArrowRight();
		
		// default direction priority
		directionPriority[0] = POPUP_DIRECTION_DOWN;
		directionPriority[1] = POPUP_DIRECTION_UP;
		directionPriority[2] = POPUP_DIRECTION_RIGHT;
		directionPriority[3] = POPUP_DIRECTION_LEFT;
		
		// create pop window
		popupWindow = new ActionSheetWindow();
		popupWindow.setFocusable(true); // 默认拥有焦点, 接受输入
		popupWindow.setOutsideTouchable(true); // 默认存在外部点击区域
		popupWindow.setWindowLayoutMode(0, 0); // 宽高由 showAround...() 函数指定
		popupWindow.setWindowType(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL); 
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); 

		// get window manager
		mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		// get screen border
		Display display= mWindowManager.getDefaultDisplay();
		// Screen size is read once; the show methods clamp size and position against these values.
		screenWidth = display.getWidth(); 
		screenHeight = display.getHeight(); 
	}
	
	/**
	 * Convert direction to string
	 * @param d
	 * 		direction
	 * @return
	 * 		directional string
	 */
	public static String directionToString(int d) {
		// Appends a name for each flag set, in the order Down, Up, Left, Right; for example
		// POPUP_DIRECTION_ALL yields "DownUpLeftRight".
		StringBuffer sb = new StringBuffer();
		if ((d & POPUP_DIRECTION_DOWN) == POPUP_DIRECTION_DOWN) {
			sb.append("Down");
		}
		if ((d & POPUP_DIRECTION_UP) == POPUP_DIRECTION_UP) {
			sb.append("Up");
		}
		if ((d & POPUP_DIRECTION_LEFT) == POPUP_DIRECTION_LEFT) {
			sb.append("Left");
		}
		if ((d & POPUP_DIRECTION_RIGHT) == POPUP_DIRECTION_RIGHT) {
			sb.append("Right");
		}
		return sb.toString();
	}
	
	/**
	 * Get index of most ideal rect from the provided arrays<p>
	 * The preference is (sequentially):
	 * 1) First rect the size fits in
	 * 2) Min ( offset_width + offset_height )
	 * @return
	 * 		suitable rect index
	 */
	private int findSuitableRectIndex(Rect[] rects, Size size) {
		// measure space
		int max = rects.length;
		int requiredWidth = size.width();
		int requiredHeight = size.height();
		
		// First pass: the first rect that is strictly larger in both dimensions wins, so a 300x200
		// rect does not count as fitting 300x200 content.
		for (int i = 0; i < max; ++i) {
			if (rects[i] != null && rects[i].width() > requiredWidth && rects[i].height() > requiredHeight) {
				Log.i(TAG, "getSuitableRectIndex - 1 - " + i);
				return i;
			}
		}
		
		// Error is the width shortfall plus the height shortfall, so it is negative when the rect
		// has spare room overall; null slots get -1 but are never compared.
		int[] error = new int[max];
		for (int i = 0; i < max; ++i) {
			if (rects[i] == null) {
				error[i] = -1;
			} else {
				error[i] = requiredWidth - rects[i].width() + requiredHeight - rects[i].height();
			}
		}
		
		// Starts at 0 and moves to the first non-null rect, then to any rect with a strictly
		// smaller error, so ties keep the earlier priority; if every rect is null, 0 is returned.
		// Example for 300x200 content: 480x150 gives -130 and 200x600 gives -300, so 200x600 is
		// chosen.
		int minError = 0;
		for (int i = 0; i < max; ++i) {
			if (rects[i] != null) {
				Log.i(TAG, rects[i].toShortString() + ", error[" + i + "] = " + error[i]);
			}
			// skip directions without a rect
			if (rects[i] != null && (rects[minError] == null || error[minError] > error[i])) {
				minError = i;
			}
		}
		Log.i(TAG, "getSuitableRectIndex - 2 - " + minError);
		return minError;
	}
	
	/**
	 * Get available rect for the given direction
	 * @param direction
	 * 		direction
	 * @param anchorRect
	 * 		anchor rect
	 * @param displayRect
	 * 		display frame rect
	 * @param th
	 * 		available height on top of the anchor rect
	 * @param bh
	 * 		available height below the anchor rect
	 * @param lw
	 * 		available width on left of the anchor rect
	 * @param rw
	 * 		available width on right of the anchor rect
	 * @return
	 * 		null for "none"
	 */
	private Rect computeRectForDirection(int direction, Rect anchorRect,
			Rect displayRect, int th, int bh, int lw, int rw) {
		// Down and up rects span the full display width above or below the anchor, and left and
		// right rects span the full display height; any other value gives null. Example: display
		// (0,0,1080,1920), anchor bottom 500 and bh 1420 give a down rect of (0,500,1080,1920).
		Rect rect = null;
		
		int w = displayRect.width();
		int h = displayRect.height();
		
		if (direction == POPUP_DIRECTION_DOWN) {
			int l = displayRect.left;
			int t = anchorRect.bottom;
			rect = new Rect(l, t, l + w, t + bh);
		} else if (direction == POPUP_DIRECTION_UP) {
			int l = displayRect.left;
			int t = displayRect.top;
			rect = new Rect(l, t, l + w, t + th);
		} else if (direction == POPUP_DIRECTION_LEFT) {
			int l = displayRect.left;
			int t = displayRect.top;
			rect = new Rect(l, t, l + lw, t + h);
		} else if (direction == POPUP_DIRECTION_RIGHT) {
			int l = displayRect.right - rw;
			int t = displayRect.top;
			rect = new Rect(l, t, l + rw, t + h);
		}
		
		return rect;
	}
	
	/**
	 * Create and show the pop window
	 * @param anchorView
	 * 		anchor view, show the pop window on the view
	 * @param x
	 * 		x-position where to show
	 * @param y
	 * 		y-position where to show
	 * @param w
	 * 		the width of the pop window
	 * @param h
	 * 		the height of the pop window
	 */
	private void showPopup(View anchorView, int x, int y, int w, int h) {
		// The content is measured at the exact window size first, so its children are laid out for
		// w by h.
		Log.i(TAG, String.format("showPopup x, y, w, h = %d, %d, %d, %d", x, y, w, h));
		
		measureView(contentLayout, w, h);
		
		Animation animation;
		// A caller-set enter animation is used even when animationEnabled is false; only the
		// built-in one is disabled.
		if (mInAnimation != null) {
			animation = mInAnimation;
		} else {
			if (animationEnabled) {
				animation = createEnterAnimation(direction);
			} else {
				animation = null;
			}
		}
		
		// RUN!
		animating = false;
		popupWindow.setSize(w, h);
		// The animation starts only after the window is shown, so the view it runs on is attached.
		popupWindow.showAtLocation(anchorView, Gravity.TOP | Gravity.LEFT, x, y);
		
		if (animation != null) {
			popupLayout.startAnimation(animation);
		}
	}
	
	/**
	 * Compute the rect of each direction in the order of the direction priority
	 * list and pick the most suitable one; the chosen direction is stored.
	 * @param th
	 * 		available height on the top of the view
	 * @param bh
	 * 		available height on the below of the view
	 * @param lw
	 * 		available width on the left of the view
	 * @param rw
	 * 		available width on the right of the view 
	 * @return
	 * 		the chosen rectangle to display
	 */
	private Rect computeBiggestArea(int th, int bh, int lw, int rw) {
		// Besides returning the chosen rect, this stores the chosen direction in the direction
		// field, which showAroundRect and the animations read.
		Rect anchorRect = anchorBounds;
		Rect displayRect = displayFrame;

		// compute rect for each direction
		Rect[] rects = new Rect[directionPriority.length];
		for (int i = 0; i < directionPriority.length; ++i) {
			int d = directionPriority[i];
			rects[i] = computeRectForDirection(d, anchorRect, displayRect, th, bh, lw, rw);
			Log.i(TAG, "rects[" + i + "] = " + rects[i]);
		}
		
		// find best rect in a list
		int index = findSuitableRectIndex(rects, idealSize);
		direction = directionPriority[index];
		return rects[index];
	}

	/**
	 * Stores the anchor bounds and display frame in fields before computing, as computeBiggestArea
	 * reads them from there.
	 */
	private Rect computeAvailableArea(View anchorView, Rect anchorRect) {
		anchorBounds = anchorRect;
		Log.i(TAG, "mAnchorBounds = " + anchorBounds);
		
		// get current display frame
		Rect displayFrame = new Rect();
		// Rect.set copies the values, so later changes to the caller's fixed frame do not alter
		// this frame.
		if (fixedDisplayFrame != null) {
			displayFrame.set(fixedDisplayFrame);
		} else {
			anchorView.getWindowVisibleDisplayFrame(displayFrame);
		}
		this.displayFrame = displayFrame;
		Log.i(TAG, "mDisplayFrame = " + this.displayFrame);
		
		// available space at top/bottom/left/right of the anchor view
		int th = anchorRect.top - displayFrame.top;
		int bh = displayFrame.bottom - anchorRect.bottom; 
		int lw = anchorRect.left - displayFrame.left;
		int rw = displayFrame.right - anchorRect.right;

		// debugging
		Log.i(TAG, "th = " + th);
		Log.i(TAG, "bh = " + bh);
		Log.i(TAG, "lw = " + lw);
		Log.i(TAG, "rw = " + rw);
		
		// get biggest area of rect for show
		Rect biggestArea = computeBiggestArea(th, bh, lw, rw);
		Log.i(TAG, "biggestArea = " + biggestArea);
		return biggestArea;
	}
	
	/**
	 * Builds PopupContentLayout > shadow frame > (PaddingLayout with the border > customView,
	 * arrow ImageView); the arrow is added last so it draws over the border.
	 */
	private PopupContentLayout createContentLayout(Context context) {
		PopupContentLayout parent = new PopupContentLayout(context);
		
		FrameLayout background = new FrameLayout(context);
		background.setBackgroundDrawable(dropShadow);
		
		FrameLayout decorView = new PaddingLayout(context);
		decorView.setBackgroundDrawable(contentBorder);
		contentBorder.getPadding(backgroundPadding); // get background padding
		// A view can have only one parent, so customView is removed from any earlier parent before
		// it is added here.
		if (customView.getParent() != null) {
			try {
				((ViewGroup)customView.getParent()).removeView(customView);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
			}
		}
		decorView.addView(customView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		background.addView(decorView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		ImageView itemArrow = new ImageView(context);
		background.addView(itemArrow, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		arrowView = itemArrow;
		popupLayout = background;
		parent.addView(background);
		return parent;
	}

	private void ensureContentLayout() {
		// The layout is built on the first show and rebuilt when customView has been detached, as
		// a dismiss does. customView is attached only at this point.
		if (contentLayout == null || customView.getParent() == null) {
			contentLayout = createContentLayout(getContext());
			popupWindow.setContentView(contentLayout);
		}
	}
	
	/**
	 * Removing customView first leaves it without a parent, which makes ensureContentLayout
	 * rebuild the layout on the next show.
	 */
	final void dismissInternal() {
		if (customView != null) {
			ViewGroup parent = (ViewGroup)customView.getParent();
			if (parent != null) {
				parent.removeView(customView);
			}
		}
		
		Log.d(TAG, "dismissInternal : " + this);
		
		// Failures of update and dismiss are only logged, so the animating reset and the dismiss
		// listener still run.
		try {
			popupWindow.update(0, 0);
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "dismissInternal : mPopupWindow.update() " + e.getMessage());
		} catch (NullPointerException e) {
			Log.d(TAG, "dismissInternal : mPopupWindow.update() " + e.getMessage());
		}

		try {
			popupWindow.dismiss();
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "dismissInternal : mPopupWindow.dismiss() " + e.getMessage());
		} catch (NullPointerException e) {
			Log.d(TAG, "dismissInternal : mPopupWindow.dismiss() " + e.getMessage());
		}
		animating = false;
		
		if (dismissListener != null) {
			dismissListener.onDismiss(this);
		}
	}
	
	/**
	 * Pivots come from the direction field; ScaleAnimation takes py as the x pivot and px as the y
	 * pivot. Down scales from the top center, up from the bottom center, left from the right
	 * center and right from the left center, so the popup grows from the edge facing the anchor.
	 */
	private Animation createEnterAnimation(int direction) {
		float px = 0.5f;
		float py = 0.5f;
		
		if (this.direction == POPUP_DIRECTION_DOWN) {
			px = 0.0f;
			py = 0.5f;
		} else if (this.direction == POPUP_DIRECTION_UP) {
			px = 1.0f;
			py = 0.5f;
		} else if (this.direction == POPUP_DIRECTION_LEFT){
			px = 0.5f;
			py = 1.f;
		} else if (this.direction == POPUP_DIRECTION_RIGHT){
			px = 0.5f;
			py = 0f;
		}

		// Scales from half size with an overshoot of tension 2 while fading in, over 250 ms.
		AnimationSet set = new AnimationSet(true);

		final float scale = 0.5f;

		// enter
		set.setInterpolator(new OvershootInterpolator(2));
		set.addAnimation(new ScaleAnimation(scale, 1, scale, 1, Animation.RELATIVE_TO_SELF, py, 
				Animation.RELATIVE_TO_SELF, px));
	    set.addAnimation(new AlphaAnimation(0, 1));
	    set.setDuration(250);
		return set;
	}
	
	/**
	 * Uses the same pivots as the enter animation but shrinks to half size and fades out over 250
	 * ms, with no overshoot.
	 */
	private Animation createExitAnimation(int direction) {
		float px = 0.5f;
		float py = 0.5f;
		
		if (this.direction == POPUP_DIRECTION_DOWN) {
			px = 0.0f;
			py = 0.5f;
		} else if (this.direction == POPUP_DIRECTION_UP) {
			px = 1.0f;
			py = 0.5f;
		} else if (this.direction == POPUP_DIRECTION_LEFT){
			px = 0.5f;
			py = 1.f;
		} else if (this.direction == POPUP_DIRECTION_RIGHT){
			px = 0.5f;
			py = 0f;
		}

		AnimationSet set = new AnimationSet(true);

		final float scale = 0.5f;

		// exit
		set.addAnimation(new ScaleAnimation(1, scale, 1, scale, Animation.RELATIVE_TO_SELF, py, 
				Animation.RELATIVE_TO_SELF, px));
	    set.addAnimation(new AlphaAnimation(1, 0));
	    set.setDuration(250);
		return set;
	}
	
	public ActionSheetPopup setKeyListener(PopupKeyListener keyListener) {
		replaceKeyListener(keyListener);
		return this;
	}
	
	public void setFixedDisplayFrame(Rect fixedFrame) {
		this.fixedDisplayFrame = fixedFrame;
	}
	
	/**
	 * Only swaps the field; a view that has no parent makes the next show rebuild the layout
	 * around it.
	 */
	public void setCustomView(View view) {
		customView = view;
	}

	protected void measureView(View view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	/**
	 * Order matters: the layout must exist before measuring, and computeAvailableArea sets
	 * direction before the arrow and position code below read it.
	 */
	public void showAroundRect(View parentView, Rect rect) {
		ensureContentLayout();
		idealSize = measureIdealSize(contentLayout); // size of the content, exclude decoration
		Log.i(TAG, "mIdealSize = " + idealSize);
		
		// deal with rect
		Rect avaiableArea = computeAvailableArea(parentView, rect);
		Log.i(TAG, "showAroundRect availableArea = " + avaiableArea);

		int popupX = avaiableArea.left;
		int popupY = avaiableArea.top;

		// The size is capped by the chosen side's area and then raised to the subclass minimums.
		int popupW = Math.min(avaiableArea.width(), idealSize.width());
		int popupH = Math.min(avaiableArea.height(), idealSize.height());

		popupW = Math.max(popupW, getMinimumWidth());
		popupH = Math.max(popupH, getMinimumHeight());

		Log.i(TAG, "showAroundRect" + " w, h = " + popupW + ", " + popupH);
		
		// center coordinate of anchor rect
		int centerX = (rect.right + rect.left) / 2;
		int centerY = (rect.bottom + rect.top) / 2;
		
		// deal with arrow view (show or hide)
		ImageView itemArrow = arrowView;
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)itemArrow.getLayoutParams();
		// The arrow points back at the anchor, so a popup below the anchor gets the up arrow at
		// its top. For down, popupY stays at the area's top, which is the anchor's bottom.
		if (direction == POPUP_DIRECTION_DOWN) {
			popupX = centerX - popupW / 2;
			itemArrow.setImageDrawable(arrowUp);
			layoutParams.gravity = Gravity.TOP;
		} else if (direction == POPUP_DIRECTION_UP) {
			popupX = centerX - popupW / 2;
			popupY =  rect.top - popupH;
			itemArrow.setImageDrawable(arrowDown);
			layoutParams.gravity = Gravity.BOTTOM;
		} else if (direction == POPUP_DIRECTION_LEFT) {
			popupX = rect.left - popupW;
			popupY = centerY - popupH / 2;
			itemArrow.setImageDrawable(arrowRight);
			layoutParams.gravity = Gravity.RIGHT;
		} else if (direction == POPUP_DIRECTION_RIGHT) {
			popupX = rect.right;
			popupY = centerY - popupH / 2;
			itemArrow.setImageDrawable(arrowLeft);
			layoutParams.gravity = Gravity.LEFT;
		}
		
		// The popup is centered on the anchor and pushed back inside the screen, and overflow
		// records the shift. Example: screen 1080, centerX 1000, width 400 gives x 800 and
		// overflow 120, so x becomes 680. With a 40 px arrow and 10 px border padding, the offset
		// is 120 + 180 = 300, within the 350 range, so the arrow spans 980 to 1020 around 1000.
		if (direction == POPUP_DIRECTION_DOWN || direction == POPUP_DIRECTION_UP) {
			popupX = centerX - popupW / 2;
			int overflow = 0;
			if (popupX + popupW > screenWidth) {
				overflow = popupX + popupW - screenWidth; 
				popupX = screenWidth - popupW;
			}
			if (popupX < 0) {
				overflow = popupX;
				popupX = 0;
			}
			int minimumWidth = itemArrow.getDrawable().getMinimumWidth();
			int range = popupW - backgroundPadding.right - minimumWidth;
			int padding = overflow + (popupW - minimumWidth) / 2;
			padding = Math.min(padding, range);
			padding = Math.max(backgroundPadding.left, padding);
			itemArrow.setPadding(padding, 0, 0, 0);
			// INVISIBLE hides the arrow but keeps its padding and layout space.
			if (!arrowVisible) {
				itemArrow.setVisibility(View.INVISIBLE);
			}
		} else if (direction == POPUP_DIRECTION_LEFT || direction == POPUP_DIRECTION_RIGHT) {
			// Same centering and clamping as above, but along the vertical axis against
			// screenHeight.
			popupY = centerY - popupH / 2;
			int overflow = 0;
			if (popupY + popupH > screenHeight) {
				overflow = popupY + popupH - screenHeight;
				popupY = screenHeight - popupH;
			}
			if (popupY < 0) {
				overflow = popupY;
				popupY = 0;
			}
			int minimumHeight = itemArrow.getDrawable().getMinimumHeight();
			int range = popupH - backgroundPadding.bottom - minimumHeight;
			int padding = overflow + (popupH - minimumHeight) / 2;
			padding = Math.min(padding, range);
			padding = Math.max(backgroundPadding.top, padding);
			itemArrow.setPadding(0, padding, 0, 0);
			if (!arrowVisible) {
				itemArrow.setVisibility(View.INVISIBLE);
			}
		}
		
		showPopup(parentView, popupX, popupY, popupW, popupH);
	}
	
	public void setDismissListener(DismissListener listener) {
		dismissListener = listener;
	}
	
	/**
	 * At most four entries are copied; the remaining slots become -1, and extra entries are
	 * ignored.
	 */
	public void setDirectionPriority(int[] priority) {
		for (int i = 0; i < directionPriority.length; ++i) {
			if (i < priority.length) {
				directionPriority[i] = priority[i];
			} else {
				directionPriority[i] = -1;
			}
		}
	}
	
	/**
	 * 替换 key 事件监听器
	 * @param keyListener
	 * @return 被替换掉的原始监听器
	 */
	public PopupKeyListener replaceKeyListener(PopupKeyListener keyListener) {
		PopupKeyListener originListener = this.keyListener;
		this.keyListener = keyListener;
		return originListener;
	}
	
	/**
	 * In UNSPECIFIED mode the size part places no limit, so this is the content's natural size, or
	 * fixedSize when one is set.
	 */
	protected Size measureIdealSize(View view) {
		view.measure(MeasureSpec.makeMeasureSpec(
				LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(
						LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED));
		
		int width = view.getMeasuredWidth();
		int height = view.getMeasuredHeight();
		return new Size(width, height);
	}
	
	/**
	 * No direction is chosen and the arrow is not adjusted. The size is capped to the screen but
	 * the position is not clamped. Example: on a 1080x1920 screen, 600x2400 content becomes
	 * 600x1920, placed at (240,0) for center (540,960).
	 */
	public void showCenteredAt(View anchorView, int x, int y) {
		ensureContentLayout();
		idealSize = measureIdealSize(contentLayout); // size of the content, exclude decoration
		Log.i(TAG, "mIdealSize = " + idealSize);

		int w = Math.min(screenWidth, idealSize.width());
		int h = Math.min(screenHeight, idealSize.height());

		w = Math.max(w, getMinimumWidth());
		h = Math.max(h, getMinimumHeight());

		showPopup(anchorView, x - w / 2, y - h / 2, w, h);
	}
	
	public PopupKeyListener getKeyListener() {
		return keyListener;
	}
	
	protected Drawable createDropShadow() {
		return ResourceManager.getDrawable("actionsheet_drop_shadow");
	}
	
	public void showAtScreenCenter(View anchorView) {
		showCenteredAt(anchorView, screenWidth / 2, screenHeight / 2);
	}
	
	/**
	 * A zero-size rect, so the space on each side is measured from the point itself.
	 */
	public void showAtPosition(View anchorView, int x, int y) {
		Rect rect = new Rect(x, y, x, y);
		showAroundRect(anchorView, rect);
	}
	
	protected Drawable createContentBorder() {
		return ResourceManager.getDrawable("actionsheet_content_border");
	}
	
	protected Drawable createArrowUp() {
		return ResourceManager.getDrawable("actionsheet_arrow_up");
	}
	
	protected Drawable createArrowDown() {
		return ResourceManager.getDrawable("actionsheet_arrow_down");
	}
	
	protected Drawable createArrowLeft() {
		return ResourceManager.getDrawable("actionsheet_arrow_left");
	}
	
	protected Drawable createArrowRight() {
		return ResourceManager.getDrawable("actionsheet_arrow_right");
	}
	
	public Rect getFixedDisplayFrame() {
		return fixedDisplayFrame;
	}
	
	public void dismissWithoutAnimation() {
		dismissWithAnimation(false);
	}
	
	public void setSizeDp(int width, int height) {
		// unit 0 means dip
		setSizeWithUnit(width, height, 0);
	}

	public void showAroundView(View view) {
		Rect globalRect = new Rect();
		view.getGlobalVisibleRect(globalRect);
		showAroundRect(view, globalRect);
	}
	
	public void dismiss() {
		dismissWithAnimation(true);
	}
	
	/**
	 * Values are converted with DensityUtil.dipToPx before being stored; the new size applies from
	 * the next measure.
	 */
	public void setSizeWithUnit(int width, int height, int unit) {
		// unit 0 means dip, any other unit is taken as pixels
		if (unit == 0) {
			final Resources r = getContext().getResources();
			width = DensityUtil.dipToPx(r, width);
			height = DensityUtil.dipToPx(r, height);
		}
		fixedSize = new Size(width, height);
	}
	
	public Context getContext() {
		return mContext;
	}
	
	/**
	 * Hook for subclasses; the sizes computed by both show paths are raised to at least this.
	 */
	protected int getMinimumHeight() {
		return 0;
	}
	
	protected int getMinimumWidth() {
		return 0;
	}
	
	public int getSoftInputMode() {
		return popupWindow.getSoftInputMode();
	}
	
	public void setAnimationEnabled(boolean enabled) {
		animationEnabled = enabled;
	}
	
	/**
	 * While an exit animation runs, further calls return at once. When an animation starts,
	 * teardown is left to animationListener instead of calling dismissInternal here.
	 */
	public void dismissWithAnimation(boolean animation) {
		if (animating) {
			return;
		}

		Log.d(TAG, "dismiss : " + this);
		Animation out = null; 
		if (animation) {
			// A caller-set exit animation is used even when animationEnabled is false; passing
			// false skips both.
			if (mOutAnimation != null) {
				out = mOutAnimation;
			} else {
				if (animationEnabled) {
					out = createExitAnimation(direction);
				}
			}
		} 
		
		if (out != null) {
			animating = true;
			out.setAnimationListener(animationListener);
			popupLayout.startAnimation(out);
		} else {
			dismissInternal();
		}
	}
	
	/**
	 * The filter goes on the same drawable objects the views already hold, so a popup that is
	 * already built picks it up too.
	 */
	public void setColorFilter(ColorFilter colorFilter) {
		if (dropShadow != null) {
			dropShadow.setColorFilter(colorFilter);
		}
		if (contentBorder != null) {
			contentBorder.setColorFilter(colorFilter);
		}
		if (arrowUp != null) {
			arrowUp.setColorFilter(colorFilter);
		}
		if (arrowDown != null) {
			arrowDown.setColorFilter(colorFilter);
		}
		if (arrowLeft != null) {
			arrowLeft.setColorFilter(colorFilter);
		}
		if (arrowRight != null) {
			arrowRight.setColorFilter(colorFilter);
		}
	}
	
	public void setInAnimation(Animation animation) {
		mInAnimation = animation;
	}
	
	public void setOutAnimation(Animation animation) {
		mOutAnimation = animation;
	}
	
	public void setSoftInputMode(int mode) {
		popupWindow.setSoftInputMode(mode);
	}
	
	public interface DismissListener {
		public void onDismiss(ActionSheetPopup popup);
	}

	public interface PopupKeyListener {
		public boolean onKey(ActionSheetPopup popup, DispatcherState dispatcherState, 
				int keyCode, KeyEvent event);
	}

	/**
	 * An inner class, so it needs an enclosing popup instance; it consumes the key's down event
	 * without repeat, then dismisses on the matching up event unless that event is cancelled.
	 */
	public class KeyDismissListener implements PopupKeyListener {
		private final int keyCode;

		public KeyDismissListener(int keyCode) {
			this.keyCode = keyCode;
		}

		@Override
		public boolean onKey(ActionSheetPopup popup,
				DispatcherState dispatcherState, int keyCode, KeyEvent event) {
			boolean result = false;
			if (dispatcherState != null && event.getKeyCode() == this.keyCode) {
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getRepeatCount() == 0) {
					dispatcherState.startTracking(event, this);
					result = true;
				} else if (event.getAction() == KeyEvent.ACTION_UP
						&& dispatcherState.isTracking(event)
						&& !event.isCanceled()) {
					popup.dismiss();
					result = true;
				}
			}
			return result;
		}
	}
	
	/**
	 * Returns the listener that was replaced, so a caller can restore it.
	 */
	public PopupKeyListener setBackKeyCode(int keyCode) {
		return replaceKeyListener(new KeyDismissListener(keyCode));
	}

	/**
	 * Returning 0 keeps the border drawable's minimum size from setting a floor when the content
	 * is measured.
	 */
	private class PaddingLayout extends FrameLayout {
		public PaddingLayout(Context context) {
			super(context);
		}
		
		@Override
		protected int getSuggestedMinimumHeight() {
			return 0;
		}
		
		@Override
		protected int getSuggestedMinimumWidth() {
			return 0;
		}
	}
	
	private class PopupContentLayout extends FrameLayout {
        public PopupContentLayout(Context context) {
			super(context);
		}

		@Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            KeyEvent.DispatcherState state = getKeyDispatcherState();
            boolean ret = false;
            if (keyListener != null && keyListener.onKey(ActionSheetPopup.this, state, event.getKeyCode(), event))
            {
            	ret = true;
            }
            else if (state != null) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                            && event.getRepeatCount() == 0) {
                        state.startTracking(event, this);
                        ret = true;
                    } else if (event.getAction() == KeyEvent.ACTION_UP
                            && state.isTracking(event)
                            && !event.isCanceled()) {
                    	dismiss();
                        ret = true;
                    }
                }
            }
            
            if (!ret) {
            	ret = super.dispatchKeyEvent(event);
            }

            return ret;
        }
        
        @Override
        protected void onDetachedFromWindow() {
        	super.onDetachedFromWindow();
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        	// Only non-exact specs are replaced, so the exact size showPopup passes through
        	// measureView still wins.
        	if (fixedSize != null) {
        		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
        			widthMeasureSpec = MeasureSpec.makeMeasureSpec(fixedSize.width(), MeasureSpec.EXACTLY);
        		}
        		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
        			heightMeasureSpec = MeasureSpec.makeMeasureSpec(fixedSize.height(), MeasureSpec.EXACTLY);
        		}
        	}
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        
        @Override
        public Parcelable onSaveInstanceState() {
        	return super.onSaveInstanceState();
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent event) {
			final int x = (int)event.getX();
			final int y = (int)event.getY();
			
			boolean result = false;
			// A touch down outside the view's bounds dismisses the popup; ACTION_OUTSIDE arrives
			// because the window was made outside-touchable in the constructor.
			if ((event.getAction() == MotionEvent.ACTION_DOWN)
					&& ((x < 0) || (x >= getWidth()) || (y < 0) || (y >= getHeight()))) {
				// touch down outside the content
				dismiss();
				result = true;
			} else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
				dismiss();
				result = true;
			} else {
				result = super.onTouchEvent(event);
			}
			return result;
        }

		@Override
		public void sendAccessibilityEvent(int eventType) {
			// Accessibility events are sent from the shadow frame that holds the content, if it
			// exists.
			if (popupLayout != null) {
				popupLayout.sendAccessibilityEvent(eventType);
			} else {
				super.sendAccessibilityEvent(eventType);
			}
		}
	}
	
	/**
	 * Only this direction gets a rect, so it is chosen even when the content does not fit.
	 */
	public void setPreferredDirection(int direction) {
		setDirectionPriority(new int[]{direction});
	}
}
