/*
 * Handles a tap on the bookmark button: asks the owning panel to add a bookmark, then reports an
 * add event to the statistics helper.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.view.View;

import org.geometerplus.android.fbreader.FBReader;

class BookmarkClickListener implements View.OnClickListener{
			final TopToolMenuControlPanel panel;
			BookmarkClickListener(TopToolMenuControlPanel panel){
				this.panel = panel;
			}

			@Override
			public void onClick(View v) {
				panel.addBookmark();
				com.solvefen.ActivityStats.onEvent(FBReader.instance, "WR_read_bookmarker", "ADD");
			}
		}
