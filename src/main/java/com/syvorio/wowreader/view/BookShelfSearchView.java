/*
 * Search panel that refreshes the bookshelf as the user types. A text watcher on the inflated
 * EditText calls the activity's refreshBookShelf with mode 1. It passes the typed text when the
 * trimmed text is non-empty, or "0" when the field has been emptied by deletion. clearKeyword
 * empties the field without producing that "0" refresh, using a one-shot flag. setActivity must be
 * called first; until then, searches are dropped.
 */
package com.syvorio.wowreader.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.ui.MovableBookShelvesActivity;

import net.sourceforge.pinyin4j.PinyinHelper;

public class BookShelfSearchView extends LinearLayout {
	
	EditText searchInput;
	private final String logTag = "BookShelfSearchView";
	MovableBookShelvesActivity activity = null;
	/**
	 * One-shot flag: set by clearKeyword and cleared by the next empty-text event, which it
	 * swallows.
	 */
	private boolean suppressSearch = false;


	private class SearchTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String keyword = s.toString().trim();
			// The untrimmed text is sent, so "ab " searches with its trailing space.
			if(keyword.length() > 0) {
				BookShelfSearchView.this.notifySearch(s.toString());
			} else if (keyword.length() == 0 && count == 0) {
				if (suppressSearch) {
					suppressSearch = false;
				} else {
					BookShelfSearchView.this.notifySearch("0");
				}
			}
			
		}
	}
	
	public BookShelfSearchView(Context context) {
		super(context);
		init(context);

	}
	public BookShelfSearchView(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);

	}
	
	/**
	 * Builds lowercase initials from each character's first pinyin spelling. Characters with no
	 * pinyin, such as Latin letters, are kept as they are, so "Ab" becomes "ab".
	 */
	private String toInitials(String s) {
		String retVal = "";
		
		// retrieve pinyin of every character
		for(int i = 0; i < s.length(); i++) {
			char key = s.charAt(i);
			String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(key);
			// get the first character
			if(pinyin != null) {
				// Only the first of a character's possible readings is used.
				retVal += pinyin[0].charAt(0);
			} else {
				retVal += key;
			}
			
		}
		
		return retVal.toLowerCase();
	}
	
	private void notifySearch(String s) {
		if(activity != null)
			activity.refreshBookShelf(
					s, 1); 
		
	}
	
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.bookshelf_searchpanel, this, true);

		searchInput = (EditText)findViewById(R.id.bookshelf_search_keyword);
		searchInput.addTextChangedListener(new SearchTextWatcher());
		searchInput.setHint(R.string.page_search_hint);

	}
	
	public void setActivity(MovableBookShelvesActivity activity) {
		this.activity = activity;
	}
	public MovableBookShelvesActivity getActivity() {
		return activity;
	}
	
	public boolean isKeywordEmpty() {
		String text = searchInput.getText().toString();
		// Trimming makes whitespace-only input count as empty.
		boolean retVal = text == null ||
		(text != null && text.trim().equals(""));
		return retVal;
	}
	
	public void clearKeyword() {
		// The flag must be set before setText, because setText fires onTextChanged at once and
		// that call consumes the flag.
		suppressSearch = true;
		searchInput.setText("");
	}
	
}
