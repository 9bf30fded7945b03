/*
 * Shows book search results for the navigator's keyword as a paged list inside the container
 * handed over by bindView. activate chooses the adapter for the current category, decides whether
 * to reset or restore paging, and may start a PageLoadTask; that task fetches page pageNo off the
 * main thread into searchResult and, if the view is still bound, posts this view to the container
 * as its DataLoadCallback. onLoaded, the callback method, fills the adapter, keeps the "more"
 * footer in step with the total and shows either the result panel or the error panel. SortLoadTask
 * fetches the following page into moreResult and messages mHandler, and appendResults adds those
 * books to the list. deactivate detaches the view and saves the paging state that the next
 * activate reads.
 */
package com.syvorio.wowreader.bookonline.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.syvorio.wowreader.bookonline.data.BookItem;
import com.syvorio.wowreader.bookonline.data.DataManager;
import com.syvorio.wowreader.bookonline.data.ResultSummary;
import com.syvorio.wowreader.bookonline.ext.CategoryTabHelper;
import com.syvorio.wowreader.bookonline.common.ThousandsFormatter;
import com.syvorio.wowreader.bookonline.observer.DownloadStatusObserver;
import com.syvorio.wowreader.bookonline.observer.StarObserver;
import com.syvorio.wowreader.bookonline.observer.UpdateListener;
import com.syvorio.wowreader.bookonline.util.AppConfig;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategorySearchResultPageView extends LinearLayout implements DownloadStatusObserver, StarObserver, MainViewController, DataLoadCallback{
	/**
	 * Message codes for mHandler: SortLoadTask sends MORE_LOADING_FINISH, and the text watcher
	 * sends MSG_RETURN_SEARCH_BOOK_VIEW when the box becomes blank.
	 */
	private static final int MSG_RETURN_SEARCH_BOOK_VIEW = 1;
	private static final int MSG_SEARCH_BOOK = 2;
	private static final int MORE_LOADING_FINISH = 3;
	private static final String TAG = "CategorySearchResultPageView";

	private String searchKeyword;
	/**
	 * currentSearchKey is the navigation title of the current category; deactivate copies it into
	 * lastSearchKey so that updateOrientation can tell whether the category changed in between.
	 */
	private String currentSearchKey;
	private String lastSearchKey;
	EditText searchText;
	private Button searchButton;
	private ImageView clearButton;
	/**
	 * Orientation that pageSize was last computed for; starting at UNDEFINED forces the first
	 * updateOrientation call to compute it.
	 */
	private int mOrientation = Configuration.ORIENTATION_UNDEFINED;

	private TextView searchResultText;
	BaseBookAdapter adapter = null;
	/**
	 * Adapters keyed by category string, kept across activations and filled only by
	 * getOrCreateAdapter.
	 */
	private Map adapterCache = new HashMap();
	private LinearLayout searchResultLayout;
	private ListView resultList;
	private ProgressBar loadingBar = null;
	/**
	 * mStartCount and pageNo round-trip through the navigator's ranking and list style:
	 * loadPagingConfig reads them and release writes them back, and pageNo is also the page that
	 * PageLoadTask fetches.
	 */
	private int mStartCount = 1;	
	private int pageNo = 1;
	private int selectedIndex = -1;
	private int loadedPageNo = 1;
	private int offset = 0;
	private boolean isGridMode = false;
	private ResultSummary searchResult = null;
	private boolean needRefresh = false;
	/**
	 * Last page fetched by SortLoadTask, which increments it before each fetch; deactivate saves
	 * it in savedPageIndex and sets it to pageNo, and activate restores the saved value unless it
	 * starts a new PageLoadTask.
	 */
	private int pageIndex = 1;
	private LinearLayout searchWaitLayout;
	
	private LinearLayout errorLayout;
	private TextView errorMessage;
	private TextView errorAction;
	/**
	 * Column count picked by updateOrientation from AppConfig for the current orientation and grid
	 * mode; refreshAdapterKey divides by it.
	 */
	private int pageSize;
	private int savedPageIndex;
	
	private int mItemCount;	
	
	/**
	 * Page returned by the latest SortLoadTask, read by appendResults, which treats null or a zero
	 * total as a failure.
	 */
	private ResultSummary moreResult = null;
	private ProgressBar moreLoadingBar;
	private TextView moreIndicatorText;
	private View moreIndicatorView;
	MainViewBase pageContainer;
	InputMethodManager inputMethodManager;
	String currentPageName;
	
	BookOnlineActivity activity;
	/**
	 * Bound to the looper of the thread that builds this view, so messages sent from the
	 * background tasks are handled on that thread.
	 */
	Handler mHandler = new SearchHandler(this);

	public CategorySearchResultPageView(Context context) {
		super(context);
		// The context must be a BookOnlineActivity; any other context makes this cast throw
		// ClassCastException.
		activity = (BookOnlineActivity)context;
		setFocusableInTouchMode(false);
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the layout into this LinearLayout itself, so the findViewById calls that follow
		// search inside it.
		inflater.inflate(R.layout.bookonline_search_result_list, this, true);
		loadingBar = (ProgressBar) findViewById(R.id.pb_resource_loading);
		errorLayout = (LinearLayout)findViewById(R.id.ll_loading_data_failed);
		errorMessage = (TextView)errorLayout.findViewById(R.id.load_data_failed_msg);
		errorAction = (TextView)errorLayout.findViewById(R.id.load_data_failed_action);
		// Underlines the network-settings label by wrapping it in a u tag and parsing it with
		// Html.fromHtml.
		String temp = "<u>"+activity.getString(R.string.setting_network)+"</u>";
		errorAction.setText(Html.fromHtml(temp));
		errorAction.setOnClickListener(new ActionClickListener(this));
		init();
	}
	
	/**
	 * 显示搜索结果。
	 * @param success  搜索是否成功
	 * @param resend   操作状态
	 * @param message  要显示的消息
	 */
	private void showResult(boolean success, boolean resend, String message){
		// With success set, searchResult must be non-null because its total is formatted into the
		// hint; without it, resend only decides whether the error panel's settings action is
		// shown.
		if(success){
			searchResultLayout.setVisibility(LinearLayout.VISIBLE);
			searchWaitLayout.setVisibility(LinearLayout.GONE);
			findViewById(R.id.search_result).setVisibility(VISIBLE);
			
			errorLayout.setVisibility(LinearLayout.GONE);
			resultList.setVisibility(VISIBLE);
			searchResultText.setText(activity.getString(R.string.bookonline_search_results_hint, 
					ThousandsFormatter.format(searchResult.getTotal())));
		}else{
			searchResultLayout.setVisibility(LinearLayout.GONE);
			searchWaitLayout.setVisibility(LinearLayout.GONE);
			findViewById(R.id.search_result).setVisibility(LinearLayout.GONE);
			resultList.setVisibility(LinearLayout.GONE);
			errorLayout.setVisibility(LinearLayout.VISIBLE);
			errorMessage.setText(message);
			if(resend){
				errorAction.setVisibility(VISIBLE);
			}else{
				errorAction.setVisibility(GONE);
			}
		}
	}
	
	/**
	 * Returns the cached adapter for key, creating a ColoredBookListAdapter only when key is
	 * "book"; any other key that is not already cached yields null.
	 */
	private BaseBookAdapter getOrCreateAdapter(String key) {
		BaseBookAdapter a = (BaseBookAdapter) adapterCache.get(key);
		if (a == null ) {
			if ( "book".equals(key) ) {
				adapterCache.put(key, new ColoredBookListAdapter(activity, true));
			}		
		}
		a = (BaseBookAdapter) adapterCache.get(key);
		return a;
	}
	
	/**
	 * Recomputes pageSize when the orientation or the category title has changed since the last
	 * deactivate and returns true in that case. currentSearchKey must already be set, or equals
	 * throws NullPointerException. If the orientation is neither landscape nor portrait,
	 * mOrientation still updates but pageSize keeps its old value.
	 */
	private boolean updateOrientation() {
		final Configuration config = activity.getResources().getConfiguration();
		int orientation = config.orientation;
		boolean result = false;
		
		if (mOrientation == orientation && currentSearchKey.equals(lastSearchKey)) {
			result = false;
		} else {
			clearLayoutState();
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				pageSize = isGridMode ? AppConfig.getWallpaperColumnsLand() : AppConfig.getHomeColumnsPort();
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				pageSize = isGridMode ? AppConfig.getWallpaperColumnsPort() : AppConfig.getCategoryColumnsPort();
			}
			mOrientation = orientation;
			result = true;
		}
		return result;
	}

	/**
	 * Called from activate only for navigation that came from search, after resetPaging, so these
	 * saved values override the reset.
	 */
	private void loadPagingConfig() {
		pageNo = activity.getNavigator().getListStyle();
		mStartCount = activity.getNavigator().getRanking();
	}
	
	/**
	 * Runs once, from the constructor: it wires the title bar, the search box, the result list and
	 * the "more" footer, then registers this view with the book store and the cache helper as an
	 * observer.
	 */
	private void init() {
		TextView helper = (TextView)findViewById(R.id.title);
		helper.setText(R.string.navi_text_search);
		Button back = (Button)findViewById(R.id.title_return_btn);
		back.setOnClickListener(new FinishClickListener(this));

		// The box starts with the navigator's keyword; activate sets it again each time the view
		// is shown.
		searchKeyword = activity.getNavigator().getKeyword();

		searchText = (EditText)findViewById(R.id.search_text);
		searchText.setText(searchKeyword);
		searchText.addTextChangedListener(new SearchTextWatcher());
		searchButton = (Button)findViewById(R.id.search_button);
		searchButton.setEnabled(true);
		searchButton.setOnClickListener(new SearchButtonListener(this));
		clearButton = (ImageView)findViewById(R.id.imager_clear_search);
		clearButton.setVisibility(VISIBLE);
		clearButton.setOnClickListener(new ClearSearchListener(this));
		
		searchResultText = (TextView) findViewById(R.id.search_result_text);
		searchResultLayout = (LinearLayout) findViewById(R.id.search_result);
		searchWaitLayout = (LinearLayout) findViewById(R.id.search_wait);
		
		resultList = (ListView) findViewById(R.id.searchresult_list);
		resultList.setDividerHeight(0);
		resultList.setDivider(null);
		
		LayoutInflater inflater= (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer is inflated without a parent; onLoaded attaches it to the list only while
		// more results remain.
		moreIndicatorView = inflater.inflate(R.layout.more_indicator, null,false);
		moreLoadingBar = (ProgressBar)moreIndicatorView.findViewById(R.id.more_loading);
		moreIndicatorText = (TextView)moreIndicatorView.findViewById(R.id.more_indicator);
		moreIndicatorView.setOnClickListener(new SearchStartListener(this));
		
		resultList.setOnItemClickListener(new SearchItemClickListener(this));
		resultList.setScrollingCacheEnabled(false);
		resultList.setFocusableInTouchMode(false);
		
		activity.getBookStore().addObserver(this);
		activity.getCacheHelper().addObserver(this);
	}
	
	/**
	 * The order matters: currentSearchKey must be set before updateOrientation compares it, and
	 * pageSize must be computed before it is used as the divisor for the column count.
	 */
	private void refreshAdapterKey() {
		currentSearchKey = NavigationState.getNaviTitle(activity.getNavigator().getCategory());
		adapter = getOrCreateAdapter(activity.getNavigator().getCategory());
		updateOrientation();
		adapter.setColumnCount(mItemCount / pageSize);
		// Automatic change notification is turned off, so reloadItems and appendResults add items
		// in bulk and then call notifyDataSetChanged themselves.
		adapter.setNotifyOnChange(false);
	}
	
	/**
	 * 显示"加载更多"的进度。
	 */
	final void showMoreLoading(){
		// Disabling the footer blocks further clicks while a fetch runs; appendResults enables it
		// again.
		moreIndicatorText.setVisibility(View.GONE);
		moreLoadingBar.setVisibility(View.VISIBLE);
		moreIndicatorView.setEnabled(false);
	}
	
	/**
	 * 加载更多的搜索结果。
	 */
	final void appendResults(){
		// A null or zero-total moreResult shows the error panel with the settings action.
		// Otherwise each book is wrapped, its resource status is refreshed and it is added to the
		// adapter. The footer goes away once the count reaches the search total: with a total of
		// 45, it stays at 40 items and is removed at 45.
		if(moreResult != null && moreResult.getTotal() != 0){
			List<BookItem> books = moreResult.getItems();
			for(BookItem book : books){
				BookListItem bookListItem = new BookListItem(book);
				ResourceHelper.refreshResourceStatus(bookListItem, activity);
				adapter.add(bookListItem);
			}
			moreLoadingBar.setVisibility(View.GONE);
			moreIndicatorText.setVisibility(View.VISIBLE);
			moreIndicatorView.setEnabled(true);
			Log.v(TAG, "[Compare]" + adapter.getCount() + " vs " + searchResult.getTotal());
			if(adapter.getCount() == searchResult.getTotal()){
				resultList.removeFooterView(moreIndicatorView);
			}
			adapter.notifyDataSetChanged();
			// Thumbnails load for the whole adapter unless the user disabled them in settings.
			if (!activity.getSettingsPrefs().getBoolean("settings_disable_load_thumbnail", false)) {
				activity.getTaskRunner().startLoadItems(adapter);
			}
		} else {
			findViewById(R.id.search_result).setVisibility(GONE);
			moreIndicatorText.setVisibility(View.VISIBLE);
			moreLoadingBar.setVisibility(View.GONE);
			resultList.setVisibility(GONE);
			errorLayout.setVisibility(VISIBLE);
			errorMessage.setText(activity.getString(R.string.get_data_error));
			errorAction.setVisibility(VISIBLE);
		}
	}
	/**
	 * 更新搜索结果
	 */
	private void reloadItems() {
		// Rebuilds the adapter from searchResult. When the fetch returned nothing, the paging
		// fields are reset and the list stays empty. Otherwise it also starts thumbnail loading
		// and asks the cache helper to start star updates for this view.
		adapter.clear();
		if(searchResult == null){
			resetPaging();
		}else{
			if ( searchResult != null ) {
				List<BookItem> books = searchResult.getItems();
				for(BookItem aBook : books){
					BookListItem bookListItem = new BookListItem(aBook);
					ResourceHelper.refreshResourceStatus(bookListItem, activity);
					adapter.add(bookListItem);
				}
			}
			adapter.notifyDataSetChanged();
			if (!activity.getSettingsPrefs().getBoolean("settings_disable_load_thumbnail", false)) {
				activity.getTaskRunner().startLoadItems(adapter);
			}
			activity.getCacheHelper().startStarUpdate(this);
		}
	}
	
	private void notifyAdapterChanged() {
		// Null-guarded because the observers are registered in init, before activate chooses an
		// adapter.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	private void clearLayoutState() {
		
	}
	
	/**
	 * 重置分页的状态。
	 */
	private void resetPaging(){
		// Called from activate unless the navigator is refreshing, and from reloadItems when a
		// load returned no result.
		selectedIndex = -1;
		mStartCount = 1;
		pageNo = 1;
		loadedPageNo = 1;
		offset = 0;
	}
	
	/**
	 * Takes a new activity instance and passes it on to the current adapter, if one has been
	 * chosen.
	 */
	@Override
	public void bindActivity(BookOnlineActivity context) {
		activity = context;
		if (adapter != null) {
			adapter.setActivity(activity);
		}
	}

	@Override
	public void bindView(MainViewBase view) {
		pageContainer = view;
		LinearLayout dynamicLayout = (LinearLayout)pageContainer.findViewById(R.id.ll_dynamic_view);
		ViewGroup parent = (ViewGroup)this.getParent();
		// A view can have only one parent, so it is detached from any earlier container first;
		// otherwise addView would throw IllegalStateException.
		if (parent != null) {
			parent.removeView(this);
		}
		dynamicLayout.addView(this);
	}

	/**
	 * Updates only the first row whose book matches both the type and the id; bookType and bookId
	 * must be non-null because equals is called on them.
	 */
	@Override
	public void onStatusChanged(String bookType, String bookId, int percent) {
		if (adapter != null) {
			int totalItems = adapter.getCount();
			for ( int i=0; i<totalItems; i++ ) {
				BookListItem book = (BookListItem) (adapter.getItem(i));
				if (null!= book && bookType.equals(book.getBook().getType()) && bookId.equals(book.getBook().getId())) {
					book.setProgress(percent);
					notifyAdapterChanged();
					break;
				}
			}
		}
	}

	/**
	 * Besides hiding and detaching the view, it clears pageContainer, so a PageLoadTask that
	 * finishes later does not post its result. It also records lastSearchKey, which lets the next
	 * updateOrientation skip recomputing when nothing has changed.
	 */
	@Override
	public void deactivate() {
		savedPageIndex = pageIndex;
		pageIndex = pageNo;
		activity.getTaskRunner().reset();
		setVisibility(View.GONE);
		LinearLayout dynamicLayout = (LinearLayout)pageContainer.findViewById(R.id.ll_dynamic_view);
		dynamicLayout.removeView(this);
		pageContainer = null;
		lastSearchKey = currentSearchKey;
		if (needRefresh) {
			activity.getCacheHelper().stopStarUpdate();
		}
	}

	@Override
	public void activate() {
		moreIndicatorView.setEnabled(true);
		// This branch runs for back navigation or navigation from search. If the navigator reports
		// more data, the list is cleared into its loading state and PageLoadTask fetches again;
		// otherwise the saved pageIndex is simply restored.
		if (activity.getNavigator().isBackAllowed() || activity.getNavigator().isFromSearch()) {
			refreshAdapterKey();
			if (!activity.getNavigator().isRefreshing()) {
				resetPaging();
			}
			if (activity.getNavigator().isFromSearch()) {
				loadPagingConfig();			
			}
			if(activity.getNavigator().isMoreAvailable()){
				// Used here before the fetch starts: it hides the panels, shows the spinner and
				// empties the adapter.
				onLoadFailed();
				new PageLoadTask().start();
			}else{
				pageIndex = savedPageIndex;
			}
		} else {
			pageIndex = savedPageIndex;
			// In this branch only the page size is rechecked and the existing list stays as it is.
			updateOrientation();
		}
		searchKeyword = activity.getNavigator().getKeyword();
		searchText.setText(searchKeyword);
		setVisibility(View.VISIBLE);
		CategoryTabHelper.selectTab(activity, R.id.searchtab);
	}
	
	/**
	 * searchResult is written on the background thread and read by onLoaded on the main thread.
	 * The event notifier registration made in start lets any update() call cancel the task; it is
	 * removed on completion or cancel.
	 */
	class PageLoadTask extends AsyncTask<Integer, Integer, Integer> implements UpdateListener {
		@Override
		protected Integer doInBackground(Integer... params) {
			Log.d(TAG, "--------------- category search page loading thread begin---------------");
			long start = System.currentTimeMillis();
			// A null result leads onLoaded to show the data-error text with the settings action.
			searchResult = DataManager.getInstance().fetchBookRange("book", activity.getNavigator().getKeyword(), pageNo);
			if ( searchResult == null) {
				Log.d(TAG, "category search no data found!");
			}
			Log.d(TAG, "--------------- category search page loading thread end---------------"
					+ " passed " + (System.currentTimeMillis()-start) + " ms");
			if (!isCancelled()) {
				if (pageContainer != null) {
					activity.getEventNotifier().removeObserver(this);
					pageContainer.postCallback(CategorySearchResultPageView.this);
				} 
			}
			return 0;
		}
		
		@Override
		public void onCancelled() {
			activity.getEventNotifier().removeObserver(this);
			super.onCancelled();
		}
		
		@Override
		public void update() {
			this.cancel(true);
		}
		
		/**
		 * Use this rather than execute so the observer is registered before the background work
		 * begins.
		 */
		public void start() {
			activity.getEventNotifier().addObserver(this);
			execute(0);
		}
	}
	
	/**
	 * 异步翻页～
	 *
	 */
	class SortLoadTask extends AsyncTask<Integer, Integer, Integer> implements UpdateListener {
		/**
		 * Increments pageIndex before fetching, so when activate left it at pageNo 1 the first run
		 * fetches page 2. MORE_LOADING_FINISH is sent only if the task was not cancelled.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			Log.v(TAG, "[INDICATOR]" + pageIndex);
			pageIndex ++;
			moreResult = DataManager.getInstance().fetchBookRange("book", activity.getNavigator().getKeyword(), pageIndex);
			Message msg = Message.obtain();
			msg.what = MORE_LOADING_FINISH;
			if (!isCancelled()) {
				activity.getEventNotifier().removeObserver(this);
				mHandler.sendMessage(msg);
			} 
			return 0;
		}
		
		@Override
		public void onCancelled() {
			activity.getEventNotifier().removeObserver(this);
			super.onCancelled();
		}
		
		@Override
		public void update() {
			this.cancel(true);
		}
		
		public void start() {
			activity.getEventNotifier().addObserver(this);
			execute(0);
		}
	}
	
	private class SearchTextWatcher implements TextWatcher{
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		/**
		 * Any blank or whitespace-only text drops a pending MSG_RETURN_SEARCH_BOOK_VIEW before
		 * sending a new one, so rapid deletions queue just one message.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if(s.toString().trim().length() == 0){
				mHandler.removeMessages(MSG_RETURN_SEARCH_BOOK_VIEW);
				mHandler.sendEmptyMessage(MSG_RETURN_SEARCH_BOOK_VIEW);
			}
		}
	}

	@Override
	public void onLoaded() {
		reloadItems();
		// The footer is added when fewer items than the total are shown and removed once they
		// match; with 20 of 45 loaded it is added.
		if(resultList.getFooterViewsCount() == 0){
			if(searchResult != null && adapter.getCount() < searchResult.getTotal()){
				resultList.addFooterView(moreIndicatorView);
			}
		}else{
			if(searchResult != null && adapter.getCount() == searchResult.getTotal()){
				resultList.removeFooterView(moreIndicatorView);
			}
		}
		moreIndicatorView.setVisibility(View.VISIBLE);
		resultList.setAdapter(adapter);
		loadingBar.setVisibility(View.GONE);
		activity.getNavigator().setRefreshing(false);
		boolean success = false;
		boolean resend = false;
		String message = null;
		// Outcomes: a null result shows the data-error text with the action, a zero total shows
		// the error panel with empty text and no action, and any other total shows the result
		// panel.
		if(searchResult == null){
			resend = true;
			message = activity.getString(R.string.get_data_error);
		}else{
			if(searchResult.getTotal() == 0){
				resend = false;
			}else{
				resend = false;
				success = true;
			}
		}
		showResult(success, resend, message);
	}

	@Override
	public void onLoadFailed() {
		errorLayout.setVisibility(View.GONE);
		findViewById(R.id.search_result).setVisibility(View.GONE);
		loadingBar.setVisibility(View.VISIBLE);
		adapter.clear();
		adapter.notifyDataSetChanged();
		activity.getTaskRunner().reset();
	}

	@Override
	public MainViewBase getView2() {
		return pageContainer;
	}

	@Override
	public void release() {
		activity.getNavigator().setListStyle(pageNo);
		activity.getNavigator().setRanking(mStartCount);
	}

	/**
	 * A star change is shown by redrawing the whole list.
	 */
	@Override
	public void onStarUpdate() {
		notifyAdapterChanged();
	}

	@Override
	public boolean isValid() {
		return true;
	}

	/**
	 * Returns the current adapter, which is still null before the first activate.
	 */
	@Override
	public Object getData() {
		return adapter;
	}
}
