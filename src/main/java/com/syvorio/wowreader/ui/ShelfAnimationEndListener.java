/*
 * When the animation ends, replaces any pending message 505 on the shelf activity's handler with a
 * single new one, so repeated ends never queue duplicates; start and repeat are ignored.
 */
package com.syvorio.wowreader.ui;

import android.view.animation.Animation;

class ShelfAnimationEndListener implements Animation.AnimationListener
{
	final ShelfActivityHolder owner; 
	
	ShelfAnimationEndListener(ShelfActivityHolder a)
	{
		owner = a;
	}
	
	@Override
	public void onAnimationEnd(Animation arg0)
	{
		owner.activity.mHandler.removeMessages(505);
		owner.activity.mHandler.sendEmptyMessage(505);
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{

	}

	@Override
	public void onAnimationStart(Animation animation)
	{

	}

}
