/*
 * Lazily created singleton whose init must run once the Application is available, before anything
 * needs the density, the page bitmap size or the background painter.
 */
package com.syvorio.wowreader.ui;

import android.app.Application;
import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

/**
 * Sets up the UI singletons once the application exists: the density of the screen, the size of
 * the shared page bitmaps, and the page background painter (kept on the application context).
 */
public class UiManager {
	private static UiManager instance;

	/**
	 * Synchronized so that two threads cannot each create an instance.
	 */
	public static synchronized UiManager getInstance() {
		if (instance == null) {
			instance = new UiManager();
		}
		return instance;
	}

	private UiManager() {
	}

	public void init(Application application) {
		DensityHelper.getInstance();
		final Display display = ((WindowManager) application.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		// The bitmaps take the default display's width and height as they are at the moment init
		// runs.
		ImageCache.getInstance().setSize(display.getWidth(), display.getHeight());
		PageBackgroundDrawer.getInstance(application);
	}
}
