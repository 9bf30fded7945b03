/*
 * A static holder for the main window, shared by this package's classes for the life of the
 * process; it is null until setMainWindow runs.
 */
package org.geometerplus.zlibrary.ui.android.app;

import org.geometerplus.zlibrary.ui.android.window.AndroidMainWindow;

/** Keeps the main window across reader activities. */
final class MainWindowHolder {
	private static AndroidMainWindow mainWindow;

	static AndroidMainWindow getMainWindow() {
		return mainWindow;
	}

	static void setMainWindow(AndroidMainWindow window) {
		mainWindow = window;
	}
}
