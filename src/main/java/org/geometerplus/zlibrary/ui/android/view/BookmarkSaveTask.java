/*
 * Worker body that saves a bookmark, then clears the panel's busy flag so later saves can start.
 */
package org.geometerplus.zlibrary.ui.android.view;

class BookmarkSaveTask implements Runnable {
		final TopToolMenuControlPanel panel;
		BookmarkSaveTask(TopToolMenuControlPanel panel){
			this.panel = panel;
		}
		@Override
		public void run() {
			panel.saveBookmark();
			panel.bookmarkTaskRunning = false;
		}
		
	}
