/*
 * Provides a text search panel with a keyword field, search and clear buttons, and a result list
 * paged ten marks at a time. The search buttons set the searching flag, hide the keyboard and post
 * MSG_SEARCH_RUN to a SearchMessageHandler. search() posts the hit count back as
 * MSG_SEARCH_COMPLETED, and on a positive count the handler calls showFirstPage. showFirstPage,
 * showNext and showPrevious fill the list through loadResults, which moves showingIndex one past
 * the last result read. Static savedMarks and lastPattern keep a result set across panel
 * instances, and SearchTextWatcher resets the list on each keyword edit unless suppressSearch is
 * set.
 */
package org.geometerplus.android.fbreader;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.update.StateDrawableView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geometerplus.app.core.BookApp;
import org.geometerplus.app.core.TextSearchEngine;
import org.geometerplus.zlibrary.core.application.AppHolder;
import org.geometerplus.zlibrary.text.view.TextMark;
import org.geometerplus.zlibrary.ui.android.app.AndroidLibrary;
import org.geometerplus.zlibrary.ui.android.view.SearchPageView;

public class SearchControlPanel extends FrameLayout implements View.OnClickListener {
	
	/**
	 * Codes for PanelHandler messages: it makes the panel visible for 0 and 1 and sets it GONE for
	 * 2 and 3, with no animation in either case.
	 */
	private interface VisibilityMode {
		static final int SHOW_ANIMATED = 0;
		static final int SHOW_INSTANTLY = 1;
		static final int HIDE_ANIMATED = 2;
		static final int HIDE_INSTANTLY = 3;
	}
	/**
	 * Keeps the search and delete buttons in step with the keyword and, for each edit not covered
	 * by suppressSearch, discards the current results, highlights and saved marks.
	 */
	private class SearchTextWatcher implements TextWatcher{

		@Override
		public void afterTextChanged(Editable paramEditable) {
		}

		@Override
		public void beforeTextChanged(CharSequence paramCharSequence,
				int paramInt1, int paramInt2, int paramInt3) {
		}

		@Override
		public void onTextChanged(CharSequence paramCharSequence,
				int start, int before, int count) {
			// The text is trimmed so whitespace-only input counts as empty: typing three spaces
			// leaves both buttons disabled.
			String str = paramCharSequence.toString().trim();
			searchBtn.setEnabled(str.length() > 0);
			rightDeleteBtn.setEnabled(str.length() > 0);
			if (str.length() > 0) {
            	searchBtn.setBackgroundDrawable(buttonFactory.createStateDrawable(leftEnabledIds));
            	rightDeleteBtn.setBackgroundDrawable(buttonFactory.createStateDrawable(rightEnabledIds));
			} else {
            	searchBtn.setBackgroundDrawable(buttonFactory.createStateDrawable(leftDisabledIds));
            	rightDeleteBtn.setBackgroundDrawable(buttonFactory.createStateDrawable(rightDisabledIds));
			}
			
			// suppressSearch is one-shot: a caller that sets it before changing the text keeps the
			// current results for that single change, and clearing it here makes the next edit
			// reset as usual.
			if (isSuppressSearch()) {
				setSuppressSearch(false);
				return;
			}			
			// Returns the panel to its empty state: the list is hidden, the empty indicator is
			// shown, the paging bar gives way to the split layout, and the showing index and page
			// bounds go back to zero.
			resultListView.setAdapter(null);
			resultListView.setVisibility(View.GONE);
			resultEmptyIndicator.setVisibility(View.VISIBLE);
			twoButtonsLayout.setVisibility(View.GONE);
			splitLayout.setVisibility(View.VISIBLE);
			setCurrentIndex(0);
			resultNumIndicator.setVisibility(View.INVISIBLE);

			if (searchResults != null) {
				searchResults.clear();
				searchResults = null;
			}
			setStartIndex(0);
			setEndIndex(0);
			
			BookApp localBookApp = BookApp.getInstance();
			if (!localBookApp.getTextView().isSearchResultEmpty()) {
				localBookApp.getTextView().clearSearchResults();
				if (ControlPanelManager.getInstance().isAnyPanelShown()) {
					((AndroidLibrary)AndroidLibrary.getInstance()).getWidget().repaint(true);
				}
			}

	        // Dropping the saved marks and the last pattern makes the next showFirstPage read the
	        // text view's fresh marks instead of an old result set.
	        clearSavedMarks();
	        lastPattern = "";
		}
	}
	
