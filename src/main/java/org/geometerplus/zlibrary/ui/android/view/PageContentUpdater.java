/*
 * Brings the widget's page content up to date: it jumps to the scroll bar position if the bar
 * moved, then, if content is stale, recomputes it, refreshes the start and end positions and
 * repaints. Whatever happens, it ends by replacing any pending message 16 on the widget's handler
 * with a new one.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.util.Log;

/* INTERNAL HANDLERS */
class PageContentUpdater implements Runnable {
	final WidgetMessageHandler owner;

	PageContentUpdater(WidgetMessageHandler owner) {
		this.owner = owner;
	}
	@Override
	public void run() {
		try {
			if(owner.widget.scrollBarMoved) {
				// Progress is read as a fraction of 10000; for example 2500 gives 0.25.
				owner.widget.gotoPosition(owner.widget.scrollBar.getProgress() / 10000.0f, true);
				owner.widget.postInvalidate();
			}

			if(owner.widget.needsContentUpdate()) {
				owner.widget.updateContent();
				try {
					owner.widget.startPosition = owner.widget.getStartPosition();
					owner.widget.endPosition = owner.widget.getEndPosition();
				} catch (NullPointerException e) {
					Log.w("wowReader.ZLAndroidWidget", "Got a null pointer exception when renewing the page content.");
					e.printStackTrace();
				}
				// All redraw flags are raised for this one repaint; afterwards only current and
				// next are lowered, while previous, header and footer stay raised.
				owner.widget.redrawCurrentPage = true;
				owner.widget.redrawNextPage = true;
				owner.widget.redrawPreviousPage = true;
				owner.widget.redrawHeader = true;
				owner.widget.redrawFooter = true;
				owner.widget.repaintPages(false);
				owner.widget.redrawCurrentPage = false;
				owner.widget.redrawNextPage = false;
				owner.widget.postInvalidate();
			}
		} catch(Exception e) {
			e.printStackTrace();
			Log.e("wowReader.ZLAndroidWidget", "MSG_UPDATE_PAGE_CONTENTS: exception ["+e+"]");
		}
		
		owner.widget.getMessageHandler().removeMessages(16);
		owner.widget.getMessageHandler().sendEmptyMessage(16);
	}
}
