/*
 * When the animation ends, casts the adapter's context to an Activity and starts the intent with
 * request code -1, so no result is expected. One second later it posts message 1 so
 * SplashDelayHandler clears the opening flag. The start and repeat hooks do nothing.
 */
package com.syvorio.wowreader.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.animation.Animation;

class StartActivityAnimationListener implements Animation.AnimationListener {

	final BookGalleryAdapter splashScreen;
	final Intent intent;
	
	StartActivityAnimationListener(BookGalleryAdapter screen, Intent i)
	{
		splashScreen = screen;
		intent = i;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		((Activity) splashScreen.mContext).startActivityIfNeeded(intent, -1);
		splashScreen.handler.sendEmptyMessageDelayed(1,1000);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