    /**
     * Message codes handled by SearchMessageHandler, which matches the literals 1, 3, 4 and 5;
     * MSG_SEARCH_RUN is public because the handler refers to it by name.
     */
    private static final int MSG_SEARCH_COMPLETED = 1;
    private static final int MSG_SEARCH_SHOW_NEXT_RESULT = 3;
    private static final int MSG_SEARCH_SHOW_PRIVIOUS_RESULT = 4;
    private static final int MSG_SEARCH_HIDE_INPUTMETHOD = 5;
    public static final int MSG_SEARCH_RUN = 6;
    
    private static final String TAG = "wowReader.SearchControlPanel";
    private static final int MAX_SEARCH_RESULT_SHOWING_NUM = 10;

    private LinearLayout toolsPlate;
    private StateDrawableView buttonFactory;
    
    /**
     * A SearchMessageHandler bound to this panel; it is package-private so
     * SearchResultClickListener can post the keyboard-hiding message to it.
     */
    Handler mHandler;

    private Handler visibilityHandler;

    Button searchBtn;
    EditText searchKeyword;
    private ArrayAdapter resultAdapter;
    ListView resultListView;
    
    View buttonsLayout;
    /**
     * One past the index of the last result that loadResults visited, so it doubles as the start
     * of the next page; it is read and written through the synchronized accessors.
     */
    private int showingIndex;
    
    private List searchResults;
    /**
     * Static, so it outlives a single panel; a result click sets it from the text view's marks,
     * and showFirstPage prefers it over the text view's current marks.
     */
    private static List savedMarks = null;
    
    Button leftSearchBtn;
    Button rightSearchBtn;
    View splitLayout;
    

    View twoButtonsLayout;
    /**
     * Busy flag: the button handlers set it before posting work and SearchMessageHandler clears it
     * when that work finishes, so repeated taps cannot queue overlapping searches or page changes.
     */
    boolean searching;
    TextView resultEmptyIndicator;
    TextView resultNumIndicator;
    private int startIndex;
    private int endIndex;
    private static String lastPattern = "";
    
    private static boolean suppressSearch = false;
    Context mContext;

    /**
     * search() compares the keyword with this case-insensitively and, on a match, posts
     * easterEggCode as the result count instead of searching; SearchMessageHandler checks the same
     * value as the literal 100.
     */
    private final String easterEggPattern = "who am i?";
    private final int easterEggCode = 100;
    
    Integer[] searchIconIds = {R.drawable.search_icon, R.drawable.search_icon_pressed, R.drawable.search_icon_pressed};
    Integer[] controlButtonIds = {R.drawable.control_button_bg, R.drawable.control_button_bg_pressed, R.drawable.control_button_bg_pressed};
    Integer[] leftDisabledIds = {R.drawable.search_edit_left_btn_disabled, R.drawable.search_edit_left_btn_disabled, R.drawable.search_edit_left_btn_disabled};
    Integer[] leftEnabledIds = {R.drawable.search_edit_left_btn_enabled, R.drawable.search_edit_left_btn_disabled, R.drawable.search_edit_left_btn_disabled};
    Integer[] rightDisabledIds = {R.drawable.search_edit_right_btn_disabled, R.drawable.search_edit_right_btn_disabled, R.drawable.search_edit_right_btn_disabled};
    Integer[] rightEnabledIds = {R.drawable.search_edit_right_btn_enabled, R.drawable.search_edit_right_btn_disabled, R.drawable.search_edit_right_btn_disabled};

    Button rightDeleteBtn;
    InputMethodManager inputMethodManager;
    
    ImageView searchIcon;
    
    Button rightSearchButton;
    
    SearchPageView searchPageView;
    
