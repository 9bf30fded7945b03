/*
 * Lazily created singleton that reads the display's scaledDensity once, from the application's
 * default display on the first getInstance() call, and converts dp values to pixels with it.
 */
package com.syvorio.wowreader.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.syvorio.wowreader.WowReaderApplication;

public class DensityHelper {
	private static DensityHelper instance = null;

	/**
	 * Density multiplied by the user's font scale, so results grow with system text size; it is
	 * never refreshed.
	 */
	private float scaledDensity;

	private DensityHelper() {
		instance = this;
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager)WowReaderApplication
				.getInstance()
				.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(dm);
		scaledDensity = dm.scaledDensity;
	}

	public static DensityHelper getInstance() {
		if (instance == null) {
			new DensityHelper();
		}
		return instance;
	}

	/**
	 * Adds 0.5 before truncating: 3 dp at 1.5 gives 4.5 + 0.5 = 5 px.
	 */
	public int dpToPx(int dp) {
		return (int) ((dp * scaledDensity) + 0.5f);
	}

	public float dpToPixels(float dp) {
		return dp * scaledDensity;
	}
	
	public float getScaledDensity() {
		return scaledDensity;
	}

}
