/*
 * Marks the font panel shown only when the slide-in animation ends, not when it starts; the repeat
 * and start callbacks do nothing.
 */
package org.geometerplus.android.fbreader;

import android.view.animation.Animation;

/** The font panel finished sliding in. */
class PanelAnimationListener implements Animation.AnimationListener {
	final FontControlPanel panel;

	PanelAnimationListener(FontControlPanel panel) {
		this.panel = panel;
	}

	public void onAnimationEnd(Animation animation) {
		panel.setPanelShown(true);
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}
}