    /**
     * Set lazily by initEmailList on the first search, and shown by SearchMessageHandler in the
     * empty indicator when the easter-egg code comes back.
     */
    String fallbackText;
    
	
	/**
	 * Creates both handlers before inflating the layout, then wires every button to this listener;
	 * the keyword field's two buttons start disabled to match the empty field, and
	 * SearchTextWatcher updates them from then on.
	 */
	public SearchControlPanel(Context paramContext)
	  {
	    super(paramContext);
	    this.showingIndex = 0;
	    this.mHandler = new SearchMessageHandler(SearchControlPanel.this);
	    this.searchResults = null;
	    this.visibilityHandler = new PanelHandler(SearchControlPanel.this);
	    this.searching = false;
	    this.startIndex = 0;
	    this.endIndex = 0;
	    
	    setFocusable(true);
	    setFocusableInTouchMode(true);
	    this.mContext = paramContext;
	    
	    LayoutInflater localLayoutInflater = (LayoutInflater)paramContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    localLayoutInflater.inflate(R.layout.search_control_panel, this, true);
	    this.toolsPlate = ((LinearLayout)findViewById(R.id.search_tools_plate));
	    
	    this.searchPageView = (SearchPageView)this.toolsPlate.findViewById(R.id.search_page_layout);
	    
	    buttonFactory = new StateDrawableView(paramContext);
	    
	    splitLayout = toolsPlate.findViewById(R.id.search_split_layout);
	    leftSearchBtn = ((Button)this.toolsPlate.findViewById(R.id.search_left_btn));
	    leftSearchBtn.setBackgroundDrawable(buttonFactory.createStateDrawable(controlButtonIds));
	    leftSearchBtn.setOnClickListener(SearchControlPanel.this);
	    rightSearchBtn = ((Button)this.toolsPlate.findViewById(R.id.search_right_btn));
	    rightSearchBtn.setBackgroundDrawable(buttonFactory.createStateDrawable(controlButtonIds));
	    rightSearchBtn.setOnClickListener(SearchControlPanel.this);
	    searchBtn = ((Button)this.searchPageView.findViewById(R.id.left_search_btn));
	    searchBtn.setBackgroundDrawable(buttonFactory.createStateDrawable(leftDisabledIds));
	    searchBtn.setOnClickListener(this);
	    searchBtn.setEnabled(false);
	    rightDeleteBtn = ((Button)this.searchPageView.findViewById(R.id.right_delete_btn));
	    rightDeleteBtn.setBackgroundDrawable(buttonFactory.createStateDrawable(rightDisabledIds));
	    rightDeleteBtn.setOnClickListener(this);
	    rightDeleteBtn.setEnabled(false);	    
	    searchKeyword = ((EditText)this.searchPageView.findViewById(R.id.search_keyword));
	    searchKeyword.addTextChangedListener(new SearchTextWatcher());
	    searchKeyword.setHint(R.string.page_search_hint);
	    this.resultListView = ((ListView)this.searchPageView.findViewById(R.id.search_result_list_view));
	    this.buttonsLayout = this.toolsPlate.findViewById(R.id.search_buttons_layout);
	    this.resultNumIndicator = ((TextView)this.toolsPlate.findViewById(R.id.search_result_num_ind));
	    this.resultNumIndicator.setVisibility(View.INVISIBLE);
	    this.resultEmptyIndicator = ((TextView)this.toolsPlate.findViewById(R.id.search_result_empty_ind));
	    
	    rightSearchButton = ((Button)this.toolsPlate.findViewById(R.id.right_search_btn));
	    rightSearchButton.setOnClickListener(this);
	    rightSearchButton.setBackgroundDrawable(buttonFactory.createStateDrawable(searchIconIds));
	    twoButtonsLayout = this.toolsPlate.findViewById(R.id.search_two_buttons_layout);
	  }
	
    private void animateVisibility(int paramInt1, float paramFloat1, float paramFloat2)
    {
      AlphaAnimation localAlphaAnimation = new AlphaAnimation(paramFloat1, paramFloat2);
      localAlphaAnimation.setDuration(500L);
      startAnimation(localAlphaAnimation);
      setVisibility(paramInt1);
      bringToFront();
      postInvalidate();
    }
    
