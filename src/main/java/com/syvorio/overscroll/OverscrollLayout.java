/*
 * Hosts one web view in a frame layout and lets it be dragged past the edges of its content, with
 * a shadow drawn in the gap and a bounce back on release. The nested web view's touch handler
 * decides which axes a drag moves and scrolls this parent layout by half the finger travel once
 * the content is at an edge. The layout's own scroll offset is the overscroll state that both
 * classes share. On finger up the web view calls startScroll, which starts a Scroller animation
 * that computeScroll follows back to zero. The shadow drawables are loaded by name through
 * ResourceManager, so a finder that resolves them must be registered before any constructor runs.
 */
package com.syvorio.overscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.syvorio.resource.ResourceManager;

public class OverscrollLayout extends FrameLayout {
    float lastX;
    float lastY;
    private OverscrollWebView webView;
    /**
     * Drives the bounce-back animation; computeScroll reads it on each frame while it is running.
     */
    private Scroller scroller;
    private Drawable topShadow;
    private Drawable bottomShadow;
    private Drawable leftShadow;
    private Drawable rightShadow;

    /**
     * Intrinsic shadow sizes are cached once; dispatchDraw uses them both to place each shadow and
     * to stretch the other shadows so they meet at the corners.
     */
    private int topShadowHeight;
    private int bottomShadowHeight;
    private int leftShadowWidth;
    private int rightShadowWidth;

    /**
     * Shared by every constructor. The web view it creates is the layout's only child.
     */
    private void init(Context context) {
        scroller = new Scroller(getContext());
        
        setBackgroundDrawable(ResourceManager.getDrawable("overscrollwebview_window_background"));
        
        topShadow = ResourceManager.getDrawable("overscrollwebview_top_edge_outer_shadow");
        topShadowHeight = topShadow.getIntrinsicHeight();
        bottomShadow = ResourceManager.getDrawable("overscrollwebview_bottom_edge_outer_shadow");
        bottomShadowHeight = bottomShadow.getIntrinsicHeight();
        leftShadow = ResourceManager.getDrawable("overscrollwebview_left_edge_outer_shadow");
        leftShadowWidth = leftShadow.getIntrinsicWidth();
        rightShadow = ResourceManager.getDrawable("overscrollwebview_right_edge_outer_shadow");
        rightShadowWidth = rightShadow.getIntrinsicWidth();

        // The web view's touch handler casts its parent to this class, which holds because the web
        // view is created and added only here.
        webView = new OverscrollWebView(context);
        addView(webView);
    }

    public OverscrollLayout(Context context) {
        super(context);

        init(context);
    }

