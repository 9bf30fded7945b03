/*
 * Forwards the end of an animation to its owning popup, so the popup finishes dismissing only once
 * the animation has completed; start and repeat events do nothing.
 */
package com.syvorio.paging;

import android.view.animation.Animation;

class AnimationEndListener implements Animation.AnimationListener {

    final ActionSheetPopup owner;

    AnimationEndListener(ActionSheetPopup owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        this.owner.dismissInternal();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