    // Fills the result list with the stored search results in [paramInt1, paramInt2].
    private List loadResults(int paramInt1, int paramInt2)
    {
      ArrayList localArrayList = new ArrayList();
      
      ((AndroidLibrary)AndroidLibrary.getInstance()).getWidget();
      
      BookApp localBookApp = BookApp.getInstance();
      // The current view is cast to TextSearchEngine to turn each mark's element index into an
      // offset and a page number.
      TextSearchEngine localTextEngine = ((TextSearchEngine)AppHolder.getInstance().getCurrentView());
      List localList = this.searchResults;
      
      Object localObject = null;
      int buttonEleIndex = paramInt1;
      int i = buttonEleIndex;
      // i trails buttonEleIndex, so the loop ends at the list's end or once past paramInt2; with
      // 23 results, loadResults(20, 29) reads indices 20 to 22 and leaves i at 23.
      while ((buttonEleIndex < localList.size()) && (i <= paramInt2))
      {
          TextMark localH = (TextMark)localList.get(buttonEleIndex);
          int ind2 = localTextEngine.getOffset(localH.paragraphIndex, localH.elementIndex);
          String str = localBookApp.getTextView().getTextFragment(localH.paragraphIndex, ind2, localH.length);
          // A mark whose text comes back empty is logged and skipped but still counted, so a page
          // can show fewer rows than were requested.
          if (str.length() <= 0) {
              Log.e(TAG, "WARNING:search result empty contents!");
          } else {
            TextSearchEngine localK = (TextSearchEngine)AppHolder.getInstance().getCurrentView();
            int localPageIndex = localK.getPageNumber(localH.paragraphIndex, ind2, localH.length);
            localObject = new HashMap();
            String itemName = "";
            // Paged views label a row with its page number placed between two resource strings;
            // otherwise the label is the paragraph's position as a percentage, e.g. paragraph 50
            // of 200 gives 25.00%.
            if (localK.isPaged()) {
            	String itemLeft = getResources().getString(R.string.search_text_result_left_info);
            	String itemRight = getResources().getString(R.string.search_text_result_right_info);
            	
            	itemName = itemLeft + localPageIndex + itemRight;
            } else {
            	itemName = String.format("%.2f%%", (float) localH.paragraphIndex / localBookApp.getTextView().getModel().getParagraphsNumber() * 100.0F);
            }            
            ((Map)localObject).put("search_list_item_name", itemName);
            ((Map)localObject).put("search_list_item_info", str);
            ((Map)localObject).put("search_list_item_page_para", Integer.toString(localH.paragraphIndex));
            ((Map)localObject).put("search_list_item_page_offset", Integer.toString(ind2));
            ((Map)localObject).put("search_list_item_page_len", Integer.toString(localH.length));
            ((Map)localObject).put("search_list_item_origin_element", Integer.toString(localH.elementIndex));
            // Besides the two displayed strings, each row stores the paragraph, offset, length and
            // element index as strings, which SearchResultClickListener parses to jump to the hit.
            localArrayList.add(localObject);
          }
          buttonEleIndex++;
          i = buttonEleIndex;
      }
      // The showing index becomes one past the last visited result, which is the smaller of the
      // list size and paramInt2 + 1.
      setCurrentIndex(i);
      SimpleAdapter adapter = new SimpleAdapter(FBReader.instance, localArrayList, R.layout.search_result_list_item, new String[] { "search_list_item_name", "search_list_item_info" }, new int[] { R.id.search_list_item_name, R.id.search_list_item_info });
      this.resultEmptyIndicator.setVisibility(View.GONE);
      this.resultListView.setVisibility(View.VISIBLE);
      this.resultListView.setAdapter(adapter);
      this.resultListView.setFocusableInTouchMode(false);
      // The listener receives this page's row list, so a clicked position indexes these rows and
      // not the whole result list.
      this.resultListView.setOnItemClickListener(new SearchResultClickListener(SearchControlPanel.this, localBookApp, localArrayList));
      
      // When the keyword field is empty and lastPattern is not, the saved marks and the pattern
      // are discarded.
      if ((this.searchKeyword != null) && (this.searchKeyword.getText().toString().equals(""))) {
    	  String str1 = getLastPattern();
    	  String str2 = this.searchKeyword.getText().toString();
          if (!str1.equalsIgnoreCase(str2))
          {
            clearSavedMarks();
            this.lastPattern = "";
          }
      }
      // Returns the whole result list rather than the page just built; callers use its size as the
      // total count.
      return localList;
    }
    
