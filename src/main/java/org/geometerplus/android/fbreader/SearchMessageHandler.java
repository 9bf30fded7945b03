/*
 * Carries out the search panel's queued steps on this handler's thread, chosen by message code: 1
 * reports a finished search, 3 and 4 page forward and back, 5 hides the soft keyboard, and 6
 * starts a search through TaskRunner. It reads and writes the panel's package-private views and
 * searching flag directly. Each branch of codes 1, 3 and 4 clears that flag, releasing the guard
 * set by the panel's button handlers.
 */
package org.geometerplus.android.fbreader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.syvorio.wowreader.R;

import org.geometerplus.app.core.TextSearchEngine;
import org.geometerplus.zlibrary.core.application.AppHolder;
import org.geometerplus.zlibrary.core.task.TaskRunner;

class SearchMessageHandler extends Handler {

	final SearchControlPanel panel;
	
	SearchMessageHandler(SearchControlPanel panel) {
		super();
		this.panel = panel;
	}

	@Override
	public void handleMessage(Message paramMessage)
    {
      switch (paramMessage.what)
      {
      case 1:
          // 100 is the code of the easter-egg pattern
          if (paramMessage.arg1 > 0 && paramMessage.arg1 != 100) {
              Log.v("wowReader.SearchControlPanel", "Search is completed!");
              // arg1 is the count posted by search(); any positive count other than the easter-egg
              // code refreshes the current view and lists the first page.
              TextSearchEngine localK = (TextSearchEngine)AppHolder
                      .getInstance().getCurrentView();
              localK.refresh(true, false);
              panel.showFirstPage();
              panel.searching = false;
          } else if (paramMessage.arg1 == 100) {
              // The easter-egg code shows fallbackText in the empty indicator, with the list and
              // paging bar hidden.
              panel.resultListView.setVisibility(View.GONE);
              panel.resultEmptyIndicator.setText(panel.fallbackText);
              panel.resultEmptyIndicator.setVisibility(View.VISIBLE);
              panel.twoButtonsLayout.setVisibility(View.GONE);
              panel.splitLayout.setVisibility(View.VISIBLE);
              panel.setCurrentIndex(0);
              panel.resultNumIndicator.setVisibility(View.INVISIBLE);
              panel.searching = false;
          }
          else
          {
              // A zero or negative count shows a no-results message and puts the panel back in its
              // empty state.
              Log.v("wowReader.SearchControlPanel", "Search is failed!");
              FBReader mFBReader = FBReader.instance;
              mFBReader.showMessage(R.string.search_text_no_results);
              panel.resultListView.setVisibility(View.GONE);
              panel.resultEmptyIndicator.setText(R.string.search_text_no_results);
              panel.resultEmptyIndicator.setVisibility(View.VISIBLE);

              panel.twoButtonsLayout.setVisibility(View.GONE);
              panel.splitLayout.setVisibility(View.VISIBLE);

              panel.setCurrentIndex(0);
              panel.resultNumIndicator.setVisibility(View.INVISIBLE);
              panel.searching = false;
          }
        break;
      case 3: 
          Log.v("wowReader.SearchControlPanel", "show next!");
          panel.showNext(); 
          panel.searching = false;
        break;
      case 4: 
          Log.v("wowReader.SearchControlPanel", "show previous!");
          panel.showPrevious(); panel.searching = false;
        break;
      case 5: 
        // The input method manager is fetched on first use and cached on the panel; nothing is
        // hidden while no input method is active.
        if (panel.inputMethodManager == null) {
          panel.inputMethodManager = ((InputMethodManager)panel.mContext.getSystemService(Context.INPUT_METHOD_SERVICE));
        }
        if (!panel.inputMethodManager.isActive()) {
          break;
        }
        panel.inputMethodManager.hideSoftInputFromWindow(panel.searchKeyword.getWindowToken(), 0);
        break;
      case SearchControlPanel.MSG_SEARCH_RUN: 
          // Hands a SearchTextApplier built from this handler to TaskRunner under the name search.
          TaskRunner.getInstance().runWithMessage("search", new SearchTextApplier(SearchMessageHandler.this));
        break;
      default:
        break;
      }
    }
  }
