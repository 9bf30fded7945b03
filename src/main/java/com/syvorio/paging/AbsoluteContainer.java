/*
 * A view group that places itself and its children at absolute pixel offsets kept in
 * AbsoluteLayoutParams, and can move or resize itself at once or by animation. Move and resize
 * calls write the new box into the view's own params and lay the view out immediately. Animated
 * calls start one of two ScrollAnimators and set a private draw flag; each computeScroll then
 * advances both animators and applies the current size and centre. Measuring fills in each child's
 * layoutWidth/layoutHeight while they are still unset, and layout places children at padding plus
 * their x and y. A touch-down records the touch offset from the centre, so later drag calls keep
 * that point under the finger.
 */
package com.syvorio.paging;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.syvorio.lib.util.reflect.ReflectField;
import com.syvorio.reflect.Reflection;

public class AbsoluteContainer extends ViewGroup {
    /**
     * Bit ORed into the reflected private flags by markAnimating.
     */
    static final int DRAW_ANIMATION = 0x40;
    
	/**
	 * Defaults that init copies into movingDuration and resizingDuration, which are passed to the
	 * animators' startScroll.
	 */
	static final int DEFAULT_MOVING_DURATION = 500;
	static final int DEFAULT_RESIZING_DURATION = 250;
	
    /**
     * Reflective handle to the int field mPrivateFlags, resolved once when the class loads and
     * shared by every instance.
     */
    static ReflectField privateFlagsField = Reflection.findField("mPrivateFlags")
		.ofType(Integer.TYPE)
    	.inClass(AbsoluteContainer.class);
    
    /**
     * positionScroller animates the centre point and sizeScroller animates width and height; each
     * packs its pair into the animator's X and Y values.
     */
    ScrollAnimator positionScroller,sizeScroller;
    
    /**
     * Last centre point and size read from the animators, also set as the start values when an
     * animation begins.
     */
    int scrollX,scrollY;
    int currentWidth, currentHeight;
    /**
     * Set when an animation starts and cleared in updateScrolls once its animator stops, which is
     * when the matching end hook runs.
     */
    boolean positionAnimating,sizeAnimating;
    
    int movingDuration,resizingDuration;
    /**
     * Distance from the view's centre to the touch point, subtracted by dragTo and animateDragTo.
     */
    int touchOffsetX,touchOffsetY;
    
    boolean draggable;
	
	/**
	 * Advances both animators one step: size first, then position, so moveCenterTo turns the
	 * centre into a top-left corner using the new width and height. While either is running it
	 * re-marks the view for drawing, so another frame is drawn and computeScroll runs again.
	 */
	private boolean updateScrolls() {
		boolean animating = false;
		
		if (sizeScroller.computeScrollOffset()) {
			currentWidth = sizeScroller.getCurrX();
			currentHeight = sizeScroller.getCurrY();
			resizeTo(currentWidth, currentHeight);
			animating = true;
		}
		else{
			// Clearing the flag makes the end hook fire once per started animation rather than on
			// every later frame.
			if (sizeAnimating) {
				sizeAnimating = false;
				onSizeAnimationEnd();
			}
		}

		if (positionScroller.computeScrollOffset()) {
			scrollX = positionScroller.getCurrX();
			scrollY = positionScroller.getCurrY();
			moveCenterTo(scrollX, scrollY);
			animating = true;
		}
		else if (positionAnimating) {
			positionAnimating = false;
			onPositionAnimationEnd();
		}
		
		if(animating){
			markAnimating();
		}
		
		return animating;
	}

	// sets the view's private draw-animation flag so drawing keeps going while animating
	private void markAnimating() {
		// The OR keeps the other flag bits; invalidate schedules the redraw during which
		// computeScroll advances the animators.
		privateFlagsField.set(this, ((Integer)privateFlagsField.get(this)) | DRAW_ANIMATION);
		invalidate();
	}

	private void init(Context context) {
		// Gives the view AbsoluteLayoutParams from construction, so the casts in the move and size
		// methods work before it is added to a parent.
		setLayoutParams(generateDefaultLayoutParams());
		movingDuration = DEFAULT_MOVING_DURATION;
		resizingDuration = DEFAULT_RESIZING_DURATION;
		positionScroller = new ScrollAnimator(context);
		sizeScroller = new ScrollAnimator(context);
		draggable = true;
	}
	