    /**
     * Refills the static list in place when one exists and otherwise creates it, so it holds its
     * own list of the given marks.
     */
    final void setSavedMarks(List array)
    {
      if (savedMarks != null) {
        savedMarks.clear();
      } else {
        savedMarks = new ArrayList();
      }
      savedMarks.addAll(array);
    }

    final void setLastPattern(String pattern)
    {
      this.lastPattern = pattern;
    }
    
    /**
     * Works back from the showing index, which points one past the page on screen. With 30 it
     * computes previousLast 19 and loads 10 to 19. With 23, after a partial last page, 23 - 3 - 1
     * also gives 19. With a value from 2 to 10 it reloads from 0.
     */
    final void showPrevious()
    {
      int previousFirst = 0;
      int previousLast = 1;
      if (getCurrentIndex() - 10 - 1 >= 0) {
    	  if (getCurrentIndex() % 10 != 0) {
    		  previousLast = getCurrentIndex() - getCurrentIndex() % 10 - 1;
    	  } else {
    		  previousLast = getCurrentIndex() - 10 - 1;
    	  }
    	  previousFirst = previousLast - 10 + 1;
      } else if (getCurrentIndex() - 1 > 0) {
    	  previousFirst = 0;
    	  previousLast = getCurrentIndex() - 1;
      } else {
		  previousFirst = 0;
		  previousLast = 0;
      }
      if (previousFirst < 0) {
    	  previousFirst = 0;
      }
      setStartIndex(previousFirst);
      setEndIndex(previousLast);
      Log.v(TAG, "processShowPrevious: startIndex[" + previousFirst + "]end["
          + previousLast + "]");
      List locallist = loadResults(previousFirst, previousLast);
      // On the first page only Next is offered; otherwise both Previous and Next are shown.
      if (previousFirst <= 0)
      {
        this.leftSearchBtn.setVisibility(View.INVISIBLE);
        this.rightSearchBtn.setVisibility(View.VISIBLE);
        this.rightSearchBtn.setText(R.string.search_result_next);
      }
      else
      {
        this.leftSearchBtn.setVisibility(View.VISIBLE);
        this.leftSearchBtn.setText(R.string.search_result_previous);
        this.rightSearchBtn.setVisibility(View.VISIBLE);
        this.rightSearchBtn.setText(R.string.search_result_next);
      }
      this.resultNumIndicator.setVisibility(View.VISIBLE);
      // After loadResults the showing index is the page's end; an index from 10 to 19 is shown as
      // 1 up to it, and any other as the ten results ending there, e.g. 20 gives 11-20.
      if (getCurrentIndex() / 10 == 1)
      {
        String local = "1-" + getCurrentIndex() + "/" + locallist.size();
        this.resultNumIndicator.setText(local);
      }
      else
      {
        int indicatorFirst = getCurrentIndex() - 10 + 1;
        String indicatorRange = indicatorFirst + "-" + getCurrentIndex() + "/" + locallist.size();
        this.resultNumIndicator.setText(indicatorRange);
      }
    }
    
    final List getSavedMarks()
    {
      return savedMarks;
    }

    private void clearSavedMarks()
    {
      if (savedMarks != null)
      {
        savedMarks.clear();
        savedMarks = null;
      }
    }
    
