/*
 * Only onTextChanged acts, and it decides on the trimmed text; the before and after callbacks do
 * nothing.
 */
package com.syvorio.wowreader.bookonline.view;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Drives the search page while the user types: text starts the suggestion thread and shows the
 * clear icon; blank text stops the suggestions and brings back the hot-word grid.
 */
class SearchTextWatcher implements TextWatcher {
	final CategorySearchPageView page;

	SearchTextWatcher(CategorySearchPageView page) {
		this.page = page;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Trimming makes text of only spaces count as blank, so "  " hides the suggestions just as
		// an empty box does.
		if (s.toString().trim().length() > 0) {
			page.showClearButton();
			page.startSuggestions();
		} else {
			// The box can be cleared before any suggestion thread was started, so there may be
			// nothing to quit.
			if (page.suggestionThread != null) {
				page.suggestionThread.quit();
			}
			page.showSearchKeys();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