    public OverscrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }
    
    public OverscrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    /**
     * While the scroller is still animating, the layout moves to the current point and
     * invalidates, which asks for another frame and so another call here. When computeScrollOffset
     * reports the animation finished, the loop stops.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();

        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
    }

    /**
     * The canvas is already offset by this layout's scroll, so shadows placed around the web
     * view's bounds move with it. A negative scrollX moves the children right and uncovers the
     * left side. For example, scrollX = -30 uncovers a 30 px strip, and the left shadow fills
     * [left - leftShadowWidth, left].
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        int left = webView.getLeft();
        int right = webView.getRight();
        int top = webView.getTop();
        int bottom = webView.getBottom();
        int scrollX = getScrollX();
        int scrollY = getScrollY();

        // At most one horizontal and one vertical shadow is drawn. The side shadows extend by the
        // top and bottom shadow heights so they cover the corners.
        if (scrollX < 0) {
            leftShadow.setBounds( left - leftShadowWidth, top - topShadowHeight, left, bottom + bottomShadowHeight); 
            leftShadow.draw(canvas);
        } else if (scrollX > 0) {
            rightShadow.setBounds( right, top - topShadowHeight, right + rightShadowWidth, bottom + bottomShadowHeight); 
            rightShadow.draw(canvas);
        }
        
        if (scrollY < 0) {
            topShadow.setBounds( left - leftShadowWidth, top - topShadowHeight, right + rightShadowWidth, top); 
            topShadow.draw(canvas);
        } else if (scrollY > 0) {
            bottomShadow.setBounds( left - leftShadowWidth, bottom, right + rightShadowWidth, bottom + bottomShadowHeight); 
            bottomShadow.draw(canvas);
        }

        // Children are drawn after the shadows, so the web view paints over any overlap.
        super.dispatchDraw(canvas);
    }

    public WebView getWebView() {
        return webView;
    }
    
    /**
     * Length of the return animation in milliseconds, the unit Scroller durations use.
     */
    static final private int BOUNCE_DURATION = 600;
    /**
     * Moves the layout from (fromX, fromY) by (dx, dy). The invalidate starts the draw and
     * computeScroll cycle that applies each step.
     */
    protected void startScroll(int fromX, int fromY, int dx, int dy) {
        scroller.startScroll(fromX, fromY, dx, dy, BOUNCE_DURATION);
        invalidate();
    }
    
    static class OverscrollWebView extends WebView {
        /**
         * UNKNOW stays in effect until the first move takes both axes past MIN_DIFF. While it
         * does, no overscroll change is produced on either axis.
         */
        final private static int DRAGGING_TYPE_UNKNOW = 0;
        final private static int DRAGGING_TYPE_X = 1;
        final private static int DRAGGING_TYPE_Y = 2;
        final private static int DRAGGING_TYPE_XY = 3;
        /**
         * MIN_DIFF is the travel in pixels needed on both axes before a direction is chosen.
         * TYPE_DIFF is how much larger one axis must be than the other for the drag to be locked
         * to that axis.
         */
        final private static int MIN_DIFF = 5;
        final private static int TYPE_DIFF = 5;

        private float startX;
        private float startY;
        private float lastX;
        private float lastY;
        /**
         * Reset on each ACTION_DOWN. Once set, it stays fixed for the rest of the gesture.
         */
        private int dragDirection;
        
        public OverscrollWebView(Context context) {
            super(context);                
        }
        
        /**
         * Works out an overscroll change for each axis from the previous position and from whether
         * the content is at its edge. A nonzero change scrolls the parent, and the web view does
         * not see the event. The web view receives the event only when the parent is not
         * overscrolled.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int changeX = 0;
            int changeY = 0;
            int x = (int) event.getX();
            int y = (int) event.getY();
            int scrollX = getScrollX();
            int scrollY = getScrollY();
            int scrollRangeX = computeHorizontalScrollRange();
            int scrollRangeY = computeVerticalScrollRange();
            int width = getWidth();
            int height = getHeight();
            OverscrollLayout owv = (OverscrollLayout) getParent();       
            // The parent's current offset. Nonzero means the view is already overscrolled.
            int wrapScrollX = owv.getScrollX();
            int wrapScrollY = owv.getScrollY();
            
            switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = x;
                startY = y;
                lastX = x;
                lastY = y;
                dragDirection =  DRAGGING_TYPE_UNKNOW;
                break;
            
            case MotionEvent.ACTION_UP:
                // Any leftover offset is animated back to (0, 0) by moving by its negation.
                if ((wrapScrollX | wrapScrollY) != 0) {
                    owv.startScroll(wrapScrollX, wrapScrollY, -wrapScrollX, -wrapScrollY);
                }

                lastX = -1;
                lastY = -1;
                break;
                
            case MotionEvent.ACTION_MOVE:
                int horizontalDiff = 0;
                int verticalDiff = 0;
                // Determine the dragging type
                if (dragDirection == DRAGGING_TYPE_UNKNOW ) {
                    // Example: start (100,100) and now (120,108) give h=20 and v=8. Because v is
                    // not over 5, the direction stays unknown. At (120,118), h=20 and v=18, the
                    // difference of 2 is not over 5, so the direction becomes XY. At (120,130),
                    // v=30, the difference of 10 picks Y.
                    horizontalDiff = (int)Math.abs(startX - x);
                    verticalDiff = (int)Math.abs(startY - y);
                    
                    if (horizontalDiff > MIN_DIFF && verticalDiff > MIN_DIFF) {
                        int d = (int) Math.abs(horizontalDiff - verticalDiff);
                        if (d > TYPE_DIFF) {
                            dragDirection = (horizontalDiff < verticalDiff) ? DRAGGING_TYPE_Y : DRAGGING_TYPE_X; 
                        } else {
                            dragDirection = DRAGGING_TYPE_XY;
                        }
                    }
                }

                // for horizontal dragging
                if (lastX < x) { //moving right
                    // The parent is already shifted by a right-edge overscroll. Moving right
                    // shrinks it. For example, lastX=200 and x=210 give changeX=-5.
                    if (wrapScrollX > 0) {
                        if (dragDirection == DRAGGING_TYPE_XY || dragDirection == DRAGGING_TYPE_X) {
                            changeX = ((int) (lastX - x)) / 2;
                        }
                    } else { 
                        // This starts a left-edge overscroll only when the web view's own content
                        // is scrolled fully left (scrollX <= 0) and the drag allows horizontal
                        // movement.
                        if (scrollX > 0 || (dragDirection != DRAGGING_TYPE_XY && dragDirection != DRAGGING_TYPE_X)) {
                            changeX = 0;
                        } else {
                            changeX = ((int) (lastX - x)) / 2;
                        }
                    }
                } else {    //moving left
                    if (wrapScrollX < 0) {
                        if (dragDirection == DRAGGING_TYPE_XY || dragDirection == DRAGGING_TYPE_X) {
                            changeX = ((int) (lastX - x)) / 2;
                        }
                    } else {
                        // The right edge is reached when scrollX is at least the content range
                        // minus the view width.
                        if (scrollX < scrollRangeX - width || (dragDirection != DRAGGING_TYPE_XY && dragDirection != DRAGGING_TYPE_X)) {
                            changeX = 0;
                        } else {
                            changeX = ((int) (lastX - x)) / 2;
                        }
                    }
                }
                // for vertical dragging
                if (lastY < y) { //moving down
                    // This mirrors the horizontal case, using scrollY, the vertical range and the
                    // height for the top and bottom edges.
                    if (wrapScrollY > 0) {
                        if (dragDirection == DRAGGING_TYPE_XY || dragDirection == DRAGGING_TYPE_Y) {
                            changeY = ((int) (lastY - y)) / 2;
                        }
                    } else {
                        if (scrollY > 0 || (dragDirection != DRAGGING_TYPE_XY && dragDirection != DRAGGING_TYPE_Y)) {
                            changeY = 0;
                        } else {
                            changeY = ((int) (lastY - y)) / 2;
                        }
                    }
                } else {    //moving up
                    if (wrapScrollY < 0) {
                        if (dragDirection == DRAGGING_TYPE_XY || dragDirection == DRAGGING_TYPE_Y) {
                            changeY = ((int) (lastY - y)) / 2;
                        }
                    } else {
                        if (scrollY < scrollRangeY - height || (dragDirection != DRAGGING_TYPE_XY && dragDirection != DRAGGING_TYPE_Y)) {
                            changeY = 0;
                        } else {
                            changeY = ((int) (lastY - y)) / 2;
                        }
                    }
                }
                
                lastX = x;
                lastY = y;
                break;
            }
            
            boolean result = true;
            // Adding the change moves the stored position only halfway to the finger. With
            // lastX=100 and x=110, changeX=-5 and lastX becomes 105. A later event at the same x
            // then yields a further -2, so the rest of the travel is applied gradually.
            if ((changeX | changeY) != 0) {
                lastX += changeX;
                lastY += changeY;
                scrollX = (dragDirection != DRAGGING_TYPE_Y) ? changeX : 0;
                scrollY = (dragDirection != DRAGGING_TYPE_X) ? changeY : 0;
                
                owv.scrollBy(scrollX, scrollY);
            } else if ((wrapScrollX | wrapScrollY) == 0) {
                result = super.onTouchEvent(event);
            }

            return result;
        }
    }
}
