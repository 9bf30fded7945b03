/*
 * Animation listener for a SlideTransitionView's snapshot image: it shows the snapshot when the
 * animation starts, and at the end hides it, frees its bitmap and clears the owner's animating
 * flag.
 */
package com.syvorio.paging;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.Animation;

class ImageFadeListener implements Animation.AnimationListener {
	
	final SlideTransitionView owner;
	
	ImageFadeListener(SlideTransitionView stv) {
		this.owner = stv;
	}
	
	@Override
	public void onAnimationEnd(Animation a) {
		owner.snapshotView.setVisibility(View.INVISIBLE);
		BitmapDrawable b = (BitmapDrawable)owner.snapshotView.getDrawable();
		// The drawable is detached before recycling so the view never draws a recycled bitmap; the
		// cast above requires the snapshot to hold a BitmapDrawable.
		owner.snapshotView.setImageDrawable(null);
		b.getBitmap().recycle();
		owner.animating = false;
	}
	
	@Override
	public void onAnimationRepeat(Animation a) {
	}
	
	@Override
	public void onAnimationStart(Animation a) {
		owner.snapshotView.setVisibility(View.VISIBLE);
	}
}
