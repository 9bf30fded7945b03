/*
 * Jumps to a clicked search result and highlights it. A click parses the row's stored paragraph,
 * offset, length and element strings. It then moves the text view by page number in paged mode or
 * by paragraph position otherwise, repaints, highlights a mark rebuilt from those values and hides
 * the panels.
 */
package org.geometerplus.android.fbreader;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.HashMap;

import org.geometerplus.app.core.BookApp;
import org.geometerplus.app.core.TextSearchEngine;
import org.geometerplus.zlibrary.core.application.AppHolder;
import org.geometerplus.zlibrary.text.view.TextMark;
import org.geometerplus.zlibrary.ui.android.app.AndroidLibrary;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;

class SearchResultClickListener implements AdapterView.OnItemClickListener {
	
	final SearchControlPanel panel;
	final BookApp app;
	final ArrayList resultItems;
	
	SearchResultClickListener(SearchControlPanel panel, BookApp app, ArrayList resultItems) {
		super();
		
		this.panel = panel;
		this.app = app;
		this.resultItems = resultItems;
	}

    @Override
    public void onItemClick(AdapterView paramAdapterView, View paramView, int paramInt, long localId)
    {
        // On the first click with more than one mark, the text view's marks and any non-empty
        // keyword are saved on the panel, so showFirstPage can later rebuild this result set from
        // savedMarks.
        if ((panel.getSavedMarks() == null) && (app.getTextView().getMarks() != null) && (app.getTextView().getMarks().size() > 1))
        {
        	if (panel.searchKeyword != null && panel.searchKeyword.getText().toString().equals("") == false) {
        		panel.setLastPattern(panel.searchKeyword.getText().toString());
        	}
        	panel.setSavedMarks(app.getTextView().getMarks());
        	Log.v("wowReader.SearchControlPanel", "SaveCurrentAllMarks");
        }

        // The position indexes the current page's rows, the same list loadResults gave the
        // adapter.
        HashMap localHashMap = (HashMap)resultItems.get(paramInt);
        String str1 = (String)localHashMap.get("search_list_item_page_para");
        String str2 = (String)localHashMap.get("search_list_item_page_offset");
        String str3 = (String)localHashMap.get("search_list_item_page_len");
        String str4 = (String)localHashMap.get("search_list_item_origin_element");
        int para = Integer.parseInt(str1);
        int offset = Integer.parseInt(str2);
        int len = Integer.parseInt(str3);
        int originElement = Integer.parseInt(str4);
        
        ZLAndroidWidget localZLAndroidWidget = ((AndroidLibrary)AndroidLibrary.getInstance()).getWidget();
        localZLAndroidWidget.resetPages(true);
        
        // hide the soft keyboard
        panel.mHandler.sendEmptyMessage(5);
        
        Log.v("wowReader.SearchControlPanel", "para[" + str1 + "]offset[" + str2 + "]len[" + str3 + "]");
        
        TextSearchEngine localK = (TextSearchEngine)AppHolder
                .getInstance().getCurrentView();
        
        if (localK.isPaged()) {
        	int index = localK.getPageNumber(para, offset, len);
        	// In two-page mode an even page number is moved back by one, e.g. 8 becomes 7, while
        	// odd numbers are used as they are.
        	if ((localZLAndroidWidget.isTwoPageMode()) && ((index % 2) == 0)) {
        		index--;
        	}
        	
        	app.getTextView().gotoPage(index);
        } else {
        	int leftPageElement = 0;
        	// Without pages the view starts nine elements before the hit, never below zero: offset
        	// 20 gives 11 and offset 4 gives 0.
        	if (offset - 9 > 0) {
        		leftPageElement = offset -9;
        	} else {
        		leftPageElement = 0;
        	}
        	app.getTextView().gotoPosition(para, leftPageElement, 0);
        }
        
        localZLAndroidWidget.repaint(true);
        
        // The highlight uses the mark's original element index, not the offset computed from it.
        TextMark localHIndex = new TextMark(para, originElement, len);
        app.getTextView().highlightMark(localHIndex);
        
        ControlPanelManager.getInstance().hidePanels(false);
    }
  }
