/*
 * Uses Scroller's default interpolator and adds nothing to Scroller.
 */
package com.syvorio.paging;

import android.content.Context;
import android.widget.Scroller;

/**
 * Steps a two-value animation over time (used for both positions and sizes).
 */
class ScrollAnimator extends Scroller {
	ScrollAnimator(Context context) {
		super(context);
	}
}
