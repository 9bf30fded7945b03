/*
 * Animation listener for the shelf's editMenu that makes the menu INVISIBLE only when the exit
 * animation ends. The start and repeat callbacks do nothing, so the menu stays visible while it
 * animates out.
 */
package com.syvorio.wowreader.ui;

import android.view.View;
import android.view.animation.Animation;

/** At the end of the edit menu's exit animation the menu stays invisible. */
class EditMenuExitAnimationListener implements Animation.AnimationListener {

	final MovableBookShelvesActivity activity;

	EditMenuExitAnimationListener(MovableBookShelvesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		activity.editMenu.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