    /**
     * Saved marks from an earlier result click take priority over the text view's current marks.
     * Either list is copied into a fresh searchResults list, so clearing searchResults later
     * leaves the source list intact.
     */
    final void showFirstPage()
    {
      BookApp localBookApp = BookApp.getInstance();
      List temp = null;
      if (this.getSavedMarks() != null) {
    	  temp = getSavedMarks();
      } else {
    	  temp = localBookApp.getTextView().getMarks();
      }
      
      if ((temp != null) && (temp.size() != 0))
      {
        if (searchResults != null)
        {
          searchResults.clear();
          searchResults = null;
        }
        searchResults = new ArrayList(temp);
        setStartIndex(0);
        setEndIndex(9);
        // Loads indices 0 to 9, leaving the showing index at the smaller of the count and 10.
        List results = loadResults(0, 9);
        // With 23 results the index is 10, which is below 23, so the paging bar appears with only
        // Next. With 7 results the index stays at 7 and the split layout remains.
        if (getCurrentIndex() < results.size())
        {
          twoButtonsLayout.setVisibility(View.VISIBLE);
          splitLayout.setVisibility(View.GONE);
          this.leftSearchBtn.setVisibility(View.INVISIBLE);
          this.rightSearchBtn.setVisibility(View.VISIBLE);
          this.rightSearchBtn.setText(R.string.search_result_next);
        }
        else
        {
          twoButtonsLayout.setVisibility(View.GONE);
          splitLayout.setVisibility(View.VISIBLE);
        }
        this.resultNumIndicator.setVisibility(View.VISIBLE);
        String resultRange = "1" + "-" + getCurrentIndex() + "/" + results.size();
        this.resultNumIndicator.setText(resultRange);
      }
    }

    /**
     * Saved marks are cleared first in every case; setting the text to null also fires
     * SearchTextWatcher, which resets the list unless suppressSearch is set.
     */
    private void clearSearch() {
        clearSavedMarks();
    	// When the empty indicator is already visible there are no listed results, so only the
    	// text is cleared.
    	if (searchKeyword != null && searchKeyword.getText().equals("") || this.resultEmptyIndicator.getVisibility() == View.VISIBLE) {
    		searchKeyword.setText(null);
    		return;
    	}
        searchKeyword.setText(null);
        searching = false;
        
        // Otherwise the highlights are removed and the widget repainted before the hint text
        // replaces the list.
        BookApp localBookApp = BookApp.getInstance();
        localBookApp.getTextView().clearSearchResults();
        ((AndroidLibrary)AndroidLibrary.getInstance()).getWidget().repaint(true);
        
        this.resultListView.setVisibility(View.GONE);
        this.resultEmptyIndicator.setVisibility(View.VISIBLE);
        this.resultEmptyIndicator.setText(R.string.search_results_hint);
    }

    /**
     * Needs a non-empty keyword, shown by searchBtn being enabled, and no search already running;
     * searching then stays true until SearchMessageHandler reports completion.
     */
    private void startSearch() {
        if (!this.searchBtn.isEnabled() || searching) {
        	return;
        }
        searching = true;
        
        // The keyboard-hiding message is queued first, and the search run follows 50 ms later on
        // the same handler.
        mHandler.sendEmptyMessage(MSG_SEARCH_HIDE_INPUTMETHOD);
        
        twoButtonsLayout.setVisibility(View.GONE);
        splitLayout.setVisibility(View.VISIBLE);
        setCurrentIndex(0);
        
        mHandler.sendEmptyMessageDelayed(MSG_SEARCH_RUN, 50);
    }
    