	public void setTouchOffset(int offsetX,int offsetY){
		touchOffsetX = offsetX;
		touchOffsetY = offsetY;
	}
	
	/**
	 * Converts a centre point to a top-left corner with the current layout size: width 100 and cx
	 * 300 give lp.x 250. Returns false and skips layout when the position is unchanged.
	 */
	public boolean moveCenterTo(int cx,int cy){
		AbsoluteLayoutParams lp = (AbsoluteLayoutParams) getLayoutParams();
		cx -= lp.layoutWidth >> 1;
		cy -= lp.layoutHeight >> 1;
		if(lp.x != cx || lp.y != cy){
			lp.x = cx;
			lp.y = cy;
			applyLayoutParams(lp);
			return true;
		}
		else{
			return false;
		}
	}
	
	public boolean moveTo(int x,int y){
		AbsoluteLayoutParams lp = (AbsoluteLayoutParams) getLayoutParams();
		if(lp.x != x || lp.y != y){
			lp.x = x;
			lp.y = y;
			applyLayoutParams(lp);
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Returns false only when both deltas are zero.
	 */
	public boolean moveBy(int dx,int dy){
		AbsoluteLayoutParams lp = (AbsoluteLayoutParams) getLayoutParams();
		if(dx != 0 || dy != 0){
			lp.x += dx;
			lp.y += dy;
			applyLayoutParams(lp);
			return true;
		}
		else{
			return false;
		}
	}
	
	public void translateCenterBy(int dx,int dy){
		animateCenterTo(getCenterX() + dx, getCenterY() + dy);
	}
	
	/**
	 * Changes size while keeping the top-left corner fixed, unlike resizeTo.
	 */
	public boolean setLayoutSize(int w,int h){
		AbsoluteLayoutParams lp = (AbsoluteLayoutParams) getLayoutParams();
		if(lp.layoutWidth != w || lp.layoutHeight != h){
			lp.layoutWidth = w;
			lp.layoutHeight = h;
			applyLayoutParams(lp);
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Keeps the centre fixed by shifting the corner by half the size change: shrinking the width
	 * from 100 to 60 adds 20 to lp.x. The shift rounds down, so growing from 100 to 101 moves the
	 * centre left by one pixel.
	 */
	public boolean resizeTo(int w,int h){
		AbsoluteLayoutParams lp = (AbsoluteLayoutParams) getLayoutParams();
		if(lp.layoutWidth != w || lp.layoutHeight != h){
			lp.x += (lp.layoutWidth - w) >> 1;
			lp.y += (lp.layoutHeight - h) >> 1;
			lp.layoutWidth = w;
			lp.layoutHeight = h;
			applyLayoutParams(lp);
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Animates from the current layout size to w by h; each frame resizeTo applies the step, so
	 * the centre stays put while the size changes.
	 */
	public void animateResizeTo(int w, int h) {
		AbsoluteLayoutParams lp = (AbsoluteLayoutParams) getLayoutParams();
		sizeAnimating = true;
		sizeScroller.forceFinished(false);
		currentWidth = lp.layoutWidth;
		currentHeight = lp.layoutHeight;
		int dw = w - currentWidth;
		int dh = h - currentHeight;
		
		sizeScroller.startScroll(currentWidth, currentHeight, dw, dh,resizingDuration);
		markAnimating();
	}

	/**
	 * Starts from the current centre, so a new call replaces an earlier position animation from
	 * wherever it had reached.
	 */
	public void animateCenterTo(int cx, int cy) {
		positionAnimating = true;
		positionScroller.forceFinished(true);
		AbsoluteLayoutParams lp = (AbsoluteLayoutParams) getLayoutParams();
		scrollX = lp.x + (lp.layoutWidth >> 1);
		scrollY = lp.y + (lp.layoutHeight >> 1);
		int dx = cx - scrollX;
		int dy = cy - scrollY;
		
		positionScroller.startScroll(scrollX, scrollY, dx, dy, movingDuration);
		markAnimating();
	}
	
	/**
	 * Takes a target top-left corner and turns it into a centre using the size at call time.
	 */
	public void animateTo(int x,int y){
		AbsoluteLayoutParams lp = (AbsoluteLayoutParams) getLayoutParams();
		animateCenterTo(x + (lp.layoutWidth>>1), y + (lp.layoutHeight>>1));
	}
	
	/**
	 * Subtracting the stored offset keeps the grabbed spot under the finger: width 100 and a
	 * touch-down at 70 give offset 20, so dragging to 300 puts the centre at 280.
	 */
	public boolean dragTo(int x,int y){
		return moveCenterTo(x - touchOffsetX, y - touchOffsetY);
	}
	
	public void animateDragTo(int x,int y){
		animateCenterTo(x - touchOffsetX, y - touchOffsetY);
	}
	
	/**
	 * Positions this view directly from its params without waiting for the parent's layout pass.
	 */
	protected final void applyLayoutParams(AbsoluteLayoutParams lp){
		layout(lp.x, lp.y, lp.x + lp.layoutWidth, lp.y + lp.layoutHeight);
	}

    public AbsoluteContainer(Context context) {
        super(context);
        init(context);
    }

    public AbsoluteContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AbsoluteContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    /**
     * Only AbsoluteContainer children are accepted, and each sets its own AbsoluteLayoutParams in
     * init, which onMeasure and onLayout cast to.
     */
    public void addChild(AbsoluteContainer child){
    	addView(child);
    }
    
    public void setDraggable(boolean val){
    	draggable = val;
    }
    

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof AbsoluteLayoutParams;
    }

    @Override
    public void computeScroll() {
		super.computeScroll();
		updateScrolls();
	}
    
    /**
     * Returns true whether or not anything changed.
     */
    public boolean setBounds(int x, int y, int width, int height) {
		AbsoluteLayoutParams lp = (AbsoluteLayoutParams)getLayoutParams();
		if(lp.x != x || lp.y != y || lp.layoutWidth != width || lp.layoutHeight != height){
			lp.x = x;
			lp.y = y;
			lp.layoutWidth = width;
			lp.layoutHeight = height;
			applyLayoutParams(lp);
		}
		return true;
	}
    
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // x and y start at 0 and layoutWidth/layoutHeight at -1 until the first measure.
        return new AbsoluteLayoutParams(0, 0, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new AbsoluteLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new AbsoluteLayoutParams(p);
    }
    
    public int getLayoutX(){
    	return ((AbsoluteLayoutParams)getLayoutParams()).x;
    }
    
    public int getLayoutY(){
    	return ((AbsoluteLayoutParams)getLayoutParams()).y;
    }

    /**
     * width and height keep the requested size or WRAP_CONTENT/MATCH_PARENT, while layoutWidth and
     * layoutHeight hold the pixel size used for layout; x and y are offsets inside the parent's
     * padding.
     */
    public static class AbsoluteLayoutParams extends ViewGroup.LayoutParams {
        public int x;
        public int y;
        public int layoutWidth;
        public int layoutHeight;

        public AbsoluteLayoutParams(int w, int h) {
            super(w, h);
            x = 0;
            y = 0;
            layoutWidth = -1;
            layoutHeight = -1;
        }

        public AbsoluteLayoutParams(int x, int y, int w, int h) {
            super(w, h);
            this.x = x;
            this.y = y;
            layoutWidth = -1;
            layoutHeight = -1;
        }

        /**
         * These constructors leave layoutWidth and layoutHeight at -1, which the first onMeasure
         * replaces.
         */
        public AbsoluteLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            layoutWidth = -1;
            layoutHeight = -1;
        }

        public AbsoluteLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            layoutWidth = -1;
            layoutHeight = -1;
        }
        
        /**
         * FILL_PARENT has the same value as MATCH_PARENT, so both print as match-parent.
         */
        protected static String sizeToString(int size) {
            if (size == WRAP_CONTENT) {
                return "wrap-content";
            }
            if (size == FILL_PARENT) {
                return "match-parent";
            }
            return String.valueOf(size);
        }
        
        @Override
        public String debug(String output) {
            // Prints the requested width and height, not layoutWidth and layoutHeight.
            return output + "AbsoluteContainer.LayoutParams={width=" +
                    sizeToString(width) + ", height=" + sizeToString(height) +
            				" x=" + x + " y=" + y + "}";
        }
    }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Visible children are placed at their own x and y plus this view's padding and sized by
		// layoutWidth/layoutHeight rather than their measured size.
		final int count = getChildCount();
		int left = getPaddingLeft();
		int top = getPaddingTop();

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				AbsoluteLayoutParams lp = (AbsoluteLayoutParams) child
						.getLayoutParams();
				int childLeft = left + lp.x;
				int childTop = top + lp.y;

				child.layout(childLeft, childTop, childLeft + lp.layoutWidth, childTop
						+ lp.layoutHeight);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = 0;
		int maxHeight = 0;
		
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;

			// Each child is measured on every pass, but its measured size is only used while
			// layoutWidth or layoutHeight is still negative.
			measureChild(child, widthMeasureSpec, heightMeasureSpec);

			AbsoluteLayoutParams lp = (AbsoluteLayoutParams) child
					.getLayoutParams();
			
			// Set once: a positive requested width wins, otherwise WRAP_CONTENT or MATCH_PARENT
			// fall back to the measured width, and later passes keep the value.
			if (lp.layoutWidth < 0) {
				if (lp.width > 0) {
					lp.layoutWidth = lp.width;
				}
				else {
					lp.layoutWidth = child.getMeasuredWidth();
				}
			}

			if (lp.layoutHeight < 0) {
				if (lp.height > 0) {
					lp.layoutHeight = lp.height;
				}
				else {
					lp.layoutHeight = child.getMeasuredHeight();
				}
			}
			
			// The content size is the furthest right and bottom edge of any visible child: a child
			// at x 40 with width 100 needs 140.
			int childRight = lp.x + lp.layoutWidth;
			int childBottom = lp.y + lp.layoutHeight;
			
			maxWidth = Math.max(maxWidth, childRight);
			maxHeight = Math.max(maxHeight, childBottom);
		}
		
		// Check against our minimum height and width
		maxHeight = Math.max(maxHeight + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
		maxWidth = Math.max(maxWidth + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
		
		// resolveSize fits the wanted size to the constraints in the parent's measure spec.
		setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec),
				resolveSize(maxHeight, heightMeasureSpec));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		// Records the offset on every press while dragging is enabled; moving the view is left to
		// callers of dragTo or animateDragTo.
		if(action == MotionEvent.ACTION_DOWN && draggable){
			LayoutParams lp = getLayoutParams();
			// The offset is only taken when this view's own params are AbsoluteLayoutParams.
			if(checkLayoutParams(lp)){
				AbsoluteLayoutParams alp = (AbsoluteLayoutParams) lp;
				touchOffsetX = (int) (ev.getX() - (alp.layoutWidth>>1));
				touchOffsetY = (int) (ev.getY() - (alp.layoutHeight>>1));
			}
		}
		return super.onTouchEvent(ev);
	}
	
	/**
	 * Hook for subclasses, called from updateScrolls on the first update after the position
	 * animator stops.
	 */
	protected void onPositionAnimationEnd(){
	}
	
	protected void onSizeAnimationEnd(){
	}
	
	/**
	 * positionAnimating is not cleared here; that happens in updateScrolls.
	 */
	public void stopPositionAnimation(){
		positionScroller.forceFinished(true);
	}
	
	public void stopSizeAnimation(){
		sizeScroller.forceFinished(true);
	}

	/**
	 * True from the start of a position animation until updateScrolls sees it end.
	 */
	public boolean isPositionAnimating() {
		return positionAnimating;
	}

	public boolean isSizeAnimating() {
		return sizeAnimating;
	}

	public int getLayoutWidth() {
		return ((AbsoluteLayoutParams)getLayoutParams()).layoutWidth;
	}

	public int getLayoutHeight() {
		return ((AbsoluteLayoutParams)getLayoutParams()).layoutHeight;
	}

	/**
	 * Uses the same half-size shift as moveCenterTo, so after moveCenterTo(cx, cy) this returns
	 * exactly cx.
	 */
	public int getCenterX() {
		AbsoluteLayoutParams lp = (AbsoluteLayoutParams) getLayoutParams();
		return lp.x + (lp.layoutWidth >> 1);
	}

	public int getCenterY() {
		AbsoluteLayoutParams lp = (AbsoluteLayoutParams) getLayoutParams();
		return lp.y + (lp.layoutHeight >> 1);
	}

}
