/*
 * A category book list page: it inflates its layout, adds three filter tabs to the title bar and
 * fills a ListView with books fetched through DataManager.fetchRatings. The first page loads on
 * PageLoadTask, which passes this view as a DataLoadCallback to mViews.postCallback; onLoaded then
 * fills the adapter and adds or removes the load-more footer. Further pages and re-sorted pages
 * load on MoreLoadTask and SortLoadTask, which send message codes to mHandler. The tasks write
 * bookList, moreList, sortList, mErrorFlag, mPageNum and mFlag on background threads, and
 * UI-thread code reads them. bindView must run before activate or startLoading, because
 * loadCategory calls into mViews.
 */
package com.syvorio.wowreader.bookonline.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.syvorio.wowreader.bookonline.ext.CategoryTabHelper;
import com.syvorio.wowreader.bookonline.common.ThousandsFormatter;
import com.syvorio.wowreader.bookonline.observer.DownloadStatusObserver;
import com.syvorio.wowreader.bookonline.observer.StarObserver;
import com.syvorio.wowreader.bookonline.observer.UpdateListener;
import com.syvorio.wowreader.bookonline.data.BookItem;
import com.syvorio.wowreader.bookonline.data.DataManager;
import com.syvorio.wowreader.bookonline.data.ResultSummary;
import com.syvorio.wowreader.bookonline.adapter.BaseBookAdapter;
import com.syvorio.wowreader.bookonline.adapter.BookListItem;
import com.syvorio.wowreader.bookonline.adapter.ColoredBookListAdapter;
import com.syvorio.wowreader.bookonline.util.AppConfig;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryBookPageView extends LinearLayout implements StarObserver, DownloadStatusObserver, MainViewController, DataLoadCallback {

	private static final String TAG = "CategoryBookPageView";

	/**
	 * Message what-codes for mHandler; MoreLoadTask sends MORE_LOADING_FINISH and SortLoadTask
	 * sends SORT_LOADING_FINISH.
	 */
	private final static int MSG_UPDATE_LIST = 1;
	private static final int MORE_LOADING_FINISH = 2;
	private static final int SORT_LOADING_FINISH = 3;

	private Button selectedSortButton;
	private TextView categoryResultCountView;
	/**
	 * Adapters keyed by category string; getAdapter only ever creates one for the "book" category.
	 */
	private Map adapterCache = new HashMap();

	/**
	 * Orientation that mPageSize was last computed for; starting as undefined makes the first
	 * updatePageSize call recompute.
	 */
	private int mOrientation = Configuration.ORIENTATION_UNDEFINED;
	/**
	 * Set by activate; deactivate stops star updates only once the page has been shown.
	 */
	private boolean hasBeenShown = false;

	private boolean useAltSize = false;

	/**
	 * Index of the selected filter tab (0, 1 or 2), kept in step with the navigator's scroll
	 * offset and passed to fetchRatings and the adapter's list offset.
	 */
	private int mFlag = 0;

	/**
	 * Page number used for the first fetch and for sorted fetches; restoreState reads it from the
	 * navigator's sort type and release writes it back.
	 */
	private int firstPage = 1;
	private int mCount = 0;
	/**
	 * True when the server reported a total of 0 with a non-zero page value; refreshLoadState then
	 * shows the max-count message without a retry link.
	 */
	private boolean areadyCount = false;

	/**
	 * Written by the background tasks: true when the fetched result is null or has a total of 0.
	 */
	private boolean mErrorFlag = false;

	/**
	 * Category at the last deactivate; updatePageSize recomputes the column count when the
	 * navigator's category differs from it.
	 */
	private String lastCategory = null;

	private ResultSummary bookList = null;
	private ResultSummary moreList = null;

	BaseBookAdapter bookListAdapter;
	private int mPageSize;
	/**
	 * Last page appended to the list; MoreLoadTask increments it before each fetch, and
	 * onSortLoaded resets it to 1.
	 */
	private int mPageNum = 1;
	private int mItemCount;

	MainViewBase mViews;

	/**
	 * Sort style for page and more fetches; PageLoadTask resets it to 2, and SortLoadTask uses its
	 * own value without storing it here.
	 */
	int mSortStyle = 2;
	private ResultSummary sortList = null;

	private String category;
	private String mCategoryThread;
	/**
	 * Page number saved by deactivate and restored by activate when no reload happens.
	 */
	private int mSavePageNum;

	BookOnlineActivity activity;

	String detailMode;

	private Button controlBook;
	private Button controlSerial;
	private Button controlOver;

	private Handler mHandler = new CategoryBookHandler(this);

	private ListView categoryList;
	private ProgressBar mProgress;
	ProgressBar moreProgress;
	TextView moreIndicator;

	int pageCount;
	private View mFooter;

	private LinearLayout failedLayout;
	private TextView tvLoadingDataFailedMsg;
	private TextView tvLoadingDataFailedAction;

	/**
	 * The context is cast to BookOnlineActivity, so building this view with any other context
	 * throws ClassCastException. The footer is inflated with no parent; onLoaded and onSortLoaded
	 * attach it to the list only when more items remain.
	 */
	public CategoryBookPageView(Context context) {
		super(context);
		activity = (BookOnlineActivity) context;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.bookonline_resource_page, this, true);

		categoryList = (ListView) this.findViewById(R.id.category_list);
		categoryList.setScrollingCacheEnabled(false);
		categoryList.setDividerHeight(0);
		categoryList.setDivider(null);

		mFooter = ((LayoutInflater) activity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.more_indicator, null, false);
		moreProgress = (ProgressBar) mFooter.findViewById(R.id.more_loading);
		moreIndicator = (TextView) mFooter.findViewById(R.id.more_indicator);
		mFooter.setOnClickListener(new RetryClickListener(this));
		categoryList.setOnItemClickListener(new CategoryBookClickListener(this));

		failedLayout = (LinearLayout) findViewById(R.id.ll_loading_data_failed);
		tvLoadingDataFailedMsg = (TextView) failedLayout.findViewById(R.id.load_data_failed_msg);
		tvLoadingDataFailedAction = (TextView) failedLayout.findViewById(R.id.load_data_failed_action);
		tvLoadingDataFailedAction.setText(Html.fromHtml("<u>" + activity.getString(R.string.setting_network) + "</u>"));
		tvLoadingDataFailedAction.setOnClickListener(new SearchHelpClickListener(this));

		// Runs after the list and failure views are found; init then adds the tab buttons to the
		// inflated title bar and registers this view with the book store and cache helper.
		init();
	}

	private void init() {
		initSortButtons();
		initTitleButtons();

		categoryResultCountView = (TextView) findViewById(R.id.bookonline_result);
		mProgress = (ProgressBar) findViewById(R.id.total_loading);

		activity.getBookStore().addObserver(this);
		activity.getCacheHelper().addObserver(this);
	}

	/**
	 * On success it needs bookListAdapter and bookList to be non-null, because it builds the
	 * "showing X" and "total Y" text from both. On failure canRetry decides whether the underlined
	 * network-settings link is shown.
	 */
	private void showLoadResult(boolean success, boolean canRetry, String message) {
		mProgress.setVisibility(View.GONE);
		if (success) {
			failedLayout.setVisibility(View.GONE);
			categoryList.setVisibility(View.VISIBLE);

			categoryResultCountView.setVisibility(View.VISIBLE);
			categoryResultCountView.setText(
				activity.getString(R.string.bookonline_show, ThousandsFormatter.format(bookListAdapter.getCount()))
				+ activity.getString(R.string.bookonline_total, ThousandsFormatter.format(bookList.getTotal())));
		} else {
			categoryList.setVisibility(View.GONE);
			failedLayout.setVisibility(View.VISIBLE);
			tvLoadingDataFailedMsg.setText(message);
			if (canRetry) {
				tvLoadingDataFailedAction.setVisibility(View.VISIBLE);
			} else {
				tvLoadingDataFailedAction.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * If the total is 0 but the page value is non-zero, the adapter stays empty and areadyCount is
	 * set. For example, total 0 and page 500 give mCount 500 and an early return; total 0 and page
	 * 0 clear the flag and fall through to the item loop.
	 */
	private synchronized void onPageDataLoaded() {
		bookListAdapter.clear();
		if (bookList != null) {
			// an empty total with a non-zero max count means the result is beyond the limit
			if (bookList.getTotal() == 0) {
				mCount = bookList.getPage();
				if (mCount != 0) {
					areadyCount = true;
					Log.d(TAG, activity.getNavigator().getRoute()
							+ "|| total count ============ 0, beyond max number! max count = " + mCount);
					return;
				}
			}
			areadyCount = false;

			for (BookItem book : (List<BookItem>)(bookList.getItems())) {
				BookListItem item = new BookListItem(book);
				ResourceHelper.refreshResourceStatus(item, activity);
				bookListAdapter.add(item);
			}

			// The adapter has notify-on-change turned off in loadCategory, so one explicit notify
			// follows the bulk add.
			bookListAdapter.notifyDataSetChanged();
			boolean disableLoadThumbnail = activity.getSettingsPrefs().getBoolean(
					"settings_disable_load_thumbnail", false);
			if (!disableLoadThumbnail) {
				activity.getTaskRunner().startLoadItems(bookListAdapter);
			}
			// Star updates start only after items exist; deactivate stops them.
			activity.getCacheHelper().startStarUpdate(this);
		}
	}

	/**
	 * Creates the adapter lazily and only for "book"; for any other category it returns whatever
	 * is cached, which is null if nothing was ever stored.
	 */
	private BaseBookAdapter getAdapter(String category) {
		BaseBookAdapter adapter = (BaseBookAdapter) adapterCache.get(category);
		if (adapter == null) {
			if ("book".equals(category)) {
				adapter = new ColoredBookListAdapter(activity);
				adapterCache.put(category, adapter);
			}
		}
		return (BaseBookAdapter) adapterCache.get(category);
	}

	private void initSortButtons() {
		LinearLayout sortBar = (LinearLayout) findViewById(R.id.common_titlebar);

		// The navigator's scroll offset holds the selected tab index, so the tab chosen earlier is
		// re-selected when the bar is rebuilt; an offset outside 0 to 2 selects none here.
		mFlag = activity.getNavigator().getScrollOffset();

		int btnWidth, btnHeight;

		LayoutParams layoutParams1;
		controlBook = new Button(activity);
		controlBook.setTag("1");
		controlBook.setText(R.string.total_books_label);
		controlBook.setTextColor(-1);
		controlBook.setGravity(Gravity.CENTER);
		// Each tab is 100 dp wide, converted to pixels, and fills the bar's height; the left,
		// middle and right backgrounds make the three buttons look like one segmented control.
		btnWidth = ResourceHelper.dpToPx(activity, 100);
		btnHeight = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams1 = new LayoutParams(btnWidth, btnHeight);
		controlBook.setLayoutParams(layoutParams1);
		controlBook.setBackgroundResource(R.drawable.titlebar_btn_left_bg);

		controlBook.setOnClickListener(new CategoryTabClickListener());
		sortBar.addView(controlBook);

		if (mFlag == 0) {
			selectSortButton(controlBook);
		}

		controlSerial = new Button(activity);
		controlSerial.setTag("2");
		controlSerial.setText(R.string.serial_books_label);
		controlSerial.setTextColor(-1);
		controlSerial.setGravity(Gravity.CENTER);
		btnWidth = ResourceHelper.dpToPx(activity, 100);
		btnHeight = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams1 = new LayoutParams(btnWidth, btnHeight);
		controlSerial.setLayoutParams(layoutParams1);
		controlSerial.setBackgroundResource(R.drawable.titlebar_btn_mid_bg);

		controlSerial.setOnClickListener(new CategoryTabClickListener());
		sortBar.addView(controlSerial);

		if (mFlag == 1) {
			selectSortButton(controlSerial);
		}

		controlOver = new Button(activity);
		controlOver.setTag("3");
		controlOver.setText(R.string.complete_books_label);
		controlOver.setTextColor(-1);
		controlOver.setGravity(Gravity.CENTER);

		btnWidth = ResourceHelper.dpToPx(activity, 100);
		btnHeight = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams1 = new LayoutParams(btnWidth, btnHeight);
		controlOver.setLayoutParams(layoutParams1);
		controlOver.setBackgroundResource(R.drawable.titlebar_btn_right_bg);
		controlOver.setOnClickListener(new CategoryTabClickListener());
		sortBar.addView(controlOver);

		if (mFlag == 2) {
			selectSortButton(controlOver);
		}
	}

	/**
	 * Any button other than controlSerial or controlOver maps to index 0. Writing the index to the
	 * navigator is what lets updateSortSelection and initSortButtons restore it later.
	 */
	private void selectSortButton(View view) {
		if (selectedSortButton != null) {
			selectedSortButton.setSelected(false);
			selectedSortButton.setTextColor(Color.WHITE);
		}

		selectedSortButton = (Button) view;
		if (selectedSortButton == controlSerial) {
			mFlag = 1;
		} else if (selectedSortButton == controlOver) {
			mFlag = 2;
		} else {
			mFlag = 0;
		}
		activity.getNavigator().setScrollOffset(mFlag);
		selectedSortButton.setSelected(true);
		// The selected tab gets a fixed highlight colour; the previously selected one was reset to
		// white above.
		selectedSortButton.setTextColor(0xFF81C000);
	}

	Button hotButton;
	Button latestButton;
	Button sortSizeButton;

	private TextView titleView;

	private void initTitleButtons() {
		titleView = (TextView) findViewById(R.id.title);

		Button returnPreviousBtn = (Button) findViewById(R.id.title_return_btn);
		returnPreviousBtn.setOnClickListener(new CategoryBookCloseClickListener(this));

		hotButton = (Button) findViewById(R.id.bookonline_category_hot);
		// The hot button uses FlickTabTwoClickListener and the latest button uses
		// FlickTabOneClickListener; the numbers do not follow layout order.
		hotButton.setOnClickListener(new FlickTabTwoClickListener(this));

		latestButton = (Button) findViewById(R.id.bookonline_category_latest);
		latestButton.setOnClickListener(new FlickTabOneClickListener(this));

		sortSizeButton = (Button) findViewById(R.id.bookonline_category_sort_size);
		sortSizeButton.setOnClickListener(new FlickTabThreeClickListener(this));
	}

	/**
	 * loadCategory must run first so that the adapter and mCategoryThread exist. onLoadFailed then
	 * clears the list and shows the spinners before the fetch starts, and the task captures the
	 * current category title so that a stale result is dropped.
	 */
	final void startLoading() {
		loadCategory();
		onLoadFailed();
		PageLoadTask loadTask = new PageLoadTask();
		loadTask.start(mCategoryThread);
	}

	/**
	 * A null sortList shows the data-error panel with the retry link. Otherwise the list is
	 * refilled and mPageNum is reset to 1, so the next more load fetches page 2. The count line
	 * still uses bookList's total.
	 */
	final void onSortLoaded() {
		Log.v(TAG, "sort finish!!!");
		bookListAdapter.clear();
		if (sortList == null) {
			mProgress.setVisibility(View.GONE);
			((ProgressBar) findViewById(R.id.pb_resource_loading)).setVisibility(View.GONE);
			categoryList.setVisibility(View.GONE);
			failedLayout.setVisibility(View.VISIBLE);
			tvLoadingDataFailedMsg.setText(activity.getString(R.string.get_data_error));
			tvLoadingDataFailedAction.setVisibility(View.VISIBLE);
		} else {
			for (BookItem book : (List<BookItem>)(sortList.getItems())) {
				BookListItem item = new BookListItem(book);
				ResourceHelper.refreshResourceStatus(item, activity);
				bookListAdapter.add(item);
			}
			mPageNum = 1;

			mProgress.setVisibility(View.GONE);
			categoryResultCountView.setVisibility(View.VISIBLE);
			categoryResultCountView.setText(
					activity.getString(R.string.bookonline_show, ThousandsFormatter.format(bookListAdapter.getCount()))
					+ activity.getString(R.string.bookonline_total, ThousandsFormatter.format(bookList.getTotal())));

			// The footer is added only if the list has none, so repeated sorts do not stack
			// footers.
			if (categoryList.getFooterViewsCount() == 0) {
				categoryList.addFooterView(mFooter);
			}
			((ProgressBar) findViewById(R.id.pb_resource_loading)).setVisibility(View.GONE);
			categoryList.setVisibility(View.VISIBLE);

			bookListAdapter.notifyDataSetChanged();
			boolean disableLoadThumbnail = activity.getSettingsPrefs().getBoolean(
					"settings_disable_load_thumbnail", false);
			if (!disableLoadThumbnail) {
				activity.getTaskRunner().startLoadItems(bookListAdapter);
			}
		}
	}

	/**
	 * Needs mViews to be set, because it calls onShow and onSubtitleChanged on it. The column
	 * count is an integer division: for example, 12 items with a page size of 4 gives 3.
	 */
	private void loadCategory() {
		if ("book".equals(activity.getNavigator().getCategory())) {
			detailMode = "DETAIL_BOOK";
		}

		category = activity.getNavigator().getCategory();
		Log.v(TAG, "category!![" + category + "]");
		bookListAdapter = getAdapter(category);
		mCategoryThread = NavigationState.getNaviTitle(category);
		updatePageSize();
		mViews.onShow();
		mViews.onSubtitleChanged(mCategoryThread);
		bookListAdapter.setColumnCount(mItemCount / mPageSize);
		// Turning off auto-notify means adds do not redraw one by one; every filling path calls
		// notifyDataSetChanged itself.
		bookListAdapter.setNotifyOnChange(false);
	}

	/**
	 * Reads mErrorFlag and moreList as written by MoreLoadTask. The footer is removed only when
	 * the adapter count equals the total exactly: for a total of 45, a count of 45 removes it and
	 * a count of 40 keeps it.
	 */
	final void onMoreLoaded() {
		if (!mErrorFlag) {
			for (BookItem book: (List<BookItem>)(moreList.getItems())) {
				BookListItem item = new BookListItem(book);
				ResourceHelper.refreshResourceStatus(item, activity);
				bookListAdapter.add(item);
			}
			mProgress.setVisibility(View.GONE);
			categoryResultCountView.setVisibility(View.VISIBLE);
			categoryResultCountView.setText(
					activity.getString(R.string.bookonline_show, ThousandsFormatter.format(bookListAdapter.getCount()))
					+ activity.getString(R.string.bookonline_total, ThousandsFormatter.format(bookList.getTotal())));

			moreProgress.setVisibility(View.GONE);
			moreIndicator.setVisibility(View.VISIBLE);
			// The footer is enabled again here after showLoadingState disabled it, so the user can
			// request the next page.
			mFooter.setEnabled(true);
			if (bookListAdapter.getCount() == bookList.getTotal()) {
				Log.d(TAG, "[debug] remove footer view..");
				categoryList.removeFooterView(mFooter);
			}
			bookListAdapter.notifyDataSetChanged();
			boolean disableLoadThumbnail = activity.getSettingsPrefs().getBoolean(
					"settings_disable_load_thumbnail", false);
			if (!disableLoadThumbnail) {
				activity.getTaskRunner().startLoadItems(bookListAdapter);
			}
		} else {
			moreIndicator.setVisibility(View.VISIBLE);
			moreProgress.setVisibility(View.GONE);
			categoryList.setVisibility(View.GONE);
			failedLayout.setVisibility(View.VISIBLE);
			tvLoadingDataFailedMsg.setText(activity.getString(R.string.get_data_error));
			tvLoadingDataFailedAction.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Full-page loading state: hides the list and the count line and shows both spinners.
	 */
	final void showLoadingIndicator() {
		categoryResultCountView.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
		((ProgressBar) findViewById(R.id.pb_resource_loading)).setVisibility(View.VISIBLE);
		categoryList.setVisibility(View.GONE);
	}

	/**
	 * Load-more state: the list stays visible, the footer shows its spinner and is disabled so a
	 * second tap cannot start another fetch.
	 */
	final void showLoadingState() {
		categoryResultCountView.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
		moreIndicator.setVisibility(View.GONE);
		moreProgress.setVisibility(View.VISIBLE);
		mFooter.setEnabled(false);
	}

	/**
	 * Any offset other than 0 or 1 selects controlOver.
	 */
	private void updateSortSelection() {
		mFlag = activity.getNavigator().getScrollOffset();
		if (mFlag == 0) {
			selectSortButton(controlBook);
		} else if (mFlag == 1) {
			selectSortButton(controlSerial);
		} else {
			selectSortButton(controlOver);
		}
	}

	private void notifyAdapterChanged() {
		if (bookListAdapter != null) {
			bookListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Runs the first-page fetch off the UI thread and writes category, mFlag, mSortStyle, bookList
	 * and mErrorFlag from that thread. It registers with the activity's event notifier, and an
	 * update from the notifier cancels it.
	 */
	class PageLoadTask extends AsyncTask implements UpdateListener {

		private String requestedCategory;

		protected Integer loadPage(Integer... args) {
			Log.d(TAG, activity.getNavigator().getRoute()
					+ "--------------- page loading thread begin---------------");

			category = activity.getNavigator().getCategory();
			mFlag = activity.getNavigator().getScrollOffset();
			mSortStyle = 2;

			Log.v(TAG, "mFlag[" + mFlag + "]category[" + category + "]SortStyle[" + mSortStyle + "]");

			((ColoredBookListAdapter) bookListAdapter).setListOffset(mFlag);

			long t1 = System.currentTimeMillis();
			bookList = DataManager.getInstance().fetchRatings(category,
					activity.getNavigator().getSubCategory(), firstPage, mFlag, mSortStyle);
			Log.d(TAG, "mFlag ======== " + mFlag + ", current page ============== " + firstPage);

			// A result counts as an error when it is null or its total is 0; onPageDataLoaded
			// separately checks the total-0 case for a max-count page value.
			if ((bookList == null) || (bookList.getTotal() == 0)) {
				Log.d(TAG, category + " page data error!");
				mErrorFlag = true;
			} else {
				mErrorFlag = false;
			}

			long t2 = System.currentTimeMillis();
			Log.d(TAG, activity.getNavigator().getRoute()
					+ "--------------- page loading thread end--------------- passed "
					+ (t2 - t1) + " ms");

			Log.v(TAG, mCategoryThread + "<----->" + requestedCategory);
			// The result is handed on only if the task was not cancelled, the page is still bound,
			// and the category title has not changed since start. On cancellation, onCancelled
			// removes the observer instead.
			if (!isCancelled()) {
				if (mViews != null) {
					if (mCategoryThread.equals(requestedCategory)) {
						mViews.postCallback(CategoryBookPageView.this);
					} else {
						Log.d(TAG, "category changed, mCategoryThread = " + requestedCategory
									+ ", current = " + mCategoryThread);
					}
				}
				activity.getEventNotifier().removeObserver(this);
			}
			return 0;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadPage((Integer[]) params);
		}

		@Override
		public void update() {
			cancel(true);
		}

		@Override
		public void onCancelled() {
			activity.getEventNotifier().removeObserver(this);
			super.onCancelled();
		}

		/**
		 * The observer is registered before execute, so an update that arrives during the fetch
		 * can cancel it. An AsyncTask can execute only once, so callers create a new task for each
		 * load.
		 */
		public void start(String requestedCategory) {
			activity.getEventNotifier().addObserver(this);
			this.requestedCategory = requestedCategory;
			execute(new Integer[]{0});
		}
	}

	@Override
	public void bindActivity(BookOnlineActivity activity) {
		this.activity = activity;
		if (bookListAdapter != null) {
			bookListAdapter.setActivity(activity);
		}
	}

	/**
	 * A View can have only one parent, so it is detached from any earlier container before being
	 * added to the main view's dynamic area.
	 */
	@Override
	public void bindView(MainViewBase views) {
		Log.d(TAG, activity.getNavigator().getRoute() + " page add to main view!");
		mViews = views;
		LinearLayout main = (LinearLayout) views.findViewById(R.id.ll_dynamic_view);
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			parent.removeView(this);
		}
		main.addView(this);
	}

	/**
	 * Searches linearly for the first item whose book type and id both match, stores oldStatus as
	 * its progress and redraws; if nothing matches, nothing changes.
	 */
	@Override
	public void onStatusChanged(String type, String itemId, int oldStatus) {
		if (bookListAdapter == null) {
			return;
		}

		int count = bookListAdapter.getCount();
		for (int i = 0; i < count; ++i) {
			final BookListItem item = (BookListItem) bookListAdapter.getItem(i);
			if (item == null) {
				continue;
			}

			BookItem book = item.getBook();
			if (type.equals(book.getType()) && itemId.equals(book.getId())) {
				item.setProgress(oldStatus);
				notifyAdapterChanged();
				return;
			}
		}
	}

	/**
	 * Saves the current page for activate, detaches the view and clears mViews. While mViews is
	 * null, a PageLoadTask that is still running skips its callback.
	 */
	@Override
	public void deactivate() {
		mSavePageNum = mPageNum;
		mPageNum = firstPage;
		setVisibility(View.GONE);
		activity.getTaskRunner().reset();
		LinearLayout main = (LinearLayout) mViews.findViewById(R.id.ll_dynamic_view);
		main.removeView(this);
		mViews = null;
		lastCategory = category;
		if (hasBeenShown) {
			activity.getCacheHelper().stopStarUpdate();
		}
	}

	/**
	 * Recomputes mPageSize only when the orientation or the navigator's category has changed.
	 * Orientations other than landscape and portrait keep the old size but are still recorded.
	 * Returns whether a recompute happened.
	 */
	private boolean updatePageSize() {
		Configuration config = activity.getResources().getConfiguration();
		final int orientation = config.orientation;

		boolean wasUpdated = false;
		if (mOrientation != orientation
				|| !(activity.getNavigator().getCategory().equals(lastCategory))) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mPageSize = useAltSize
						? AppConfig.getWallpaperColumnsLand() : AppConfig.getHomeColumnsPort();
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				mPageSize = useAltSize
						? AppConfig.getWallpaperColumnsPort() : AppConfig.getCategoryColumnsPort();
			}
			mOrientation = orientation;
			wasUpdated = true;
		}
		return wasUpdated;
	}

	/**
	 * Reverses release: it reads back the page and tab index that release stored in the navigator.
	 */
	private void restoreState() {
		firstPage = activity.getNavigator().getSortType();
		mFlag = activity.getNavigator().getViewMode();
	}


	/**
	 * When back navigation is allowed or the page was reached from search, a full reload runs if
	 * more data is available; otherwise the saved page number is restored. On any other path the
	 * existing list is kept and only thumbnail loading restarts.
	 */
	@Override
	public void activate() {
		updateSortSelection();
		mFooter.setEnabled(true);

		titleView.setText(activity.getNavigator().getSubCategory());

		if (activity.getNavigator().isBackAllowed() || activity.getNavigator().isFromSearch()) {
			if (!activity.getNavigator().isRefreshing()) {
				Log.v(TAG, "isRefreshCurrentView");
			}

			// Coming from search without back navigation restores the stored page and tab before
			// any reload.
			if (activity.getNavigator().isFromSearch() && !(activity.getNavigator().isBackAllowed())) {
				Log.v(TAG, "recoverFlag");
				restoreState();
			}

			if (activity.getNavigator().isMoreAvailable()) {
				loadCategory();
				onLoadFailed();
				PageLoadTask loadTask = new PageLoadTask();
				loadTask.start(mCategoryThread);
			} else {
				mPageNum = mSavePageNum;
			}
		} else {
			mPageNum = mSavePageNum;
			lastCategory = category;
			mFooter.setVisibility(View.VISIBLE);
			updatePageSize();
			boolean disableLoadThumbnail = activity.getSettingsPrefs().getBoolean(
					"settings_disable_load_thumbnail", false);
			if (!disableLoadThumbnail) {
				activity.getTaskRunner().startLoadItems(bookListAdapter);
			}
		}

		hasBeenShown = true;
		setVisibility(View.VISIBLE);
		Log.d(TAG, activity.getNavigator().getRoute() + " page show!");

        CategoryTabHelper.selectTab(activity, R.id.categorytab);
	}

	/**
	 * Increments mPageNum before fetching, so from page 1 it requests page 2; the number stays
	 * incremented even if the fetch fails. The message carries the error flag as a Boolean.
	 */
	class MoreLoadTask extends AsyncTask implements UpdateListener {
		protected Integer loadMorePage(Integer... args) {
			Log.v(TAG, "Begin moreloading task");
			mPageNum += 1;
			moreList = DataManager.getInstance().fetchRatings(category,
					activity.getNavigator().getSubCategory(), mPageNum, mFlag, mSortStyle);

			if ((moreList == null) || (moreList.getTotal() == 0)) {
				mErrorFlag = true;
			} else {
				mErrorFlag = false;
			}
			Message message = Message.obtain();
			message.obj = Boolean.valueOf(mErrorFlag);
			message.what = MORE_LOADING_FINISH;
			if (!isCancelled()) {
				mHandler.sendMessage(message);
				activity.getEventNotifier().removeObserver(this);
			}
			return 0;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadMorePage((Integer[]) params);
		}

		@Override
		public void update() {
			cancel(true);
		}

		@Override
		public void onCancelled() {
			activity.getEventNotifier().removeObserver(this);
			super.onCancelled();
		}

		public void start() {
			activity.getEventNotifier().addObserver(this);
			execute(new Integer[]{0});
		}
	}

	/**
	 * Refetches the first page with the given sort style; it never touches mErrorFlag, so
	 * onSortLoaded checks sortList for null itself.
	 */
	class SortLoadTask extends AsyncTask implements UpdateListener {

		private int sortStyle;

		protected Integer loadSortedPage(Integer... args) {
			Log.v(TAG, "sort loading begin...");
			sortList = DataManager.getInstance().fetchRatings(category,
					activity.getNavigator().getSubCategory(), firstPage, mFlag, sortStyle);

			Message message = Message.obtain();
			message.what = SORT_LOADING_FINISH;
			if (!isCancelled()) {
				mHandler.sendMessage(message);
				activity.getEventNotifier().removeObserver(this);
			}

			return 0;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadSortedPage((Integer[]) params);
		}

		@Override
		public void update() {
			cancel(true);
		}

		public void onCancelled() {
			activity.getEventNotifier().removeObserver(this);
			super.onCancelled();
		}

		public void start(int sortStyle) {
			activity.getEventNotifier().addObserver(this);
			this.sortStyle = sortStyle;
			execute(new Integer[]{0});
		}
	}

	/**
	 * onPageDataLoaded must run before refreshLoadState, because it sets areadyCount, which
	 * decides the message shown. The footer is added or removed before setAdapter is called; for
	 * example, a total of 120 with 20 loaded adds it, and 120 loaded removes it.
	 */
	@Override
	public void onLoaded() {
		((ProgressBar) findViewById(R.id.pb_resource_loading)).setVisibility(View.GONE);
		onPageDataLoaded();
		hotButton.setVisibility(View.VISIBLE);
		latestButton.setVisibility(View.VISIBLE);
		sortSizeButton.setVisibility(View.VISIBLE);
		categoryList.setVisibility(View.VISIBLE);
		refreshLoadState();
		activity.getNavigator().setRefreshing(false);
		Log.d(TAG, activity.getNavigator().getRoute() + " page load finished!");

		if (categoryList.getFooterViewsCount() == 0) {
			if (bookList != null && bookListAdapter.getCount() < bookList.getTotal()) {
				categoryList.addFooterView(mFooter);
			}
		} else {
			if (bookList != null && bookListAdapter.getCount() == bookList.getTotal()) {
				Log.d(TAG, "[debug] remove footer view");
				categoryList.removeFooterView(mFooter);
			}
		}
		mFooter.setVisibility(View.VISIBLE);

		categoryList.setAdapter(bookListAdapter);
	}

	/**
	 * The max-count case takes priority over the data-error case; both hide the list, and only the
	 * error case offers the retry link.
	 */
	private void refreshLoadState() {
		if (areadyCount) {
			showLoadResult(false, false, activity.getString(R.string.scan_max_count));
		} else if (mErrorFlag) {
			showLoadResult(false, true, activity.getString(R.string.get_data_error));
		} else {
			showLoadResult(true, false, null);
		}
		updateSortSelection();
	}

	/**
	 * Despite its name, it puts the page into its loading state: it empties the adapter, hides the
	 * failure panel, resets the three title button backgrounds, shows both spinners and resets the
	 * task runner.
	 */
	@Override
	public void onLoadFailed() {
		bookListAdapter.clear();
		bookListAdapter.notifyDataSetChanged();
		failedLayout.setVisibility(View.GONE);

		hotButton.setBackgroundResource(R.drawable.special_flickbtn_bg_normal);
		latestButton.setBackgroundResource(R.drawable.common_flickbtn_bg_normal);
		sortSizeButton.setBackgroundResource(R.drawable.common_flickbtn_bg_normal);

		categoryResultCountView.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
		((ProgressBar) findViewById(R.id.pb_resource_loading)).setVisibility(View.VISIBLE);
		activity.getTaskRunner().reset();
		categoryList.setVisibility(View.GONE);
		Log.d(TAG, activity.getNavigator().getRoute() + " page loading...");
	}

	@Override
	public MainViewBase getView2() {
		return mViews;
	}

	/**
	 * Saves the page and tab index in the navigator so that restoreState can bring them back
	 * later.
	 */
	@Override
	public void release() {
		activity.getNavigator().setSortType(firstPage);
		activity.getNavigator().setViewMode(mFlag);
	}

	/**
	 * Requires a sort button to have been selected already; it acts on that button, not on the
	 * view passed in.
	 */
	public void highlightSelected(View view) {
		selectedSortButton.setSelected(true);
		selectedSortButton.setTextColor(Color.BLACK);
	}

	@Override
	public void onStarUpdate() {
		notifyAdapterChanged();
	}

	@Override
	public boolean isValid() {
		return true;
	}

    @Override
    public Object getData() {
        return bookListAdapter;
    }

	/**
	 * Resets paging, hides the footer and stores the tab index, then navigates on. nextRoute is
	 * built from the current route before setRoute replaces it. The back and more flags set here
	 * are the ones activate checks to decide on a full reload.
	 */
	class CategoryTabClickListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			mPageNum = firstPage;
			mFooter.setVisibility(View.GONE);
			if (view instanceof Button) {
			}
			selectSortButton(view);

			String nextRoute = activity.getNavigator().getRoute() + "/CATEGORY_LIST";
			activity.getNavigator().setCategory("book");
			activity.getNavigator().setBackAllowed(true);
			activity.getNavigator().setMoreAvailable(true);
			mViews.navigateTo(nextRoute);
			activity.getNavigator().setRoute("/CATEGORY_LIST");
		}
	}
}
