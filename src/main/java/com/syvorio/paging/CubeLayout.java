/*
 * Abstract paged view that tracks a rotation angle alongside horizontal scroll, with one page
 * width equal to 90 degrees. onMeasure recomputes the angle per pixel and the total extent from
 * the measured width and the child count. scrollTo updates currentAngle before scrolling.
 * drawPages draws at most two pages: the one under the scroll position and the next one.
 */
package com.syvorio.paging;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public abstract class CubeLayout extends PagedView {

    protected int pageCount;
    protected int totalExtent;
    protected float pageAngle;
    protected float anglePerPixel;
    protected float currentAngle;

    public CubeLayout(Context context) {
        super(context);
    }

    public CubeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawPages(Canvas canvas, long drawingTime) {
        int width = getWidth();
        int curPage;
        int nextPage;
        float position = ((float) getScrollX()) / width;
        int count = getChildCount();
        // Negative scroll maps to page -1 rather than truncating to 0; scrollX 250 with width 100
        // gives position 2.5, current page 2 and next page 3.
        curPage = (position < 0) ? -1 : (int) position;
        nextPage = curPage + 1;

        if (curPage < 0) {
            drawPage(canvas, -1, drawingTime);
        } else if (curPage >= 0 && curPage < count) {
            drawPage(canvas, curPage, drawingTime);
        }

        if (count > 0) {
            // A fractional position means two pages are partly visible, and beyond the last child
            // the index count is passed to drawPage; a whole position equal to count also draws
            // index count.
            if (position != curPage) {
                if (nextPage < count) {
                    drawPage(canvas, nextPage, drawingTime);
                } else {
                    drawPage(canvas, count, drawingTime);
                }
            } else if (position == count) {
                drawPage(canvas, count, drawingTime);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        pageCount = getChildCount();
        pageAngle = 90;
        // With width 400, each pixel is 90/400 = 0.225 degrees, so a scrollX of 200 gives a
        // current angle of 45.
        anglePerPixel = pageAngle / width;
        totalExtent = width * pageCount;
        currentAngle = getScrollX() * anglePerPixel;
    }

    public float getPageAngle() {
        return pageAngle;
    }

    public float getCurrentAngle() {
        return currentAngle;
    }

    @Override
    public void scrollTo(int x, int y) {
        int oldX = getScrollX();
        int oldY = getScrollY();
        if (oldX != x || oldY != y) {
            currentAngle = x * anglePerPixel;
            super.scrollTo(x, y);
        }
    }
}
