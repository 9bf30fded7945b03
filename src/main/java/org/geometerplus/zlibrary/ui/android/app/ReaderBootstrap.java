/*
 * Sets up the option store, the platform library and the task runner from the Application, and
 * keeps one static slot for a book model of any type.
 */
package org.geometerplus.zlibrary.ui.android.app;

import android.app.Application;

import org.geometerplus.zlibrary.core.options.Config;
import org.geometerplus.zlibrary.ui.android.task.ActivityRunner;

/**
 * Sets up the reader's Android layer when the application starts: option storage, the platform
 * library and the task runner. It also keeps the last read book model, so the reader opened
 * again on the same book does not read it anew; clearing the book caches drops it.
 */
public final class ReaderBootstrap {
	private static ReaderBootstrap instance;
	private static Object cachedModel;

	public static ReaderBootstrap getInstance() {
		if (instance == null) {
			instance = new ReaderBootstrap();
		}
		return instance;
	}

	public ReaderBootstrap() {
		instance = this;
	}

	/**
	 * Config is set up first, so any option read afterwards comes from storage rather than
	 * defaults; the two objects are created only for their constructors' effects and are not kept
	 * here.
	 */
	public void init(Application application) {
		Config.init(application);
		new AndroidLibrary(application);
		new ActivityRunner();
	}

	public static Object getCachedModel() {
		return cachedModel;
	}

	public static void setCachedModel(Object model) {
		cachedModel = model;
	}
}
