/*
 * Draws a TextView with a translucent dark rounded "bubble" behind its first text line. The view's
 * own background is also drawn here, not by TextView. init takes the background drawable away from
 * TextView, and draw paints it, then the bubble, then calls super.draw for the text. setFrame
 * marks the background bounds stale so draw resizes it. The bottom compound drawable is tracked so
 * its invalidations repaint only the area where it sits.
 */
package com.syvorio.wowreader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.syvorio.wowreader.R;

public class BookBubbleTextView extends TextView {
    /**
     * Sizes are in dp and converted to pixels in init. For example, density 2 gives a 28px radius,
     * 20px horizontal padding and 10px vertical padding.
     */
    private static final float CORNER_RADIUS = 14;

    private static final float PADDING_H = 10;
    private static final float PADDING_V = 5;

    private Paint mPaint;

    private float cornerRadius;

    private final RectF textRect = new RectF();

    private float paddingH;

    private float paddingV;

    private Drawable mBackground;

    /**
     * Set only through setCompoundDrawablesWithIntrinsicBounds; used to recognise the bottom
     * drawable in invalidateDrawable and verifyDrawable.
     */
    private Drawable mDrawableBottom;

    // set when the frame changes, so the background bounds are updated on the next draw
    private boolean boundsDirty;

    public BookBubbleTextView(Context context) {
        super(context);

        init();
    }

    public BookBubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BookBubbleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();

    }

    private void init() {

        // The background is taken out of TextView so that super.draw does not paint it a second
        // time. The callback keeps its invalidations routed to this view.
        mBackground = getBackground();
        setBackgroundDrawable(null);

        if (mBackground != null) {
            mBackground.setCallback(this);
        }

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(getContext().getResources().getColor(
                R.color.translucent_dark));

        DisplayMetrics metrics = getContext().getResources()
                .getDisplayMetrics();

        cornerRadius = CORNER_RADIUS * metrics.density;
        paddingH = PADDING_H * metrics.density;
        paddingV = PADDING_V * metrics.density;

    }

    @Override
    public void draw(Canvas canvas) {
        final Drawable background = mBackground;
        if (background != null) {
            final int scrollX = getScrollX();
            final int scrollY = getScrollY();
            // Need to change the bounds?
            if (boundsDirty) {
                background.setBounds(0, 0, getWidth(), getHeight());
                boundsDirty = false;
            }

            // The background is drawn in view coordinates. When the view is scrolled, the canvas
            // is shifted by the scroll and then shifted back, so the background stays fixed while
            // the content scrolls.
            if ((scrollX | scrollY) == 0) {
                background.draw(canvas);
            } else {
                canvas.translate(scrollX, scrollY);
                background.draw(canvas);
                canvas.translate(-scrollX, -scrollY);
            }
        }

        Layout layout = getLayout();
        RectF textRect = this.textRect;

        int left = getCompoundPaddingLeft();
        int top = getExtendedPaddingTop();

        // The bubble spans the first line's left, top and bottom, grown by the paddings. Its right
        // edge is the smaller of the line end and the visible right edge inside the compound
        // padding, so a long line is clipped to the view.
        textRect.set(left + layout.getLineLeft(0) - paddingH,
                top + layout.getLineTop(0) - paddingV,
                Math.min(left + layout.getLineRight(0),
                        getScrollX() + getWidth() - getCompoundPaddingRight())
                        + paddingH, top + layout.getLineBottom(0) + paddingV);
        // The bubble is painted before super.draw, so the text appears on top of it.
        canvas.drawRoundRect(textRect, cornerRadius, cornerRadius, mPaint);
        super.draw(canvas);
    }

    @Override
    protected void drawableStateChanged() {
        final Drawable dr = mBackground;
        if ((dr != null) && (dr.isStateful())) {
            dr.setState(getDrawableState());
        }
        super.drawableStateChanged();
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        if (mDrawableBottom == who) {
            final Rect dirty = who.getBounds();
            final int scrollX = getScrollX();
            final int scrollY = getScrollY();
            final int width = dirty.right - dirty.left;

            // The bottom drawable is assumed centred horizontally and sitting just above the
            // bottom padding. Only that rectangle, shifted by the scroll, is invalidated.
            final int left = (getWidth() - width) / 2 + scrollX;

            final int compoundPaddingBottom = getPaddingBottom();
            final int height = dirty.bottom - dirty.top;
            final int top = getHeight() - compoundPaddingBottom - height
                    + scrollY;

            invalidate(left, top, left + width, top + height);
        } else {
            super.invalidateDrawable(who);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Both drawables must be accepted here, or invalidations and state changes coming from
        // them would be ignored.
        return mDrawableBottom == who || who == mBackground
                || super.verifyDrawable(who);
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left,
            Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);

        mDrawableBottom = bottom;
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // Bounds are marked stale only when a coordinate really changes, so a layout pass with the
        // same frame does not reset them.
        if (getLeft() != l || getRight() != r || getTop() != t
                || getBottom() != b) {
            boundsDirty = true;
        }
        return super.setFrame(l, t, r, b);
    }

}
