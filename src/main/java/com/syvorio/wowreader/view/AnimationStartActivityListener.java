/*
 * Runs the steps around the bookshelf's open-book animation. When the animation starts, fading
 * edges are turned off. When it ends, the intent's activity is started, the adapter's root folder
 * is reloaded and redrawn, and a widget refresh is scheduled six seconds later.
 */
package com.syvorio.wowreader.view;

import android.content.Intent;
import android.view.animation.Animation;

/**
 * 当最后一本被看过的书被点击后，打开这本书的动画播放完毕的监听器
 *
 */
class AnimationStartActivityListener implements Animation.AnimationListener {
	
	final MovableBookShelfView panel;
	final Intent intent;
	
	AnimationStartActivityListener(MovableBookShelfView panelarg, Intent intentarg){
		panel = panelarg;
		intent = intentarg;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// A negative request code asks for no result, so onActivityResult is not called for this
		// launch.
		panel.activity.startActivityIfNeeded(intent, -1);
		// 然后更新缓存
		panel.getBookAdapter().reloadRootFolder();
		panel.getBookAdapter().notifyDataSetChanged();
		
		//更新widget
		panel.activity.getShelvesFrame().setMode(3);
        panel.activity.getHandler().sendEmptyMessageDelayed(501, 6000);

		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// 关闭完全渐变边缘效果，否则会有无意义的边框...
		panel.setFadingEdgeEnabled(false);
		
	}

}
