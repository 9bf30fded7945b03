/*
 * Image cache callback: each cache update makes the page widget recheck its bitmaps.
 */
package org.geometerplus.zlibrary.ui.android.view;

import com.syvorio.wowreader.ui.ImageCache;

class PageWidgetListener implements ImageCache.ImageCacheCallback {
		final BookPageWidget pageWidget;
		PageWidgetListener(BookPageWidget pageWidget){
			this.pageWidget = pageWidget;
		}
		@Override
		public void onUpdate() {
			pageWidget.checkBitmaps();
		}
		
	}
