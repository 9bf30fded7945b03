/*
 * Reacts only to the end of the tool menu's slide-in animation. It fetches the reading widget
 * through the AndroidLibrary singleton, marks the widget's menu as shown and posts a redraw; start
 * and repeat events do nothing.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.view.animation.Animation;

import org.geometerplus.zlibrary.ui.android.app.AndroidLibrary;

/** The tool menu finished sliding in: the reading widget knows the menu is shown. */
class ShowAnimationListener implements Animation.AnimationListener {
	final TopToolMenuControlPanel panel;

	ShowAnimationListener(TopToolMenuControlPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		final ZLAndroidWidget widget = ((AndroidLibrary)AndroidLibrary.getInstance()).getWidget();
		widget.setMenuShown(true);
		widget.postInvalidate();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
