/*
 * Listens for display rotation only while the view is attached, registering with RotationManager
 * on attach and unregistering on detach.
 */
package com.syvorio.paging;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.syvorio.rotation.RotationManager;

/**
 * A view that requests a new layout whenever the display rotates while it is attached.
 */
public class RotationAwareView extends View {
	/**
	 * Kept as a single instance so that removeCallbacks can find and cancel a pending post of it.
	 */
	final Runnable rotationTask = new RequestLayoutTask(this);
	private final RotationListener rotationListener = new RotationListener(this);

	public RotationAwareView(Context context) {
		super(context);
	}

	public RotationAwareView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		RotationManager.getInstance(getContext()).addListener(rotationListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregistering before removing callbacks means no new post arrives after the pending one
		// is cancelled.
		RotationManager.getInstance(getContext()).removeListener(rotationListener);
		removeCallbacks(rotationTask);
		super.onDetachedFromWindow();
	}
}
