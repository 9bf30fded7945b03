/*
 * Shows the search-key suggestions gathered by a CategorySearchPageView.SuggestionThread in its
 * owner's searchKeyGrid when a message with what 10 arrives.
 */
package com.syvorio.wowreader.bookonline.view;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.syvorio.wowreader.R;

import java.util.ArrayList;
import java.util.List;

class SuggestionHandler extends Handler {

    final CategorySearchPageView.SuggestionThread suggestion;

    SuggestionHandler(CategorySearchPageView.SuggestionThread suggestion) {
        this.suggestion = suggestion;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 10:
            // Nothing changes when the suggestion list is null or empty or the thread is quitting,
            // so the grid keeps its previous adapter.
            if (suggestion.suggestions != null && suggestion.suggestions.size() > 0 && !suggestion.quitting) {
                // displayList is created on first use, then cleared and refilled, so entries never
                // pile up across messages.
                if (suggestion.owner.displayList == null) {
                    suggestion.owner.displayList = new ArrayList<String >();
                }
                suggestion.owner.displayList.clear();
                // The suggestions are cast to a list of strings as they are copied.
                for (String suggestKey : (List<String>) suggestion.suggestions) {
                    suggestion.owner.displayList.add(suggestKey);
                }
                Log.v("CategorySearchPageView", "suggestions[" + suggestion.owner.displayList.size() + "]");
                // A new ArrayAdapter over displayList is set on the grid each time rather than
                // notifying the old one.
                ArrayAdapter<String > suggestionAdapter = new ArrayAdapter<String>(
                        suggestion.owner.activity,
                        R.layout.bookonline_searchkey_item,
                        suggestion.owner.displayList);
                suggestion.owner.searchKeyGrid.setAdapter(suggestionAdapter);
            } else {
                Log.d("CategorySearchPageView", "======no suggestion found=========");
            }
            break;
        default:
            break;
        }
    }

}
