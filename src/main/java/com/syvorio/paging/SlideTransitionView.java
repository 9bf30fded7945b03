/*
 * Animates a content switch by sliding a bitmap snapshot of the old content out while the current
 * content view slides in. The snapshot ImageView is added at construction and any content view is
 * added after it, so the content draws on top. Callers capture with captureContent, change the
 * content, then call startSlide. startSlide does nothing without a live captured bitmap or while
 * animating is set.
 */
package com.syvorio.paging;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class SlideTransitionView extends FrameLayout {
	View contentView;
	ImageView snapshotView;
	
	private Bitmap cachedBitmap;
	
	/**
	 * Set by startSlide and never cleared in this class. Both startSlide and captureContent do
	 * nothing while it is true.
	 */
	boolean animating = false;
	
	private static final int DEFAULT_DURATION = 200;
	/**
	 * Duration in milliseconds for each alpha and translate animation built afterward.
	 */
	private int mDuration = DEFAULT_DURATION;

	
	private boolean alphaEnabled = true;
	
	public static final int SLIDE_LEFT = 0;
	public static final int SLIDE_RIGHT = 1;

	
	public SlideTransitionView(Context context) {
		super(context);
		init(context);
	}

	public SlideTransitionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SlideTransitionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * SLIDE_LEFT moves the snapshot right and SLIDE_RIGHT moves it left. Any other value returns
	 * null, as does createContentAnimation.
	 */
	private Animation createSnapshotAnimation(int dir) {
		Animation anim = null;
		
		switch(dir) {
		case SLIDE_LEFT:
			anim = createOutRightAnimation();
			break;
		case SLIDE_RIGHT:
			anim = createOutLeftAnimation();
			break;
		}
		
		return anim;
	}
	
	private Animation createContentAnimation(int dir) {
		Animation anim = null;
		
		switch(dir) {
		case SLIDE_LEFT:
			anim =  createInLeftAnimation();
			break;
		case SLIDE_RIGHT:
			anim = createInRightAnimation();
			break;
		}
		
		return anim;
	}
	
	
	private Animation createOutRightAnimation() {
		AnimationSet ret = new AnimationSet(true);
		
		if(alphaEnabled) {
			AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
			alphaAnimation.setDuration(mDuration);
			ret.addAnimation(alphaAnimation);
		}
		
		// Moves the snapshot right by half its own width, fading it as well when alpha is enabled.
		TranslateAnimation transAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		transAnim.setDuration(mDuration);
		ret.addAnimation(transAnim);
		
		return ret;
	}
	
	private Animation createOutLeftAnimation() {
		AnimationSet ret = new AnimationSet(true);
		
		if(alphaEnabled) {
			AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
			alphaAnimation.setDuration(mDuration);
			ret.addAnimation(alphaAnimation);
		}
		
		
		TranslateAnimation transAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		transAnim.setDuration(mDuration);
		ret.addAnimation(transAnim);
		
		return ret;
	}
	
	
	private Animation createInLeftAnimation() {
		AnimationSet ret = new AnimationSet(true);
		
		if(alphaEnabled) {
			AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
			alphaAnimation.setDuration(mDuration);
			ret.addAnimation(alphaAnimation);
		}
		
		// Starts one full width to the left and ends in place.
		TranslateAnimation transAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		transAnim.setDuration(mDuration);
		ret.addAnimation(transAnim);
		
		return ret;
	}
	
	private Animation createInRightAnimation() {
		AnimationSet ret = new AnimationSet(true);
		
		if(alphaEnabled) {
			AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
			alphaAnimation.setDuration(mDuration);
			ret.addAnimation(alphaAnimation);
		}
		
		TranslateAnimation transAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		transAnim.setDuration(mDuration);
		ret.addAnimation(transAnim);
		
		return ret;
	}
	
	
	private void init(Context context) {
		snapshotView = new ImageView(context);
		snapshotView.setVisibility(View.INVISIBLE);
		
		
		addView(snapshotView);
	}
	
	public void setAlphaEnabled(boolean enabled) {
		alphaEnabled = enabled;
	}
	
	public boolean startSlide(int direction) {
		boolean isOK = false;
		
		if(contentView!=null && !animating) {
			if(cachedBitmap != null && !cachedBitmap.isRecycled()) {	
				
				animating = true;
				
				View oldContent = contentView;

				// Both animations are built from the current duration and alphaEnabled, so those
				// setters take effect at the next slide.
				Animation outAnim = createSnapshotAnimation(direction);
				outAnim.setAnimationListener(snapshotEndListener);
					
				snapshotView.setImageBitmap(cachedBitmap);

				// Clearing first drops any animation still attached to the snapshot.
				snapshotView.clearAnimation();
				snapshotView.startAnimation(outAnim);

				Animation inAnim = createContentAnimation(direction);
				inAnim.setAnimationListener(contentEndListener);
				
				// The content enters from the side opposite to where the snapshot goes.
				oldContent.startAnimation(inAnim);
				
					
				isOK = true;
			}
		}
		
		return isOK;
	}
	
	public void removeContentView() {
		if(contentView != null) {
			removeView(contentView);
			contentView = null;
		}
	}
	
	public boolean captureContent() {
		boolean isOK = false;
		
		// Fewer than two children means only the snapshot view is present, so there is nothing to
		// capture.
		if(getChildCount() < 2) {
			return false;
		}
		
		if(contentView != null && !animating){
			View content = contentView;
			if(cachedBitmap != null && !cachedBitmap.isRecycled()) {
				// The previous snapshot is freed before a new one is taken, even if the new
				// capture then fails.
				cachedBitmap.recycle();
			}
						

			// Scroll bars are turned off so they are not drawn into the snapshot; this class never
			// turns them back on.
			content.setVerticalScrollBarEnabled(false);
			
			content.buildDrawingCache();
			
			Bitmap temp = content.getDrawingCache();
			if(temp == null) {

				isOK = false;
				
			}
			else {
				// Kept as its own bitmap so it can outlive the drawing cache destroyed on the next
				// line.
				cachedBitmap = Bitmap.createBitmap(temp);
				content.destroyDrawingCache();
				isOK = true;
			}

		}
		
		return isOK;
	}

	public boolean slideOutLeft() {
		// Sends the snapshot left and brings the content in from the right.
		return startSlide(SLIDE_RIGHT);
	}
	
	/**
	 * Replaces any current content. The new view is added after the snapshot, so it draws above
	 * it.
	 */
	public void setContentView(View view) {
		removeContentView();
		
		contentView = view;
		addView(view);
	}
	
	public void setDuration(int duration) {
		mDuration = duration;
	}
	
	private Animation.AnimationListener snapshotEndListener = new ImageFadeListener(this);
	private Animation.AnimationListener contentEndListener = new ScrollEnableListener(this);
}
