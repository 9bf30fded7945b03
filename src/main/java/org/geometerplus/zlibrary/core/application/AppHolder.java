/*
 * Base for the reader's single application object: each constructed instance registers itself as
 * the global one, so getInstance returns the one created last. Subclasses supply the view, file
 * opening, window setup, state saving and repainting. Actions are Runnables stored by id and run
 * by doAction.
 */
package org.geometerplus.zlibrary.core.application;

import java.util.HashMap;

import org.geometerplus.zlibrary.core.filesystem.BaseFile;
import org.geometerplus.zlibrary.core.view.PageView;

/**
 * The reader application: one instance, its view, the named actions, and opening files.
 */
public abstract class AppHolder {
	/** How the next book file is loaded. */
	public static enum LoadMode {
		normal, otherChapter
	}

	/** Which chapter of a serial book is being loaded. */
	public static enum ChapterMode {
		normalChapter, previousChapter, nextChapter
	}

	private static AppHolder instance;

	public static AppHolder getInstance() {
		return instance;
	}

	private final HashMap actions = new HashMap();

	protected AppHolder() {
		instance = this;
	}

	/** The view the pages are drawn from. */
	public abstract PageView getCurrentView();

	/** The view used to measure while paginating: the current view with its own context. */
	public PageView getFallbackView() {
		return getCurrentView();
	}

	public abstract void openFile(BaseFile file);

	/** Called once the main window exists. */
	public abstract void initWindow();

	public abstract void saveState();

	/** Asks the platform to draw the view again. */
	public abstract void repaintView();

	public void onViewRepainted() {
	}

	public final void addAction(String id, Runnable action) {
		// Registering an id again replaces the earlier action.
		actions.put(id, action);
	}

	public final void doAction(String id) {
		final Runnable action = (Runnable)actions.get(id);
		// An unknown id does nothing.
		if (action != null) {
			action.run();
		}
	}
}