    /**
     * The left button's label picks its action: the local-search label restarts a search and puts
     * Cancel on the right, and the Previous label pages back through the handler.
     */
    private void handleLeftButton() {
        if (!searchBtn.isEnabled() || searching) {
        	return;
        }
        searching = true;
        if (leftSearchBtn.getText().equals(getResources().getString(R.string.search_local_text))) {
            mHandler.sendEmptyMessage(MSG_SEARCH_HIDE_INPUTMETHOD);        	
            leftSearchBtn.setText(R.string.search_local_text);
            rightSearchBtn.setText(R.string.btn_cancel);
            setCurrentIndex(0);
            
            mHandler.sendEmptyMessageDelayed(MSG_SEARCH_RUN, 50);
        } else if (leftSearchBtn.getText().equals(getResources().getString(R.string.search_result_previous))) {
            Log.v(TAG, "SEND MSG_SEARCH_SHOW_PRIVIOUS_RESULT!");
            Message message = Message.obtain();
            message.what = MSG_SEARCH_SHOW_PRIVIOUS_RESULT;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Unlike the left button, this one needs no keyword. Cancel hides the panels and clears the
     * busy flag at once, while Next leaves the flag set until the handler finishes showNext.
     */
    private void handleRightButton() {
        if (searching) {
        	Log.v(TAG, "processRightSearchBtn:true");
        	return;
        }
        searching = true;
    	if (rightSearchBtn.getText().equals(getResources().getString(R.string.btn_cancel))) {
            searching = false;
            ControlPanelManager.getInstance().hidePanels(false);
    	} else if (rightSearchBtn.getText().equals(getResources().getString(R.string.search_result_next))) {
            Message message = Message.obtain();
            message.what = MSG_SEARCH_SHOW_NEXT_RESULT;
            mHandler.sendMessage(message);
    	}
    }
    
    // Credits list shown when the easter-egg pattern is searched.
    private void initEmailList() {
    	fallbackText = "member01@team.example"
    	+ "\r\n" + "member02@team.example"
    	+ "\r\n" + "member03@team.example"
    	+ "\r\n" + "member04@team.example" 
    	+ "\r\n" + "member05@team.example"
    	+ "\r\n" + "member06@team.example" 
    	+ "\r\n" + "member07@team.example"
    	+ "\r\n" + "member08@team.example"
    	+ "\r\n" + "member09@team.example"
    	+ "\r\n" + "member10@team.example"
    	+ "\r\n" + "member11@team.example"
    	+ "\r\n" + "member12@team.example"
    	+ "\r\n" + "member13@team.example" 
    	+ "\r\n";
    }
    
    private String getLastPattern()
    {
      return lastPattern;
    }

    public static boolean isSuppressSearch()
    {
      return suppressSearch;
    }
    
    private synchronized int getCurrentIndex() {
      return showingIndex;
    }
    
    /**
     * Loads the ten results starting at the showing index. For example, with 23 results and index
     * 20 it loads 20 to 22, moves the index to 23, hides Next because nothing follows, and labels
     * the page 21-23/23.
     */
    final void showNext()
    {
      setStartIndex(getCurrentIndex());
      setEndIndex(getCurrentIndex() + 10 - 1);
      List locallist = loadResults(getCurrentIndex(), getCurrentIndex() + 10 - 1);
      if (getCurrentIndex() < locallist.size())
      {
        this.leftSearchBtn.setVisibility(View.VISIBLE);
        this.leftSearchBtn.setText(R.string.search_result_previous);
        this.rightSearchBtn.setVisibility(View.VISIBLE);
        this.rightSearchBtn.setText(R.string.search_result_next);
      }
      else
      {
        this.leftSearchBtn.setVisibility(View.VISIBLE);
        this.leftSearchBtn.setText(R.string.search_result_previous);
        this.rightSearchBtn.setVisibility(View.INVISIBLE);
      }
      this.resultNumIndicator.setVisibility(View.VISIBLE);
      if (this.getCurrentIndex() / 10 == 1)
      {
          String indicateInfo = "1-" + getCurrentIndex() + "/" + locallist.size();
          this.resultNumIndicator.setText(indicateInfo);
          return;
      }
      // A partial last page, where the index equals the total and is not a multiple of ten, starts
      // its label at the last multiple of ten plus one; full pages start ten back.
      if ((getCurrentIndex() != locallist.size()) || (getCurrentIndex() % 10 == 0))
      {
        int indicatorFirst2 = getCurrentIndex() - 10 + 1;
        int indicatorLast2 = getCurrentIndex();
        String indicatorRange2 = indicatorFirst2 + "-" + indicatorLast2 + "/" + locallist.size();
        this.resultNumIndicator.setText(indicatorRange2);
      }
      else
      {
        int indicatorFirst3 = getCurrentIndex() - getCurrentIndex() % 10 + 1;
        int indicatorLast3 = getCurrentIndex();
        String indicatorRange3 = indicatorFirst3 + "-" + indicatorLast3 + "/" + locallist.size();
        this.resultNumIndicator.setText(indicatorRange3);
      }
    }

    public static void setSuppressSearch(boolean suppress)
    {
      suppressSearch = suppress;
    }
    
    final synchronized void setCurrentIndex(int index) {
        Log.v(TAG, "need showing index[" + index + "]");
        showingIndex = index;
    }

    private void setStartIndex(int index) {
    	this.startIndex = index;
    }

    /**
     * Runs the text view's search for the keyword and reports the returned count to mHandler as
     * arg1 of MSG_SEARCH_COMPLETED, so the list is built on the handler's thread.
     */
    void search(String keyword) {
        // fallbackText is prepared before the pattern check, so the handler has its text ready
        // when the easter-egg code arrives.
        if (fallbackText == null) {
        	initEmailList();
        }
        // The easter-egg pattern shows the credits list instead of searching.
    	if (keyword != null && keyword.equalsIgnoreCase(easterEggPattern)) {
        	Message message = mHandler.obtainMessage();
            message.what = MSG_SEARCH_COMPLETED;
            message.arg1 = easterEggCode;
            mHandler.sendMessage(message);
    		return;
    	}
    	
        Log.v(TAG, "pattern[" + keyword + "]");
        
        BookApp localBookApp = BookApp.getInstance();
        localBookApp.searchPatternOption.setValue(keyword);
        
        int localInt = localBookApp.getTextView().search(keyword, true);
        
        Message message = mHandler.obtainMessage();
        message.what = MSG_SEARCH_COMPLETED;
        message.arg1 = localInt;
        mHandler.sendMessage(message);
    }

    private void setEndIndex(int index) {
        endIndex = index;
    }
    
	/**
	 * Acts only while results are held; clearing the text fires SearchTextWatcher, which drops
	 * them, and the busy flag is released.
	 */
	public void clearQuery() {
		if (this.searchResults == null || this.searchResults.size() <= 0) {
			return;
		}
		searchKeyword.setText(null);
    	searching = false;
	}
	
    public List getSearchResults()
    {
      return searchResults;
    }

    public View getResultPanel()
    {
      return resultListView;
    }

    public Handler getMessageHandler()
    {
      return mHandler;
    }

    public TextView getResultEmptyIndicator()
    {
      return resultEmptyIndicator;
    }
    
    public boolean isSearching()
    {
      return this.searching;
    }
    
    public String getSearchText()
    {
      return searchKeyword.getText().toString();
    }

    public int getStartIndex()
    {
      return startIndex;
    }
    
    public int getEndIndex()
    {
      return this.endIndex;
    }
    
    public Handler getSearchHandler()
    {
      return this.mHandler;
    }
    
    public void onResultsChanged(int paramInt1, int paramInt2){
        showFirstPage();
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }
    
    /**
     * Consumes every touch, so taps on the panel's background are not passed on to the parent.
     */
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
    
	@Override
	public void onClick(View paramView)
	{
	    Log.v(TAG, "onClick");
	    if (paramView == this.leftSearchBtn)
	    {
	      Log.v(TAG, "mLeftSearchBtn is clicked!");
	      handleLeftButton();
	    }
	    if (paramView == this.rightSearchBtn)
	    {
	      Log.v(TAG, "mRightSearchBtn is clicked!");
	      handleRightButton();
	    }
	    if (paramView == this.searchBtn)
	    {
	      Log.v(TAG, "mBtnSearch is clicked!");
	      startSearch();
	    }
	    if (paramView == rightDeleteBtn) {
	    	clearSearch();
	    }
	    if (paramView == rightSearchButton) {
	    	startSearch();
	    }
	}

	/**
	 * Fires SearchTextWatcher like any edit, so a caller that wants to keep the current results
	 * sets suppressSearch first.
	 */
	public void setSearchText(String paramString)
	{
	    searchKeyword.setText(paramString);
	}
}
