/*
 * Lays out its children side by side, each one viewport wide, and scrolls horizontally between
 * them as pages, optionally wrapping from the last page to the first and back. Pages are held in
 * PageWrapper frames, so child indexes double as page indexes. Touches go through
 * onInterceptTouchEvent, where onTouchDown and onTouchMove decide when a drag begins, then through
 * onTouchEvent, where handleDrag moves the scroll and onTouchRelease picks a target when the
 * finger lifts. Every target is animated by the shared mScroller, and computeScroll steps it each
 * frame; once it finishes, computeScroll commits pendingPage as currentPage. drawPages draws only
 * the one or two pages under the viewport and places wrapped neighbours outside the real child
 * range.
 */
package com.syvorio.paging;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Process;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class PagedView extends ViewGroup {
	/**
	 * Marks pendingPage as having no finished animation left for computeScroll to commit.
	 */
	static final int INVALID_SCREEN = -1;
    static final int SNAP_VELOCITY = 50;

	/**
	 * The committed page index. It changes only through setCurrentPage, including the call that
	 * computeScroll makes when an animation ends.
	 */
	int currentPage;
    /**
     * The page an animation is heading to, set by each scroll method and read back by
     * computeScroll once mScroller finishes.
     */
    int pendingPage = INVALID_SCREEN;
	/**
	 * Device-scaled distance, in pixels, a finger must move away from lastMotionX or lastMotionY
	 * before onTouchMove reacts; set in init.
	 */
	int touchSlop;
	
	/**
	 * Both are in pixels per second. The maximum caps the VelocityTracker result, and a release
	 * faster than the minimum counts as a fling.
	 */
	int maxFlingVelocity;
	int minFlingVelocity;
	
    static final float BASELINE_FLING_VELOCITY = 500.f;

    static final float FLING_VELOCITY_INFLUENCE = 0.4f;
    
    /**
     * While touchState is not REST, onInterceptTouchEvent takes the gesture from the pages and
     * onTouchEvent drags and settles the scroll.
     */
    static final int TOUCH_STATE_REST = 0;
    static final int TOUCH_STATE_SCROLLING = 1;
    static final int TOUCH_SLOP = 16;
    	
    float downMotionX;
	float lastMotionX; // lastMotionX and lastMotionY are the respective x and y values of the last MotionEvent we received 
	float lastMotionY;
	int touchState = TOUCH_STATE_REST;
	
	/**
	 * The one Scroller behind every page animation; computeScroll copies its position into the
	 * view's scroll each frame.
	 */
	Scroller mScroller;
	Interpolator scrollInterpolator;
	float lastScrollX;
	
    boolean pendingTap; // set on touch down; cleared once a move cancels the child's pending long press
	boolean wrapAround = true; // scroll past the last page to the first one and back past the first page to the last one
    /**
     * Length of each page animation in milliseconds, applied through Math.max(0, scrollDuration),
     * so a negative value gives an instant jump.
     */
    int scrollDuration = 600;
    
    /**
     * An overshoot curve. Shifting t down by one and adding one back gives o(0) = 0 and o(1) = 1,
     * and any positive tension makes the value pass 1 before it settles.
     */
    protected static class SnapInterpolator implements Interpolator {
        private static final float DEFAULT_TENSION = 1.0f;

        private float tension = DEFAULT_TENSION;

        public SnapInterpolator() {
        }

        public void setDistance(int distance) {
            // Longer snaps get a smaller overshoot: distance 1 gives tension 1.0 and distance 4
            // gives 0.25. Zero or a negative distance falls back to 1.0.
            tension = distance > 0 ? 1.0f / distance : DEFAULT_TENSION;
        }

        public void clearTension() {
            // With zero tension the curve reduces to (t-1)^3 + 1, a plain ease-out that never
            // passes 1.
            tension = 0.0f;
        }

        @Override
        public float getInterpolation(float t) {
            // _o(t) = t * t * ((tension + 1) * t + tension)
            // o(t) = _o(t - 1) + 1
            t -= 1.0f;
            // With tension 1 and t = 0.9, the shifted t is -0.1, giving 0.01 * (2 * -0.1 + 1) + 1
            // = 1.008, just past the target.
            return t * t * ((tension + 1) * t + tension) + 1.0f;
        }
    }
	
	/**
	 * When true, onMeasure also measures GONE children, so they still count toward the largest
	 * size.
	 */
	boolean mMeasureAllChildren = true;
	
	public PagedView(Context context) {
		super(context);
		init(context);
	}
	
	public PagedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
    public void addPage(View page, LayoutParams params) {
		// Each page goes inside a PageWrapper. getPageAt casts every child to PageWrapper, so a
		// view added through plain addView would make that cast fail.
		addView(new PageWrapper(getContext(), page), params);
    }
    
    public void addPage(View page) {
		addView(new PageWrapper(getContext(), page));
    }
    
    /**
     * Set the duration to spend scrolling to the next screen
     */
    public void setScrollDuration(int scrollDuration) {
        this.scrollDuration = scrollDuration;
    }
    
    public int getScrollDuration() {
    	return this.scrollDuration;
    }
    
	public View getPageAt(int index) {
	    // Index is a child index. An index out of range gives a null child and so a
	    // NullPointerException.
	    return ((PageWrapper)getChildAt(index)).getChildAt(0);
	}

	protected int getPageOffset(int index) {
		// Matches onLayout, which puts each child one view width after the previous one: with
		// width 1080, page 2 starts at scroll 2160.
		return getWidth() * index;
	}
	
	/**
	 * Called by setCurrentPage every time a page is committed, whether from a direct call or at
	 * the end of an animation.
	 */
	protected void onPageSelected(int index) {
	    
	}
	
	public int getCurrentPage() {
		return currentPage;
	}
	
	public void setCurrentPage(int page) {
        // Stopping a running animation keeps computeScroll from applying its remaining positions
        // over this jump.
        if (!mScroller.isFinished()) mScroller.abortAnimation();
        
        // Clamps to the real pages, so with 5 pages a request for 7 gives 4. With no children,
        // Math.min gives -1 and Math.max raises it to 0.
        currentPage = Math.max(0, Math.min(page, getChildCount() - 1));
        onPageSelected(currentPage);
		scrollTo(getPageOffset(currentPage), 0);
        invalidate();
	}
	
	public View getCurrentPageView() {
		return getPageAt(currentPage);
	}
	
	protected void onTouchDown(MotionEvent e) {
        final float x = e.getX();
        final float y = e.getY();
        lastMotionX = x;
        lastMotionY = y;
        downMotionX = x;
        pendingTap = true;
        // A touch that lands while an animation is still running starts in SCROLLING, so the
        // intercept takes the gesture straight away.
        touchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
	}
	
	protected void onTouchMove(MotionEvent e) {
        final float x = e.getX();
        final float y = e.getY();
        // lastMotionX moves only once a horizontal move passes the slop. lastMotionY is set only
        // on touch down, so yDiff is always measured from the down point.
        final int xDiff = (int) Math.abs(x - lastMotionX);
        final int yDiff = (int) Math.abs(y - lastMotionY);
        
        final boolean xMoved = xDiff > touchSlop;
        final boolean yMoved = yDiff > touchSlop;

        // Movement past the slop on either axis cancels the page's long press, but only horizontal
        // movement starts a scroll.
        if (xMoved || yMoved) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);

            if (xMoved) {
                // Scroll if the user moved far enough along the X axis
                touchState = TOUCH_STATE_SCROLLING;
                lastMotionX = x;
        		// Both neighbouring pages are named here, since the drag may go either way.
        		preparePages(currentPage - 1, currentPage + 1);
            }
            if (pendingTap) {
            	pendingTap = false;
            	getChildAt(currentPage).cancelLongPress();
            }
        }
	}
	
	/**
	 * Runs for an up or cancel seen by the intercept and puts the gesture back at rest.
	 */
	protected void onTouchEnd(MotionEvent e) {
	    onScrollSettled();
	    touchState = TOUCH_STATE_REST;
	    pendingTap = false;
	}
	
	private void onScrollSettled() {}
	
	/**
	 * Hooks for subclasses. onScrollComplete runs after computeScroll commits a page, and
	 * onWrapForward or onWrapBackward runs just before a wrap animation starts.
	 */
	protected void onScrollComplete() {}
	
	protected void onWrapForward() {}

	protected void onWrapBackward() {}

	
	private void snapToNearestPage() {
        final int screenWidth = getWidth();
        // Rounds to the nearest page: with width 1000, scroll 1600 gives (1600 + 500) / 1000 = 2.
        // Scroll -700 gives -200 / 1000 = 0 because integer division truncates; scrollToPage also
        // clamps.
        final int whichPage = (getScrollX() + (screenWidth / 2)) / screenWidth;

		scrollToPage(whichPage, 0, true);
	}

	
	
    @Override
    public void computeScroll() {
        // Called during drawing. While mScroller runs, the position is applied and another frame
        // is requested. After it ends, pendingPage is committed only once, because it is reset to
        // INVALID_SCREEN.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            invalidate();
        } else if (pendingPage != INVALID_SCREEN) {
            currentPage = Math.max(0, Math.min(pendingPage, getChildCount() - 1));
            // A wrap animation ends outside the real pages, at -width or just past the last page.
            // Here setCurrentPage jumps to the real offset of the committed page, which shows the
            // same content that drawPages painted as the wrapped copy.
            setCurrentPage(currentPage);
            pendingPage = INVALID_SCREEN;
            onScrollSettled();
            onScrollComplete();
        }
    }
	
    private void preparePages(int fromPage, int toPage) {
    }

    /**
     * Slots -1 and childCount are wrap positions. With 3 pages of width 1000, slot -1 shifts the
     * last child (2000..3000) by -3000 so it covers -1000..0. A slot past the end shifts child 0
     * by 3000 so it covers 3000..4000.
     */
    protected void drawPage(Canvas canvas, int whichPage, long drawingTime) {
    	int pageCount = getChildCount() - 1;

    	if (whichPage < 0) { // wrap: draw the last page left of the first one
    		View page = getChildAt(pageCount);
    		final int offsetX = -(page.getLeft() + page.getWidth());
    		canvas.save();
    		canvas.translate(offsetX, 0);
    		drawChild(canvas, page, drawingTime);
    		canvas.restore();
    	} else if (whichPage > pageCount) { // wrap: draw the first page right of the last one
    		View page = getChildAt(pageCount);
    		final int offsetX = page.getLeft() + page.getWidth();
    		canvas.save();
    		canvas.translate(offsetX, 0);
    		drawChild(canvas, getChildAt(0), drawingTime);
    		canvas.restore();
    	}		
    	else {
            drawChild(canvas, getChildAt(whichPage), drawingTime);
    	}		
    }
	
    protected void drawPages(Canvas canvas, long drawingTime) {
    	// d is the scroll position in page widths. With width 1000, scroll 1500 gives d = 1.5 and
    	// draws pages 1 and 2. Scroll -400 gives startX -1, which draws the wrapped last page and
    	// page 0.
    	float d = (float)getScrollX() / getWidth();
        final int startX = (d < 0) ? -1 : (int) d;
        final int endX = startX + 1;

        int childCount = getChildCount();
        if (wrapAround && startX < 0) {
            drawPage(canvas, -1, drawingTime);
        } else if (startX >= 0 && startX < childCount) {
        	drawPage(canvas, startX, drawingTime);
        }

        if(childCount > 1) {
	        // A whole-number d means the viewport shows one page exactly. The exception is d ==
	        // childCount, where a forward wrap has ended and the copy of page 0 fills the view.
	        if (d != startX) {
	            if (endX < childCount) {
		        	drawPage(canvas, endX, drawingTime);
		        }
	            else if (wrapAround) {
		        	// With 3 pages at scroll 2500, endX is 3, which equals childCount, so the copy
		        	// of page 0 is drawn to the right of page 2.
		        	drawPage(canvas, childCount, drawingTime);
	        	}
	        } else {
	        	if(wrapAround && d == childCount) {
		        	drawPage(canvas, childCount, drawingTime);
	        	}
	        }
        }
    }
	
    @Override
    protected void dispatchDraw(Canvas canvas) {
    	if (getChildCount() > 0) {
    	    final long drawingTime = getDrawingTime();
    	    final int width = getWidth();
    	    final int height = getHeight();
    	    float d = getScrollX();
    	    
    	    // The canvas is already shifted by the scroll, so this rectangle is the visible area;
    	    // it stops wrapped copies from painting outside the view.
    	    canvas.clipRect(d, 0, width + d, height);

	        drawPages(canvas, drawingTime);

	        final boolean restore = false;
	        if (restore) {
	            canvas.restoreToCount(0/*restoreCount*/);
	        }
    	}
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Each visible child gets the full view width, placed edge to edge from 0. GONE children
        // take no slot, so the offsets from getPageOffset line up only when no child is GONE.
        int childLeft = 0;

        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            // Child ids are reset to their index on every layout.
            child.setId(i);
            if (child.getVisibility() != View.GONE) {
                final int childWidth = right - left;
                child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
                childLeft += childWidth;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int maxChildWidth = 0;
        int maxChildHeight = 0;

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (mMeasureAllChildren || child.getVisibility() != GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                maxChildWidth = Math.max(maxChildWidth, child.getMeasuredWidth());
                maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());            	
            }
        }

        // Add padding, then check against our minimum height and width
        maxChildWidth = maxChildWidth + getPaddingLeft() + getPaddingRight();
        
        // The size is the largest child plus padding, but never less than the suggested minimum,
        // and it is then resolved against the parent's specs.
        maxChildHeight = Math.max(maxChildHeight + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());

        setMeasuredDimension(resolveSize(Math.max(maxChildWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(maxChildHeight, heightMeasureSpec));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        // Once a drag has begun, move events are taken right away with no further slop checks.
        if ((action == MotionEvent.ACTION_MOVE) &&
                (touchState != TOUCH_STATE_REST)) return true;

		// Created on first use and recycled in onTouchRelease, so each gesture starts with a fresh
		// tracker.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                {
                    onTouchDown(ev);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                {
                	onTouchEnd(ev);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                {
                    onTouchMove(ev);
                }
                break;
        }

        // Returning true sends the rest of the gesture to onTouchEvent and cancels it for the page
        // underneath.
        return touchState != TOUCH_STATE_REST;    	
    }
    private static final String TAG = "XXX";
    
	VelocityTracker mVelocityTracker; // computes the finger's instantaneous velocity (in pixels per second) during motion
                                      // we ask for a pointer's velocity only after adding the current movement to the tracker.
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        
    	if (mVelocityTracker == null) {
    		mVelocityTracker = VelocityTracker.obtain();
    	}
    	mVelocityTracker.addMovement(ev);
    	
Log.i(TAG, "onTouchEvent: action = " + action);
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }

                lastMotionX = ev.getX();
                downMotionX = ev.getX();
                
        		// A touch that catches a running animation is already SCROLLING from onTouchDown,
        		// so the pages on either side are named before dragging.
        		if (touchState == TOUCH_STATE_SCROLLING) {
        			preparePages(currentPage - 1, currentPage + 1);
        		}
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a release after a drag chooses a page; a tap that never passed the slop
                // leaves the scroll where it is.
                if (touchState == TOUCH_STATE_SCROLLING) {
                	onTouchRelease(ev);
                }
                touchState = TOUCH_STATE_REST;
                
                break;
                
            case MotionEvent.ACTION_MOVE:
                if (touchState == TOUCH_STATE_SCROLLING) {
                	handleDrag(ev);
                }
        }

        // Always consuming the event keeps later events of the gesture coming to this view.
        return true;
    }
    
    /**
     * Handles scrolling between pages
     */
    private void handleDrag(MotionEvent ev) {
        final float x = ev.getX();
        
        // Calculate the distance moved
        final int deltaX = (int)(lastMotionX - x);
        lastMotionX = x;

        int scrollX = getScrollX();
        if (deltaX < 0) {
        	// A backward move first stops exactly at 0. Once the scroll is at or below 0, it moves
        	// freely into the negative region where the wrapped last page is drawn.
        	if(scrollX > 0) {
	            scrollBy(Math.max(-scrollX, deltaX), 0);
        	}
        	else {
	            scrollBy(deltaX, 0);        		
        	}
            invalidate();
        } else if (deltaX > 0) {
        	View layoutChild = getChildAt(getChildCount() - 1);
        	// maxPanelWidth is the room left before the last page's right edge reaches the
        	// viewport's right edge. With 3 pages of width 1000 at scroll 1900, it is 100, so a
        	// delta of 150 stops at 2000; later moves then pass the end freely.
        	int maxPanelWidth = layoutChild.getRight() - scrollX - getWidth();

        	if(maxPanelWidth > 0) {
        		scrollBy(Math.min(maxPanelWidth, deltaX), 0);
        	}
        	else {
        		scrollBy(deltaX, 0);
        	}
            invalidate();
        } else {
            awakenScrollBars();
        }
    }
    
    /**
     * Scrolling logic on releasing the touch
     */
    private void onTouchRelease(MotionEvent ev) {
		int pageIndex = getChildCount() - 1;

    	/*
         * Whether or not we are moving the screen is based on how fast the user moved his finger
         * as well as on the distance
         */

        final VelocityTracker velocityTracker = mVelocityTracker;
        // Asks for velocity in pixels per second, capped at maxFlingVelocity.
        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

        int velocityX = (int) velocityTracker.getXVelocity();
        
        boolean snap = false;
        if (Math.abs(velocityX) > minFlingVelocity) {
        	snap = true;
        }

        final int width = getWidth();

        // For scrollX above -width this is the page whose left edge is at or left of the viewport:
        // width 1000 and scroll 1300 give 1, and scroll -300 gives -1.
        int whichPage = (getScrollX() + width) / width - 1;
        
        // A positive velocity is a rightward fling toward earlier pages. It moves back one page
        // only if the viewport has already crossed the current page's left edge; otherwise the
        // scroll returns to the current page.
        if (snap && velocityX > 0) {
        	// Don't fling across screens, at most single screen.
            if (whichPage < currentPage) {
                // From page 0 with wrapping on, the animation runs to the wrapped copy of the last
                // page. With wrapping off, page -1 is clamped to 0 by scrollToPage.
                if(wrapAround && currentPage <= 0) {
                    if(wrapAround && currentPage == 0) {
                        onWrapBackward();
                        scrollBackwardWrap(pageIndex, 0, true);
                    }                         
                }
                else {
                	scrollToPage(currentPage - 1, 0, true);
                }
            } else {
            	scrollToPage(currentPage, velocityX, true);
            }
        } else if (snap && velocityX < 0) {
            // Don't fling across screens, at most single screen.
            if (whichPage >= currentPage) {
                // From the last page with wrapping on, the animation runs past the end, where
                // drawPages shows a copy of page 0.
                if(wrapAround && currentPage >= pageIndex) {
                    if(wrapAround && currentPage == pageIndex) {
                        onWrapForward();
                        scrollForwardWrap(0, 0, true);
                    }                         
                }
                else {
                	scrollToPage(currentPage + 1, 0, true);
                }
            } else {
            	scrollToPage(currentPage, velocityX, true);
            }
        } else {
            snapToNearestPage();
        }
        
        // The tracker is dropped after each release; the next touch event creates a new one.
        if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
    }
    
	private void scrollToPage(int whichPage, int velocity, boolean settle) {
	    // The target is clamped to the real pages, then stored in pendingPage for computeScroll to
	    // commit when the animation ends.
	    whichPage = Math.max(0, Math.min(whichPage, getChildCount() - 1));

	    preparePages(currentPage, whichPage);
		pendingPage = whichPage;

		final View focusedChild = getFocusedChild();
		// Focus is cleared only when the outgoing page holds it, so focus does not stay on a page
		// that is sliding off screen.
		if (focusedChild != null && whichPage != currentPage && focusedChild == getChildAt(currentPage)) {
	        focusedChild.clearFocus();
		}

	    // Kept at 1 or more, so setDistance never gets zero, even when snapping back to the
	    // current page.
	    final int whichPageSpan =  Math.max(1, Math.abs(whichPage - currentPage));
	    
		// The animation starts from the present scroll: width 1000, target page 2 and scroll 1700
		// give a delta of 300.
		final int delta = getPageOffset(whichPage) - getScrollX();
		int duration = (whichPageSpan + 1) * 100;

        if (!mScroller.isFinished()) mScroller.abortAnimation();

        // Tension is set only when scrollInterpolator is a SnapInterpolator; init sets it to a
        // DecelerateInterpolator.
        if (scrollInterpolator instanceof SnapInterpolator) {
            SnapInterpolator interpolator = (SnapInterpolator) scrollInterpolator;
            if (settle) {
                interpolator.setDistance(whichPageSpan);
            } else {
                interpolator.clearTension();
            }
        }
        
        velocity = Math.abs(velocity);
        if (velocity > 0) {
        	duration = (int)(duration / (velocity / BASELINE_FLING_VELOCITY) * FLING_VELOCITY_INFLUENCE + duration);
        } else {
            duration += 100;
        }

        // the configured scroll duration is what the animation uses
        duration = Math.max(0, scrollDuration);
        awakenScrollBars(duration);
        mScroller.startScroll(getScrollX(), 0, delta, 0, duration);
		
        invalidate();
	}
    
    /**
     * Scrolling logic from first to last screen
     */
	private void scrollBackwardWrap(int whichPage, int velocity, boolean settle) {
	    whichPage = Math.max(0, Math.min(whichPage, getChildCount() - 1));

	    preparePages(currentPage, whichPage);
		pendingPage = whichPage;

		final View focusedChild = getFocusedChild();
		if (focusedChild != null && whichPage != currentPage && focusedChild == getChildAt(currentPage)) {
	        focusedChild.clearFocus();
		}

	    final int whichPageSpan =  Math.max(1, Math.abs(whichPage - currentPage));
	    
		// With width 1000 and scroll -200, the delta is 0 - 1000 + 200 = -800, so the animation
		// ends at -1000.
		final int delta = getPageOffset(0) - getChildAt(whichPage).getWidth() - getScrollX();
    	
		int duration = (whichPageSpan + 1) * 100;

        if (!mScroller.isFinished()) mScroller.abortAnimation();

        if (scrollInterpolator instanceof SnapInterpolator) {
            SnapInterpolator interpolator = (SnapInterpolator) scrollInterpolator;
            if (settle) {
                interpolator.setDistance(whichPageSpan);
            } else {
                interpolator.clearTension();
            }
        }
        
        velocity = Math.abs(velocity);
        if (velocity > 0) {
        	duration = (int)(duration / (velocity / BASELINE_FLING_VELOCITY) * FLING_VELOCITY_INFLUENCE + duration);
        } else {
            duration += 100;
        }

        duration = Math.max(0, scrollDuration);
        awakenScrollBars(duration);
        mScroller.startScroll(getScrollX(), 0, delta, 0, duration);
		
        invalidate();
	}
	
    /**
     * Scrolling logic beyond last screen
     */
	private void scrollForwardWrap(int whichPage, int velocity, boolean settle) {
	    whichPage = Math.max(0, Math.min(whichPage, getChildCount() - 1));

	    preparePages(currentPage, whichPage);
		pendingPage = whichPage;

		final View focusedChild = getFocusedChild();
		if (focusedChild != null && whichPage != currentPage && focusedChild == getChildAt(currentPage)) {
	        focusedChild.clearFocus();
		}

	    final int whichPageSpan =  Math.max(1, Math.abs(whichPage - currentPage));
	    
		// With 3 pages of width 1000 on page 2 at scroll 2300, the offset is 3000 and the delta is
		// 700, so d in drawPages ends at exactly childCount.
		final int offset = getPageOffset(currentPage) + getChildAt(currentPage).getWidth();
		final int delta = offset - getScrollX();
    	int duration = (whichPageSpan + 1) * 100;

        if (!mScroller.isFinished()) mScroller.abortAnimation();

        if (scrollInterpolator instanceof SnapInterpolator) {
            SnapInterpolator interpolator = (SnapInterpolator) scrollInterpolator;
            if (settle) {
                interpolator.setDistance(whichPageSpan);
            } else {
                interpolator.clearTension();
            }
        }
        
        velocity = Math.abs(velocity);
        if (velocity > 0) {
        	duration = (int)(duration / (velocity / BASELINE_FLING_VELOCITY) * FLING_VELOCITY_INFLUENCE + duration);
        } else {
            duration += 100;
        }

        duration = Math.max(0, scrollDuration);
        awakenScrollBars(duration);

        mScroller.startScroll(getScrollX(), 0, delta, 0, duration);
		
        invalidate();
	}
    
	
	public int getPreviousPageIndex() {
		// Wraps whatever wrapAround holds: page 0 gives the last index. With no children, the
		// result is -1.
		int ret = currentPage - 1;
		
		if(ret < 0) {
			ret = getChildCount() - 1;
		}
		
		return ret;
	}

	public View getPreviousPage() {
		return getPageAt(getPreviousPageIndex());
	}
	
	public int getNextPageIndex() {
		// The last page wraps to 0. With no children, 1 >= 0 also gives 0.
		int ret = (currentPage + 1);
		
		if(ret >= getChildCount()) {
			ret = 0;
		}
		
		return ret;
	}

	public View getNextPage() {
		return getPageAt(getNextPageIndex());
	}
	
	public boolean scrollToNext() {
		int pageIndex = getChildCount() - 1;
        // Returns false only when wrapping is on and currentPage is past the last index, as with
        // no children. With wrapping off on the last page, scrollToPage clamps the target to the
        // same page and the method still returns true.
        if(wrapAround && currentPage >= pageIndex) {
            if(wrapAround && currentPage == pageIndex) {
                onWrapForward();
                scrollForwardWrap(0, 0, true);
        		return true;
            }                         
        }
        else {
        	scrollToPage(currentPage + 1, 0, true);
    	    return true;
        }

        return false;
	}
	
	public boolean scrollToPrevious() {
		int pageIndex = getChildCount() - 1;

		// Mirrors scrollToNext: from page 0 with wrapping on it wraps to the last page, and with
		// wrapping off the clamp keeps page 0 and still returns true.
		if(wrapAround && currentPage <= 0) {
            if(wrapAround && currentPage == 0) {
                onWrapBackward();
                scrollBackwardWrap(pageIndex, 0, true);
                return true;
            }                         
        }
        else {
        	scrollToPage(currentPage - 1, 0, true);
    	    return true;
        }
        
        return false;
	}

	private void init(Context ctx) {
		scrollInterpolator = new DecelerateInterpolator();
		// mScroller gets this interpolator when it is built, so every page animation follows its
		// curve.
		mScroller = new Scroller(ctx, scrollInterpolator);

		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		touchSlop = configuration.getScaledTouchSlop();
		
		// Input View-specific constants
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}
	
    /**
     * Holds one page in a frame. Its onTouchEvent consumes every touch that reaches it, so the
     * gesture stays with the page until onInterceptTouchEvent takes it over.
     */
    class PageWrapper extends FrameLayout {
        public PageWrapper(Context context, View view) {
            super(context);
        	addView(view);
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return true;
        }
    }

}
