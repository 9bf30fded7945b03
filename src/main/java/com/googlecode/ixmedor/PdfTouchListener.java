/*
 * Turns raw touch events on a PDFView into taps, drags, page swipes and pinch zooms, writing
 * straight into the view's offset, tempOffset, mScale and isScaled fields. A gesture starts in
 * DRAG mode on ACTION_DOWN. It switches to ZOOM when a second finger lands far enough from the
 * first. It ends on ACTION_UP or ACTION_CANCEL, where the velocity tracker is released. During a
 * drag the offset is clamped to the page, and finishZoom commits a finished pinch.
 */
package com.googlecode.ixmedor;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch handling of a PDFView: a tap shows or hides the tool bars, one finger moves the page,
 * a horizontal swipe that starts at the page's left or right edge turns the page when it is
 * longer than flyDistance or faster than flySpeed (pixels per second), and two fingers zoom
 * around their middle point. The zoom is shown by stretching the cache while the fingers move;
 * on release the new zoom, limited to the fit zoom and maxZoomFactor, is applied.
 */
class PdfTouchListener implements View.OnTouchListener {
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	final PDFView view;
	private final int touchSlop;
	/**
	 * NONE, DRAG or ZOOM; in NONE, moves are ignored until the next ACTION_DOWN.
	 */
	private int mode = NONE;
	private boolean moved;
	/**
	 * Where the first finger went down; used both for drag distances and for telling a tap from a
	 * drag.
	 */
	private float downX, downY;
	/**
	 * Finger distance when the pinch began; it is always above touchSlop, so the pinch ratio never
	 * divides by a tiny number.
	 */
	private float startDistance;
	private VelocityTracker velocityTracker;

	PdfTouchListener(PDFView view) {
		this.view = view;
		touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
	}

	private static float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Page sizes are rounded to whole pixels as the cache bitmap is, so a fit-width page has no room. */
	private float maxOffsetX() {
		// For example, a page 1080.4 pixels wide rounds to 1080, so in a 1080-pixel-wide view the
		// largest x offset is 0.
		return Math.max(0f, Math.round(view.getPageWidthPx()) - view.getWidth());
	}

	private float maxOffsetY() {
		return Math.max(0f, Math.round(view.getPageHeightPx()) - view.getHeight());
	}

	private void keepOffsetOnPage() {
		view.offset.x = Math.min(Math.max(view.offset.x, 0f), maxOffsetX());
		view.offset.y = Math.min(Math.max(view.offset.y, 0f), maxOffsetY());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false on ACTION_DOWN means this listener receives none of the gesture while no
		// document is loaded.
		if (view.document == null) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mode = DRAG;
			moved = false;
			downX = event.getX();
			downY = event.getY();
			// The offset at touch down; drag moves are measured from it, and turnPageIfSwiped uses
			// it to tell where the drag began.
			view.tempOffset.set(view.offset);
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				startDistance = spacing(event);
				// Two fingers closer than the touch slop are treated as one touch and start no
				// zoom.
				if (startDistance > touchSlop) {
					mode = ZOOM;
					view.setPivot((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
					view.mScale = 1.0f;
					view.isScaled = true;
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (mode == ZOOM && event.getPointerCount() >= 2) {
				// Fingers that start 200 pixels apart and spread to 300 give a scale of 1.5, which
				// is shown by stretching around the pivot.
				view.mScale = spacing(event) / startDistance;
				view.invalidate();
			} else if (mode == DRAG) {
				float dx = event.getX() - downX;
				float dy = event.getY() - downY;
				// Until the finger moves beyond the slop on either axis, the gesture stays a
				// possible tap and the page does not move.
				if (!moved && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
					moved = true;
				}
				if (moved) {
					// Moving the finger right lowers the offset, so the page follows the finger.
					view.offset.x = view.tempOffset.x - dx;
					view.offset.y = view.tempOffset.y - dy;
					keepOffsetOnPage();
					view.invalidate();
				}
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
			if (mode == ZOOM) {
				finishZoom();
				// The finger left on the screen does nothing until all fingers are lifted.
				mode = NONE;
			}
			break;

		case MotionEvent.ACTION_UP:
			if (mode == DRAG) {
				if (!moved) {
					view.toggleToolControls();
					if (view.getListener() != null) {
						view.getListener().onViewClicked(view);
					}
				} else {
					// Pixels per second, the same unit as flySpeed.
					velocityTracker.computeCurrentVelocity(1000);
					turnPageIfSwiped(event.getX() - downX, event.getY() - downY, velocityTracker.getXVelocity());
				}
			}
			mode = NONE;
			velocityTracker.recycle();
			velocityTracker = null;
			break;

		case MotionEvent.ACTION_CANCEL:
			if (mode == ZOOM) {
				finishZoom();
			}
			mode = NONE;
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		return true;
	}

	/**
	 * A swipe to the left turns to the next page when the drag started at the page's right edge;
	 * a swipe to the right turns back when it started at the left edge.
	 */
	private void turnPageIfSwiped(float dx, float dy, float velocityX) {
		// A mostly vertical swipe never turns a page.
		if (Math.abs(dx) <= Math.abs(dy)) return;
		// Either enough distance or enough speed is sufficient.
		if (Math.abs(dx) < view.flyDistance && Math.abs(velocityX) < view.flySpeed) return;
		if (dx < 0 && view.tempOffset.x >= maxOffsetX()) {
			view.nextPage();
		} else if (dx > 0 && view.tempOffset.x <= 0) {
			view.previousPage();
		}
	}

	private void finishZoom() {
		view.clampOffset();
		// The committed zoom is the current zoom times the pinch ratio: 1.2 times 1.5 gives 1.8.
		// This is then held between the fit zoom and maxZoomFactor, and the fit zoom wins if it is
		// the larger of the two.
		float zoom = view.getEffectiveZoom() * view.mScale;
		zoom = Math.max(view.getSuitableZoom(), Math.min(zoom, view.maxZoomFactor));
		view.setZoom(zoom);
		view.mScale = 1.0f;
		view.isScaled = false;
		// The page size changed with the zoom, so the offset is clamped again before the cache is
		// rebuilt.
		keepOffsetOnPage();
		view.invalidateCache();
		if (view.pageToolControls != null) {
			view.pageToolControls.syncZoomProgress();
		}
		if (view.getListener() != null) {
			view.getListener().onZoomChanged(view);
		}
	}
}
