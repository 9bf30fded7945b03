/*
 * Lays out every visible child in one of two ways, picked by a flag that defaults to the stretched
 * mode: each child stretched to fill the padded area, or each child centred inside it at its own
 * measured size. onMeasure measures each child and records the measured size in its
 * AbsoluteLayoutParams. It reports the furthest child edge plus padding as this view's size.
 * onLayout then places the children. In the stretched mode, the incoming measure specs are
 * replaced by exact sizes taken from getLayoutWidth and getLayoutHeight before any child is
 * measured.
 */
package com.syvorio.paging;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CenteredLayout extends AbsoluteContainer {

    /**
     * True selects layoutStart and false selects layoutCentered, in both onMeasure and onLayout;
     * setAlignStart only stores the value and requests no new measure or layout itself.
     */
    boolean alignStart = true;

    public CenteredLayout(Context context) {
        super(context);
    }

    public CenteredLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenteredLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Size subtracts the padding on both sides, and placement starts at the left and top
     * padding. For example, width 100 with 10 padding on every side gives a child 80 wide placed
     * at x=10.
     */
    protected void layoutStart(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int width = r - l;
        int height = b - t;
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();
        int childWidth;
        int childHeight;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            childWidth = width - left - right;
            childHeight = height - top - bottom;
            // A child is re-measured only when its current size differs from the padded target, so
            // a child that already has that size keeps its existing measurement.
            if (child.getWidth() != childWidth || child.getHeight() != childHeight) {
                int widthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
                int heightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
                // forceLayout marks the child so the measure call that follows is not skipped by
                // the view's measure cache for identical specs.
                child.forceLayout();
                child.measure(widthSpec, heightSpec);
            }
            child.layout(left, top, left + childWidth, top + childHeight);
        }
    }

    public void setAlignStart(boolean align) {
        alignStart = align;
    }

    protected void layoutCentered(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int width = r - l;
        int height = b - t;
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();
        int childWidth;
        int childHeight;
        int centerLeft;
        int centerTop;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Uses the child's measured size from the latest measure pass.
            childWidth = child.getMeasuredWidth();
            childHeight = child.getMeasuredHeight();
            // Centres inside the padded area: width 100, padding 10 on each side and a child 40
            // wide give (100-10-10-40)/2+10 = 30, so the child spans x 30 to 70; a child wider
            // than the area gets a smaller offset and overhangs both sides.
            centerLeft = (width - left - right - childWidth) / 2 + left;
            centerTop = (height - top - bottom - childHeight) / 2 + top;
            child.layout(centerLeft, centerTop, centerLeft + childWidth, centerTop + childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (alignStart) {
            layoutStart(changed, l, t, r, b);
        } else {
            layoutCentered(changed, l, t, r, b);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();

        // In start mode the specs from the parent are discarded, and both children and the final
        // resolveSize calls see these EXACTLY specs.
        if (this.alignStart) {
            int overflowWidth = getLayoutWidth();
            int overflowHeight = getLayoutHeight();
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(overflowWidth, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(overflowHeight, MeasureSpec.EXACTLY);
        }

        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            AbsoluteLayoutParams lp = (AbsoluteLayoutParams) child.getLayoutParams();
            // Stores the measured size in the layout params; together with the x and y offsets it
            // gives the child's far edge, so x 20 with width 50 reaches 70.
            lp.layoutWidth = child.getMeasuredWidth();
            lp.layoutHeight = child.getMeasuredHeight();
            final int childRight = lp.x + lp.layoutWidth;
            final int childBottom = lp.y + lp.layoutHeight;
            maxWidth = Math.max(maxWidth, childRight);
            maxHeight = Math.max(maxHeight, childBottom);
        }
        // Padding is added once to the furthest child edge, the result is raised to the suggested
        // minimum, and resolveSize lets an EXACTLY spec override it.
        maxWidth += getPaddingLeft() + getPaddingRight();
        maxHeight += getPaddingTop() + getPaddingBottom();
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), View.resolveSize(maxHeight, heightMeasureSpec));
    }
}
