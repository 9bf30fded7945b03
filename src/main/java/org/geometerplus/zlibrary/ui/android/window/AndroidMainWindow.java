/*
 * Holds the AppHolder passed to its constructor and returns it from getApplication; it keeps no
 * other state.
 */
package org.geometerplus.zlibrary.ui.android.window;

import org.geometerplus.zlibrary.core.application.AppHolder;

/**
 * The window the application draws into: the reader widget of the current activity.
 */
public final class AndroidMainWindow {
	private final AppHolder application;

	public AndroidMainWindow(AppHolder application) {
		this.application = application;
	}

	public AppHolder getApplication() {
		return application;
	}
}
