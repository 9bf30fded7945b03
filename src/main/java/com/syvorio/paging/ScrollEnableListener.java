/*
 * Animation listener that turns the owning SlideTransitionView's content-view vertical scroll bar
 * back on once the animation ends; start and repeat do nothing.
 */
package com.syvorio.paging;

import android.view.animation.Animation;

class ScrollEnableListener implements Animation.AnimationListener {
	
	final SlideTransitionView owner;
	
	ScrollEnableListener(SlideTransitionView stv) {
		this.owner = stv;
	}
	
	@Override
	public void onAnimationEnd(Animation a) {
		owner.contentView.setVerticalScrollBarEnabled(true);
	}
	
	@Override
	public void onAnimationRepeat(Animation a) {
	}
	
	@Override
	public void onAnimationStart(Animation a) {
	}
}
