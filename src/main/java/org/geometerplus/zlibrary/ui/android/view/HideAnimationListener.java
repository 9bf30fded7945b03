/*
 * Reacts to the end of the panel's slide-out animation by telling the reader widget the menu is
 * hidden and asking for a redraw that may be requested from any thread. Start and repeat need no
 * action.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.view.animation.Animation;

import org.geometerplus.zlibrary.ui.android.app.AndroidLibrary;

class HideAnimationListener implements Animation.AnimationListener {
		final TopToolMenuControlPanel panel;
		HideAnimationListener(TopToolMenuControlPanel panel){
			this.panel = panel;
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			AndroidLibrary alib = (AndroidLibrary) AndroidLibrary.getInstance();
			ZLAndroidWidget widget = alib.getWidget();
			widget.onMenuHidden();
			widget.postInvalidate();
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}
