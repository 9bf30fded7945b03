/*
 * Animation listener for the shelf's editMenu that makes the menu VISIBLE only when the enter
 * animation ends. The start and repeat callbacks do nothing, so the menu keeps its visibility
 * while the animation runs.
 */
package com.syvorio.wowreader.ui;

import android.view.View;
import android.view.animation.Animation;

/** At the end of the edit menu's enter animation the menu stays visible. */
class EditMenuEnterAnimationListener implements Animation.AnimationListener {

	final MovableBookShelvesActivity activity;

	EditMenuEnterAnimationListener(MovableBookShelvesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		activity.editMenu.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
