/*
 * Hands out one shared instance that watches the default display through the application context's
 * DisplayManager. The first listener added records the rotation and registers for display events,
 * and the last one removed unregisters, so events arrive only while someone listens; listeners
 * hear only real rotation changes.
 */
package com.syvorio.rotation;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import java.util.ArrayList;

/**
 * Tells its listeners when the default display's rotation changes (Surface.ROTATION_* values).
 * It watches the display only while it has listeners.
 */
public class RotationManager implements DisplayManager.DisplayListener {
	public interface OnRotationListener {
		void onRotationChanged(int rotation);
	}

	/**
	 * Created lazily under the class lock; the contexts passed to later getInstance calls are
	 * ignored.
	 */
	private static RotationManager instance;

	private final DisplayManager displayManager;
	private final ArrayList listeners = new ArrayList();
	private int rotation;

	private RotationManager(Context context) {
		displayManager = (DisplayManager) context.getApplicationContext().getSystemService(Context.DISPLAY_SERVICE);
	}

	public static synchronized RotationManager getInstance(Context context) {
		if (instance == null) {
			instance = new RotationManager(context);
		}
		return instance;
	}

	public void addListener(OnRotationListener listener) {
		// A listener added twice is still notified only once per change.
		if (listeners.contains(listener)) return;
		if (listeners.isEmpty()) {
			// The baseline is read before registering, so the first event compares against the
			// rotation at subscription time.
			rotation = currentRotation();
			displayManager.registerDisplayListener(this, null);
		}
		listeners.add(listener);
	}

	public void removeListener(OnRotationListener listener) {
		if (listeners.remove(listener) && listeners.isEmpty()) {
			displayManager.unregisterDisplayListener(this);
		}
	}

	private int currentRotation() {
		Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
		return display != null ? display.getRotation() : rotation;
	}

	@Override
	public void onDisplayChanged(int displayId) {
		if (displayId != Display.DEFAULT_DISPLAY) return;
		int newRotation = currentRotation();
		if (newRotation != rotation) {
			rotation = newRotation;
			// Listeners are called from a copy, so one may remove itself during its callback
			// without disturbing the loop.
			Object[] copy = listeners.toArray();
			for (int i = 0; i < copy.length; i++) {
				((OnRotationListener) copy[i]).onRotationChanged(newRotation);
			}
		}
	}

	@Override
	public void onDisplayAdded(int displayId) {
	}

	@Override
	public void onDisplayRemoved(int displayId) {
	}
}
