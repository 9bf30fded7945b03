/*
 * Base of views that paint one of three pages (previous, current or next) and are told when a
 * neighbour page becomes current; repaint asks the application holder's instance to redraw.
 */
package org.geometerplus.zlibrary.core.view;

import org.geometerplus.zlibrary.core.application.AppHolder;

/**
 * A paged view: paints the previous, current or next page and moves between them.
 */
public abstract class PageView {
	public static enum PageIndex {
		previous, current, next;
	}

	public abstract void paint(PaintContext context, PageIndex pageIndex);

	/** Makes the given neighbour the current page. */
	public abstract void onPageTurned(PageIndex pageIndex);

	public void onPaintContextCreated() {
	}

	public boolean isScrollbarShown() {
		return false;
	}

	public final void repaint() {
		AppHolder.getInstance().repaintView();
	}
}
