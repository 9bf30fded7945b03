/*
 * Extends the paged view with a measuring context for pagination and three position calls
 * (savePosition, moveTo and restorePosition), each given a page index, for stepping away from the
 * current page and back.
 */
package org.geometerplus.zlibrary.text.view;

import org.geometerplus.zlibrary.core.view.PageView;
import org.geometerplus.zlibrary.core.view.PaintContext;

/**
 * A paged view of text. Besides painting it measures with its own paint context (which may have
 * no canvas) and can step away from the current page and back while a page spread is drawn.
 */
public abstract class TextPageView extends PageView {
	/** The context used for measuring when paginating. */
	public abstract void setPaintContext(PaintContext context);

	public abstract void savePosition(PageIndex pageIndex);
	public abstract void moveTo(PageIndex pageIndex);
	public abstract void restorePosition(PageIndex pageIndex);
}
