/*
 * Search page that shows hot keywords in a grid and offers debounced suggestions while the user
 * types. activate() binds the category's result adapter, resets or restores paging, enters the
 * loading state through onLoadFailed and starts a CategoryLoadTask. That task fetches hot words on
 * a worker thread, copies them into displayList and hands this view to the host page's
 * postCallback. onLoaded builds the grid from displayList or shows the failure layout. A
 * SuggestionThread fetches suggestions for the trimmed box text once typing pauses. deactivate()
 * detaches from the host and stops that thread, and release() saves paging back to the navigator.
 */
package com.syvorio.wowreader.bookonline.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.BookOnlineActivity;
import com.syvorio.wowreader.bookonline.DataLoadCallback;
import com.syvorio.wowreader.bookonline.MainViewBase;
import com.syvorio.wowreader.bookonline.MainViewController;
import com.syvorio.wowreader.bookonline.NavigationState;
import com.syvorio.wowreader.bookonline.adapter.BaseBookAdapter;
import com.syvorio.wowreader.bookonline.adapter.BookListItem;
import com.syvorio.wowreader.bookonline.adapter.ColoredBookListAdapter;
import com.syvorio.wowreader.bookonline.data.DataManager;
import com.syvorio.wowreader.bookonline.ext.CategoryTabHelper;
import com.syvorio.wowreader.bookonline.observer.DownloadStatusObserver;
import com.syvorio.wowreader.bookonline.observer.StarObserver;
import com.syvorio.wowreader.bookonline.observer.UpdateListener;
import com.syvorio.wowreader.bookonline.util.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategorySearchPageView extends LinearLayout implements
        DownloadStatusObserver, StarObserver, MainViewController,
        DataLoadCallback {

	private static final String TAG = "CategorySearchPageView";
    // UI members
	BookOnlineActivity activity;

	InputMethodManager inputMethodManager;
	EditText searchText;
	private Button searchButton;
	private ImageView clearSearchImage;
	GridView searchKeyGrid;
	private LinearLayout failedLayout;
	private TextView failedMessage;
	private TextView failedAction;

	// data relates
    private int mItemCount;
    /**
     * Columns per row, picked by updateColumnCount from AppConfig and used as the divisor in
     * bindCurrentAdapter.
     */
    private int itemsPerRow;
    /**
     * The initial 0 equals neither ORIENTATION_PORTRAIT nor ORIENTATION_LANDSCAPE, so the first
     * updateColumnCount call always recomputes.
     */
    private int mOrientation = 0;

    private ProgressBar loadingProgress = null;

    /**
     * Navigation title of the current category, set in bindCurrentAdapter and compared with
     * lastSearchKey to decide whether columns are recomputed.
     */
    private String currentSearchKey;
    /**
     * Copied from currentSearchKey in deactivate, so the same category in the same orientation
     * skips the recompute next time.
     */
    private String lastSearchKey;
    /**
     * Saved as the navigator's ranking in release and read back by readPagingSettings, as
     * pageNumber is with the list style; resetPaging sets both to 1.
     */
    private int mStartCount = 1;
    private int pageNumber = 1;
	private int selectedPosition = -1;
	
	//search relates
	private int loadCount = 1;
	private int offset = 0;
	
	private boolean showDetail = false;
    private boolean needsRefresh = false;
	
	
	/**
	 * Replaced on the load task's worker thread by the hot-word list, or by an empty list when
	 * none come back.
	 */
	private List keywordList = new ArrayList();
	/**
	 * Grid contents for onLoaded; refilled only when hot words were returned, so a null fetch
	 * leaves the previous words in place.
	 */
	List displayList = new ArrayList();
	/**
	 * Null when no thread runs; quit() clears it, so the next startSuggestions call creates a new
	 * thread instead of waking a finished one.
	 */
	SuggestionThread suggestionThread = null;
	
	/**
	 * Set by bindView and cleared by deactivate; the load task posts its callback only while it is
	 * set.
	 */
	MainViewBase hostPage;

	String searchTag;
	
    /**
     * Null until bindCurrentAdapter first runs.
     */
    private BaseBookAdapter resultAdapter = null;
    /**
     * Category name to adapter, so a category keeps its adapter and items across activations.
     */
    private Map adapterCache = new HashMap();
    private static final int MSG_SEARCH_BOOK = 1;
	private static final int MSG_CLEAR_SEARCH_KEY = 2;
	Handler mHandler = new CategorySearchHandler(this);
	
	public CategorySearchPageView(Context context) {
		super(context);
		// The context must be a BookOnlineActivity; any other context makes this cast throw
		// ClassCastException.
		activity = (BookOnlineActivity)context;
        setFocusableInTouchMode(false);
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.bookonline_category_search_page, this, true);        
		loadingProgress = (ProgressBar) findViewById(R.id.pb_resource_loading);
        failedLayout = (LinearLayout) findViewById(R.id.ll_loading_data_failed);
        failedMessage = (TextView) failedLayout.findViewById(R.id.load_data_failed_msg);
        failedAction = (TextView) failedLayout.findViewById(R.id.load_data_failed_action);
        failedAction.setText(Html.fromHtml("<u>" + activity.getString(R.string.setting_network) + "</u>"));
        failedAction.setOnClickListener(new SearchNetworkSettingsClickListener(this));
        init();
	}

    /**
     * The grid and the failure layout are shown alternately; message and action matter only when
     * the list is hidden. For example, onLoaded with an empty list passes (false, false, msg) and
     * shows the message without the network-settings action.
     */
    private void updateResultVisibility(boolean visibleList, boolean visibleDataAction, String message) {
    	
        if (visibleList) {
            failedLayout.setVisibility(GONE);
            searchKeyGrid.setVisibility(VISIBLE);
        } else {
            searchKeyGrid.setVisibility(GONE);
            failedLayout.setVisibility(VISIBLE);
            failedMessage.setText(message);
            if (visibleDataAction) {
                failedAction.setVisibility(VISIBLE);
            } else {
                failedAction.setVisibility(GONE);
            }
        }
    }
    
    /**
     * Creates and caches an adapter only for "book"; any other category without a cached adapter
     * yields null.
     */
    private BaseBookAdapter getOrCreateAdapter(String category) {
        BaseBookAdapter res = (BaseBookAdapter) adapterCache.get(category);
        if (res == null) {
            boolean detailText = true;
        	if("book".equals(category)){
                res = new ColoredBookListAdapter(activity, detailText);
                adapterCache.put(category, res);
        	}
        }
        return res;
    }
    
    /**
     * Recomputes itemsPerRow only when the orientation differs from the last recompute or the
     * category title changed since the last deactivate, and reports whether it did. Example: first
     * call in portrait with showDetail false gives 0 versus 1, so itemsPerRow becomes
     * getCategoryColumnsPort(), mOrientation becomes 1 and it returns true. Any other orientation
     * leaves itemsPerRow unchanged.
     */
    private boolean updateColumnCount() {
        int orientation = activity.getResources().getConfiguration().orientation;
        if (mOrientation != orientation || !currentSearchKey.equals(lastSearchKey)) {
            onConfigChanged();
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                itemsPerRow = showDetail? AppConfig.getWallpaperColumnsLand() : AppConfig.getHomeColumnsPort();
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                itemsPerRow = showDetail? AppConfig.getWallpaperColumnsPort() : AppConfig.getCategoryColumnsPort();
            }
            mOrientation = orientation;
            return true;
        }
        return false;
    }
    
    private void readPagingSettings() {
        pageNumber = activity.getNavigator().getListStyle();
        mStartCount = activity.getNavigator().getRanking();
    }

	/**
	 * Sets up the title bar, the search box and the keyword grid.
	 */
	private void init() {
		((TextView) findViewById(R.id.title)).setText(R.string.navi_text_search);
		((Button) findViewById(R.id.title_return_btn)).setOnClickListener(new BackClickListener(this));
		searchText = (EditText) findViewById(R.id.search_text);
		searchText.addTextChangedListener(new SearchTextWatcher(this));

		searchButton = (Button) findViewById(R.id.search_button);
		searchButton.setEnabled(true);
		searchButton.setOnClickListener(new SearchClickListener(this));

		searchKeyGrid = (GridView) findViewById(R.id.grid_search_key);
		searchKeyGrid.setFocusableInTouchMode(false);
		searchKeyGrid.setOnItemClickListener(new SuggestionItemClickListener(this));
		clearSearchImage = (ImageView) findViewById(R.id.imager_clear_search);
		// Starts hidden; showClearButton shows it and showSearchKeys hides it again.
		clearSearchImage.setVisibility(View.GONE);
		clearSearchImage.setOnClickListener(new ClearTextClickListener(this));
		// Registered once, at construction, rather than on each activate.
		activity.getBookStore().addObserver(this);
        activity.getCacheHelper().addObserver(CategorySearchPageView.this);
	}

	/**
	 * currentSearchKey must be set before updateColumnCount, which compares it with lastSearchKey;
	 * the adapter is fetched first so its column count can be set right after.
	 */
	private void bindCurrentAdapter() {
        if ("book".equals(activity.getNavigator().getCategory())) {
            searchTag = "SEARCH_DETAIL_BOOK";
        }
        currentSearchKey = NavigationState.getNaviTitle(activity.getNavigator().getCategory());
        resultAdapter = getOrCreateAdapter(activity.getNavigator().getCategory());
        updateColumnCount();
        // Integer division, so any remainder of mItemCount over itemsPerRow is dropped.
        resultAdapter.setColumnCount(mItemCount / itemsPerRow);
        // Turns off automatic change notification; onLoadFailed and notifyAdapterChanged notify
        // explicitly.
        resultAdapter.setNotifyOnChange(false);
    }
    
    private void notifyAdapterChanged() {
        if (resultAdapter != null) resultAdapter.notifyDataSetChanged();
    }
    
    private void onConfigChanged() {
    }

	/**
	 * Returns paging to the first page; activate skips this while the navigator reports a refresh
	 * in progress.
	 */
	private void resetPaging() {
		selectedPosition = -1;
		mStartCount = 1;
        pageNumber = 1;
        loadCount = 1;
        offset = 0;
	}
	
	/**
	 * Keeps at most one suggestion thread: the first call starts it, and later calls restart its
	 * wait, so fetching is put off while the user keeps typing.
	 */
	final void startSuggestions() {
		if (suggestionThread == null) {
			suggestionThread = new SuggestionThread();
			suggestionThread.start();
		} else {
			suggestionThread.reset();
		}
	}
	
	/**
	 * Each pass waits the configured interval and fetches only if the wait ran out with no reset
	 * or quit in between.
	 */
	class SuggestionThread extends Thread {		
		 private static final int MSG_SHOW_SUGGESTION = 10;
		 boolean quitting = false;	 
		 /**
		  * Set on entering each wait; reset and quit clear it so the woken loop skips the fetch.
		  */
		 private boolean waiting = false;
		 private String lastKeyword = null;
		 /**
		  * Latest fetched list, left on the thread for the SuggestionHandler built with it.
		  */
		 List suggestions = null;
		 
		 private android.os.Handler suggestionHandler;
		 final CategorySearchPageView owner = CategorySearchPageView.this;
		 public SuggestionThread() {
			 suggestionHandler = new SuggestionHandler(this);
		 }
		 
		 /**
		  * Ending the loop and clearing waiting before notify makes the thread leave its wait
		  * without fetching; clearing the outer field lets the next startSuggestions build a fresh
		  * thread.
		  */
		 public synchronized void quit() {
			 quitting = true;
			 showClearButton();
			 waiting = false;
			 notify();
			 suggestionThread = null;
		 }
		 
		 /**
		  * Wakes the thread with waiting cleared, so it skips this pass and starts a full new
		  * interval.
		  */
		 public synchronized void reset() {
			 waiting = false;
			 notify();
		 }
		 
		 @Override
		 public void run() {
			 while (!quitting) {
				 waiting = true;
				 synchronized(this) {
					 try {
						// A timeout, or an interruption that is only logged, leaves waiting true
						// so the fetch below runs.
						wait(AppConfig.getSuggestionFireInterval());
					 } catch (InterruptedException e) {
						e.printStackTrace();
					 }
				 }
				 
				 if (!waiting) continue;
				 
				 String keyword = searchText.getText().toString().trim();
				 // For example "abc " after "abc" trims to the same word and fetches nothing.
				 if ("".equals(keyword) || keyword.equals(lastKeyword)) continue;
				 lastKeyword = keyword;
				 suggestions = DataManager.getInstance().fetchSuggestions(lastKeyword);
				 // Drops any undelivered show message so only one is pending for the newest list.
				 suggestionHandler.removeMessages(MSG_SHOW_SUGGESTION);
				 suggestionHandler.sendEmptyMessage(MSG_SHOW_SUGGESTION);
			 }
		 }
	}
	
    void showClearButton() {
		clearSearchImage.setVisibility(View.VISIBLE);
	}
   
	final void showSearchKeys() {
        ArrayAdapter<ArrayList<String>> adapter = new ArrayAdapter(activity, R.layout.bookonline_searchkey_item, keywordList);
        searchKeyGrid.setAdapter(adapter);
        clearSearchImage.setVisibility(View.GONE);
    }
    
	/**
	 * Any update() from the event notifier cancels the task, so a stale load posts no callback.
	 */
	class CategoryLoadTask extends AsyncTask implements UpdateListener {
		@Override
		protected Object doInBackground(Object[] arg0) {
			return loadCategories((Integer[])arg0);
		}
		
        @Override
        public void onCancelled() {
        	activity.getEventNotifier().removeObserver(this);
            super.onCancelled();
        }
        
        /**
         * Registers before executing so an update arriving during the load cancels it;
         * loadCategories ignores the single 0 argument.
         */
        public void start() {
        	activity.getEventNotifier().addObserver(this);
        	this.execute(new Integer[]{0});
        }
        
        @Override
        public void update() {
			this.cancel(true);
        }
        
        /**
         * Runs on the worker thread and always returns 0; results travel through keywordList and
         * displayList, which are filled before the callback is posted.
         */
        protected Integer loadCategories(Integer... params){
        	Log.d(TAG, "--------------- category search page loading thread begin---------------");
        	long startTs = System.currentTimeMillis();
        	keywordList = DataManager.getInstance().getHotWords();
        	if(keywordList == null){
        		Log.d(TAG, "category search no data found!");
        		keywordList = new ArrayList();
        	} else{
                if (displayList == null ) displayList = new ArrayList();
                displayList.clear();
        		displayList.addAll(keywordList);
        	}
			long endTs = System.currentTimeMillis();
			Log.d(TAG, "--------------- category search page loading thread end--------------- passed " + (endTs - startTs) + " ms");
			// Posts nothing if the task was cancelled or the page was deactivated, since
			// deactivate clears hostPage.
			if (!isCancelled() && hostPage != null) {
				hostPage.postCallback(CategorySearchPageView.this);
			}

        	return 0;
        }
    }

	/**
	 * Sets the progress of the first item whose book type and id match, then refreshes the grid;
	 * null items are skipped, and nothing happens before an adapter is bound.
	 */
	@Override
	public void onStatusChanged(String type, String id, int status) {
		if (resultAdapter == null) return;
		int length = resultAdapter.getCount();
		BookListItem item;
		for(int i = 0; i < length; ++i) {
			item = (BookListItem)resultAdapter.getItem(i);
			if (item == null) continue;
			
			if(type.equals(item.getBook().getType()) && id.equals(item.getBook().getId())) {
				item.setProgress(status);
				notifyAdapterChanged();
				break;
			}
		}
	}
	
	@Override
	public void bindActivity(BookOnlineActivity activity) {
		this.activity = activity;
		if (resultAdapter != null) {
			resultAdapter.setActivity(activity);
		}
	}

	@Override
	public void bindView(MainViewBase view) {
		hostPage = view;
		LinearLayout dynamicView = (LinearLayout) view.findViewById(R.id.ll_dynamic_view);
		ViewGroup parent = (ViewGroup) this.getParent();
		// A view can have only one parent and addView throws IllegalStateException otherwise, so
		// it is detached from any previous container first.
		if (parent != null)parent.removeView(this);
		dynamicView.addView(this);
	}

	/**
	 * Removes the view while hostPage is still set, then clears it.
	 */
	@Override
	public void deactivate() {
		activity.getTaskRunner().reset();
		setVisibility(View.GONE);
		((LinearLayout)hostPage.findViewById(R.id.ll_dynamic_view)).removeView(this);
		hostPage = null;
		lastSearchKey = currentSearchKey;
        if (needsRefresh) {
            activity.getCacheHelper().stopStarUpdate();
        }
        if (suggestionThread != null) {
        	suggestionThread.quit();
        }
	}

	/**
	 * A full reload runs only when the navigator allows going back or came from search; otherwise
	 * only columns are refreshed. Values saved by release override the paging reset when coming
	 * from search, and the adapter is emptied before the load task starts.
	 */
	@Override
	public void activate() {
        activity.getNavigator().setMoreAvailable(true);
        if (activity.getNavigator().isBackAllowed() || activity.getNavigator().isFromSearch()) {
            bindCurrentAdapter();
            if (!activity.getNavigator().isRefreshing()) {
                resetPaging();
            }
            if (activity.getNavigator().isFromSearch()) {
                readPagingSettings();
            }
            onLoadFailed();
            new CategoryLoadTask().start();
        } else {
        	updateColumnCount();
        }
		searchText.setText(activity.getNavigator().getKeyword());
		setVisibility(View.VISIBLE);
		CategoryTabHelper.selectTab(activity, R.id.searchtab);
	}

	/**
	 * A null list shows the error with the network-settings action, an empty one shows it without,
	 * and any other list shows the grid.
	 */
	@Override
	public void onLoaded() {
		String message = null;
		boolean setResultShown = true;
		boolean visibleDataAction = false;
        ArrayAdapter<ArrayList<String>> adapter = new ArrayAdapter(activity, R.layout.bookonline_searchkey_item, displayList);
        searchKeyGrid.setAdapter(adapter);
		loadingProgress.setVisibility(View.GONE);
		activity.getNavigator().setRefreshing(false);
		
		if (displayList == null) {
			message = activity.getString(R.string.get_data_error);
			visibleDataAction = true;
			setResultShown = false;
        } else if (displayList != null
                && displayList.size() == 0) {
        	message = activity.getString(R.string.get_data_error);
        	setResultShown = false;
        }
		
		updateResultVisibility(setResultShown, visibleDataAction, message);
	}

	/**
	 * Puts the page into the loading state; resultAdapter must already be bound, which activate
	 * ensures by calling bindCurrentAdapter first.
	 */
	@Override
	public void onLoadFailed() {
		failedLayout.setVisibility(GONE);
		searchKeyGrid.setVisibility(GONE);
		
		loadingProgress.setVisibility(View.VISIBLE);
        resultAdapter.clear();
        resultAdapter.notifyDataSetChanged();
	
		activity.getTaskRunner().reset();
	}
	
	@Override
	public MainViewBase getView2() {
		return hostPage;
	}

	@Override
	public void onStarUpdate() {
		notifyAdapterChanged();
	}

	@Override
	public boolean isValid() {
		return true;
	}
	
	/**
	 * readPagingSettings reads these back when a later activation comes from search.
	 */
	@Override
	public void release() {
		activity.getNavigator().setListStyle(pageNumber);
        activity.getNavigator().setRanking(mStartCount);
	}

	@Override
	public Object getData() {
		return resultAdapter;
	}
}
