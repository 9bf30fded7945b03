/*
 * Shows the online store's home page as an expandable list of recommendation groups, each holding
 * book rows. activate() decides whether to fetch again, and a fetch runs HomePageLoadTask on a
 * background thread, which stores homeData and networkOk and then hands this view to the main view
 * as a DataLoadCallback. onLoaded() rebuilds the groups with refreshCategories() and expands them
 * with refreshList(). The nested CategoryAdapter draws groups and rows from the item map of the
 * shared HomePageAdapter. Paging state moves between this view and the activity's navigator
 * through release() and loadPageSettings().
 */
package com.syvorio.wowreader.bookonline.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.ActivityLifecycle;
import com.syvorio.wowreader.bookonline.BookOnlineActivity;
import com.syvorio.wowreader.bookonline.DataLoadCallback;
import com.syvorio.wowreader.bookonline.MainViewController;
import com.syvorio.wowreader.bookonline.Refreshable;
import com.syvorio.wowreader.bookonline.adapter.BookListItem;
import com.syvorio.wowreader.bookonline.adapter.HomePageAdapter;
import com.syvorio.wowreader.bookonline.api.HttpUtil;
import com.syvorio.wowreader.bookonline.data.BookItem;
import com.syvorio.wowreader.bookonline.data.CommendGroup;
import com.syvorio.wowreader.bookonline.data.DataManager;
import com.syvorio.wowreader.bookonline.data.HomeData;
import com.syvorio.wowreader.bookonline.online.NovelItem;
import com.syvorio.wowreader.bookonline.ext.CategoryTabHelper;
import com.syvorio.wowreader.bookonline.common.ThousandsFormatter;
import com.syvorio.wowreader.bookonline.observer.DownloadStatusObserver;
import com.syvorio.wowreader.bookonline.observer.StarObserver;
import com.syvorio.wowreader.bookonline.observer.UpdateListener;
import com.syvorio.wowreader.bookonline.util.AppConfig;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HomePageView extends LinearLayout implements
		DownloadStatusObserver, StarObserver, MainViewController, DataLoadCallback {

	ExpandableListView listView;
	com.syvorio.wowreader.bookonline.MainViewBase mainView;

	LinearLayout loadFailedLayout;
	TextView loadFailedMessage;
	TextView loadFailedAction;

	private HomePageAdapter itemAdapter;

	CategoryAdapter categoryAdapter;

	/**
	 * Paging state: activate() resets it to 1 before a fresh load, loadPageSettings() restores it
	 * from the navigator and release() writes it back.
	 */
	private int pageIndex = 1;
	private int mStartCount = 1;
	private int sortMode = -1;

	/**
	 * Set by the load task; false after a fetch that returned no home data, which makes the next
	 * activate() fetch again.
	 */
	private boolean networkOk = false;

	/**
	 * Flat list searched by onStatusChanged() and copied by fillItems(); init() starts it empty.
	 */
	private ArrayList items;
	private Map categoryMap;

	/**
	 * Written on the loader's background thread and read by refreshCategories(); null means no
	 * data yet or a failed fetch, and refreshCategories() then does nothing.
	 */
	private HomeData homeData = null;
	private Map groupIndexes = new HashMap();

	/**
	 * Static, so shared by every instance; a false entry means expandGroups() opens the group at
	 * that index.
	 */
	private static boolean[] expandedGroups;
	private static final int MSG_UPDATE_COVER_FLOW_ADAPTER = 0;
	private static final int MSG_TOAST_NO_DATA_CONNECTING = 1;

	private Handler handler = new ErrorMessageHandler(this);
	BookOnlineActivity activity;

	/**
	 * The context must be a BookOnlineActivity, or the cast throws. The layout is inflated into
	 * this view before init() so that the findViewById calls there find the list and the failure
	 * panel.
	 */
	public HomePageView(Context context) {
		super(context);
		activity = (BookOnlineActivity) context;

		LayoutInflater i = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		i.inflate(R.layout.bookonline_home_page, this, true);

		((Button) findViewById(R.id.title_return_btn))
				.setOnClickListener(new HomeFinishClickListener(this));

		activity.addLifecycleListener(new LifecycleCallbacks());
		activity.addMenuListener(new RetryLoadListener());

		Log.v(TAG, "[Network is ok?]" + HttpUtil.isNetworkConnected(activity));

		init();
	}

	/**
	 * Points the category adapter at the item adapter again and notifies both, so the list
	 * re-reads the group map; expand opens the groups afterwards.
	 */
	private void refreshList(boolean expand) {
		categoryAdapter.setAdapterData(itemAdapter);
		itemAdapter.notifyDataSetChanged();
		categoryAdapter.notifyDataSetChanged();
		if (expand) {
			expandGroups();
		}
	}

	private boolean isReloadNeeded() {
		return false;
	}

	private void loadPageSettings() {
		pageIndex = activity.getNavigator().getPageNumber();
		mStartCount = activity.getNavigator().getStartCount();
		sortMode = activity.getNavigator().getSortMode();
	}

	/**
	 * puts at most the given number of loaded items into the item adapter
	 * 
	 * @param message
	 *            the number of items to show
	 */
	private synchronized void fillItems(int message) {
		// A null or empty list leaves the adapter untouched. Otherwise the count is capped at the
		// list size, e.g. a request for 10 with 4 loaded items adds 4.
		if (items != null && items.size() > 0) {
			itemAdapter.clear();
			int displayCount = message;
			if (message > items.size()) {
				displayCount = items.size();
			}
			for (int i = 0; i < displayCount; ++i) {
				itemAdapter.add(items.get(i));
			}
			itemAdapter.notifyDataSetChanged();
		}
	}

	private void init() {
		items = new ArrayList();
		itemAdapter = new HomePageAdapter(activity);
		listView = (ExpandableListView) findViewById(R.id.commlist);
		listView.setDividerHeight(0);
		listView.setDivider(null);

		listView.setOnChildClickListener(new ChildItemClickListener(this));

		categoryAdapter = new CategoryAdapter(activity, itemAdapter);

		listView.setAdapter(categoryAdapter);

		// Registers this view for download-status and star callbacks, handled by onStatusChanged()
		// and onStarUpdate().
		activity.getBookStore().addObserver(this);
		activity.getCacheHelper().addObserver(this);

		loadFailedLayout = (LinearLayout) findViewById(R.id.ll_loading_data_failed);
		loadFailedMessage = (TextView) loadFailedLayout
				.findViewById(R.id.load_data_failed_msg);
		loadFailedAction = (TextView) loadFailedLayout
				.findViewById(R.id.load_data_failed_action);

		// Underlined through HTML so the action reads as a link; the click is handled by
		// ShowHelpClickListener.
		loadFailedAction.setText(Html.fromHtml("<u>"
				+ activity.getString(R.string.setting_network) + "</u>"));
		loadFailedAction.setOnClickListener(new ShowHelpClickListener(this));
	}

	private static final String TAG = "HomePageView";

	/**
	 * init category adapter,prepare for filling individual values
	 */
	private synchronized void refreshCategories() {
		if (homeData == null) {
			return;
		}
		// Clears the flat list and the group map first, so a reload does not append to the
		// previous groups.
		groupIndexes.clear();
		itemAdapter.clear();
		itemAdapter.getItemMap().clear();
		categoryMap = homeData.getCommendGroups();

		Set keys = categoryMap.keySet();
		// Copying the keys into a TreeSet visits groups in CommendGroup's natural order, so
		// CommendGroup must be Comparable or the TreeSet throws ClassCastException.
		Iterator it = new TreeSet(keys).iterator();

		while (it.hasNext()) {
			CommendGroup key = (CommendGroup) it.next();
			List values = homeData.getItems(key);
			ArrayList items = new ArrayList();

			// Each BookItem is wrapped as a BookListItem and has its resource status refreshed. It
			// then goes into the adapter's flat list and, as part of this group's list, into the
			// item map under key.
			for (int i = 0; i < values.size(); ++i) {
			items.add(new BookListItem((BookItem) values.get(i)));
			}

			for (int i = 0; i < items.size(); ++i) {
				BookListItem book = (BookListItem) items.get(i);
				ResourceHelper.refreshResourceStatus(book, activity);
				itemAdapter.add(book);
			}

			itemAdapter.put(key, items);
			categoryAdapter.notifyDataSetChanged();
			itemAdapter.notifyDataSetChanged();
			// The star update is requested once per group, inside the loop.
			activity.getCacheHelper().startStarUpdate(this);
		}

		// load the cover thumbnails
		loadThumbnails();
	}

	private void loadThumbnails() {
		SharedPreferences settings = activity.getSettingsPrefs();
		// Thumbnails are skipped only when the user turned them off in settings; the default is to
		// load them.
		boolean isTnDisabled = settings.getBoolean(
				"settings_disable_load_thumbnail", false);
		if (!isTnDisabled) {
			activity.getTaskRunner().startLoadItemsWithAdapter(itemAdapter, categoryAdapter);
		}
	}

	/**
	 * adapter for the grouped book list of the ExpandableListView
	 */
	public class CategoryAdapter extends BaseExpandableListAdapter {
		/**
		 * The same HomePageAdapter instance that refreshCategories() fills; its item map is the
		 * only source of groups and rows.
		 */
		HomePageAdapter adapterData;
		BookOnlineActivity activity;

		public CategoryAdapter(BookOnlineActivity activity,
				HomePageAdapter adapterData) {
			this.adapterData = adapterData;
			this.adapterData.notifyDataSetChanged();
			this.activity = activity;
		}

		/**
		 * Positions index into the key array of the item map, rebuilt on each call, so group order
		 * follows that map's iteration order.
		 */
		private Object[] getGroupKeys() {
			Map itemMap = adapterData.getItemMap();
			return itemMap.keySet().toArray();
		}

		@Override
		public BookListItem getChild(int groupPosition, int childPosition) {
			Object[] itemMap = getGroupKeys();
			CommendGroup key = (CommendGroup) itemMap[groupPosition];
			List itemList = (List) adapterData.getItemMap().get(key);
			return (BookListItem) itemList.get(childPosition);
		}

		public void setAdapterData(HomePageAdapter adapterData) {
			this.adapterData = adapterData;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions and hasStableIds() is false, so an id does not follow a row
			// when rows move.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) HomePageView.this.activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.bookonline_categorylist_item,
						parent, false);
			}

			BookListItem item = getChild(groupPosition, childPosition);
			// A null or whitespace-only author is shown as the anonymous label. A chapter count of
			// exactly 2 selects the word-count layout: the author line becomes the author, "(",
			// the formatted word-count string and ")", and the size line shows the last chapter
			// title instead of the last update.
			boolean anonymousAuthor = false;
			boolean showWordCount = false;

			// is anonymous?
			if (((NovelItem) (item.getBook())).getAuthor2() == null
					|| "".equals(((NovelItem) (item.getBook())).getAuthor2()
							.trim())) {
				anonymousAuthor = true;
			}

			// is need show word count
			if (((NovelItem) (item.getBook())).getChapterCount() == 2) {
				showWordCount = true;
			}

			ImageView icon = (ImageView) row
					.findViewById(R.id.book_cover);
			// Rows whose icon has not been set show the placeholder cover.
			if (item.getIcon() != null) {
				icon.setImageDrawable(item.getIcon());
			}
			else
			{
				icon.setImageResource(R.drawable.unknown_cover_90x120);
			}

			// author
			TextView author = (TextView) row
					.findViewById(R.id.book_author);
			if (anonymousAuthor == false) {
				author.setText(((NovelItem) (item.getBook())).getAuthor2());
			} else {
				author.setText(R.string.book_author_anonymous);
			}

			// book size
			TextView size = (TextView) row.findViewById(R.id.book_size);
			// Otherwise the size line shows the last-update text, or the unknown-size label when
			// that text is null or blank.
			if (showWordCount == false) {
				if (item.getBook().getLastUpdate() == null
						|| "".equals(item.getBook().getLastUpdate().trim())) {
					size.setText(R.string.book_size_unknow);
				} else {
					size.setText(item.getBook().getLastUpdate());
				}
			} else {
				// if word count is needed to show, append it to the author
				if (anonymousAuthor == false) {
					author.setText(((NovelItem) (item.getBook())).getAuthor2()
							+ "("
							+ HomePageView.this.activity
									.getString(
											R.string.bookonline_words,
											ThousandsFormatter
													.format(((NovelItem) (item
															.getBook()))
															.getWordCount2()))
							+ ")");
				} else {
					author.setText(HomePageView.this.activity
							.getString(R.string.book_author_anonymous)
							+ "("
							+ HomePageView.this.activity
									.getString(
											R.string.bookonline_words,
											ThousandsFormatter
													.format(((NovelItem) (item
															.getBook()))
															.getWordCount2()))
							+ ")");
				}
				size.setText(((NovelItem) (item.getBook()))
						.getLastChapterTitle());
			}

			TextView title = (TextView) row
					.findViewById(R.id.book_title);
			title.setText(item.getBook().getName());
			return row;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Relies on every group key having a list in the item map; refreshCategories() puts
			// one for each key it adds.
			Object key = getGroupKeys()[groupPosition];
			List itemList = (List) adapterData.getItemMap().get(key);
			return itemList.size();
		}

		class ItemViewHolder {
			LevelView ratingView;
			TextView titleView;
			TextView authorView;
			ImageView coverView;
			ImageView sizeView;
		}

		@Override
		public CommendGroup getGroup(int groupPosition) {
			Object[] itemMap = getGroupKeys();
			return (CommendGroup) itemMap[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return adapterData.getItemMap().size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) HomePageView.this.activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with no parent, so the layout parameters of the XML root are not
				// applied.
				row = inflater.inflate(R.layout.bookonline_listview_mainpage,
						null);
			}

			row.setBackgroundResource(R.drawable.commlist_head_bg);

			ImageView dot = (ImageView) row.findViewById(R.id.tubiao);
			if (isExpanded == false) {
				dot.setBackgroundResource(R.drawable.list_indicator_button);
			} else {
				dot.setBackgroundResource(R.drawable.list_indicator_button_down);
			}

			TextView text = (TextView) row.findViewById(R.id.content_001);
			CommendGroup group = (CommendGroup) getGroup(groupPosition);
			text.setText(group.getName());
			return row;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {

		}

		@Override
		public void onGroupExpanded(int groupPosition) {

		}

		public void clear() {
			adapterData.getItemMap().clear();
		}
	}

	/**
	 * A new all-false array is made whenever the group count changes, and nothing here sets an
	 * entry to true, so every group gets expanded.
	 */
	private void expandGroups() {
		int groupCount = categoryAdapter.getGroupCount();
		if (expandedGroups == null || expandedGroups.length != groupCount) {
			expandedGroups = new boolean[groupCount];
		}
		for (int i = 0; i < categoryAdapter.getGroupCount(); ++i) {
			if (expandedGroups[i] == false) {
				listView.expandGroup(i);
			}
		}
	}

	/**
	 * Registered with the activity in the constructor; every callback is empty.
	 */
	class LifecycleCallbacks implements ActivityLifecycle {

		@Override
		public void onCreate(Bundle savedInstanceState) {

		}

		@Override
		public void onDestroy() {
		}

		@Override
		public void onPause() {

		}

		@Override
		public void onResume() {

		}

		@Override
		public void onStart() {

		}

		@Override
		public void onStop() {

		}

	}

	/**
	 * Swaps the activity used by this view and, once it exists, by the item adapter.
	 */
	@Override
	public void bindActivity(BookOnlineActivity activity) {
		this.activity = activity;
		if (itemAdapter != null)
			itemAdapter.setActivity(activity);
	}

	@Override
	public void bindView(com.syvorio.wowreader.bookonline.MainViewBase view) {
		Log.d(TAG, "home page add to main view!");
		this.mainView = view;

		LinearLayout viewContainer = (LinearLayout) view.findViewById(R.id.ll_dynamic_view);

		// A view can have only one parent, so it is detached from any previous container before it
		// is added to the main view's dynamic area.
		ViewGroup vp = (ViewGroup) getParent();
		if (vp != null)
			vp.removeView(this);
		viewContainer.addView(this);
	}

	@Override
	public void onStatusChanged(String category, String id, int state) {
		// Matches a row by book type and id and updates only the first match; when nothing
		// matches, nothing changes.
		if (items != null) {
			int itemCount = items.size();
			for (int i = 0; i < itemCount; ++i) {
				BookListItem item = (BookListItem) items.get(i);
				if (item != null && category.equals(item.getBook().getType())
						&& id.equals(item.getBook().getId())) {
					item.setProgress(state);
					break;
				}
			}
		}
	}

	@Override
	public void deactivate() {
		// Needs a prior bindView(), since mainView is dereferenced here and then cleared.
		Log.d(TAG, "home page hide!");
		HomePageView.this.setVisibility(GONE);
		LinearLayout viewContainer = (LinearLayout) mainView.findViewById(R.id.ll_dynamic_view);
		viewContainer.removeView(HomePageView.this);
		mainView = null;
	}

	@Override
	public void activate() {
		// A fetch runs when the navigator asks for a refresh, when the last fetch failed, or when
		// returning from search. Otherwise only the thumbnails are reloaded over the data already
		// shown.
		if (activity.getNavigator().isRefreshing()||!networkOk||activity.getNavigator().isFromSearch()) {
			activity.getNavigator().setRefreshing(false);
			mStartCount = 1;
			pageIndex = 1;

			// Coming back from search restores the paging saved by release(), overriding the reset
			// to 1 just above.
			if (activity.getNavigator().isFromSearch()) {
				activity.getNavigator().setFromSearch(false);
				loadPageSettings();
			}
			if(activity.getNavigator().isMoreAvailable())
			{
				// Here onLoadFailed() only switches to the loading state: it hides the failure
				// panel and the list and shows the progress bar before the task starts.
				onLoadFailed();
				new HomePageLoadTask().start();
			}
		} else {
			isReloadNeeded();
			loadThumbnails();
		}
		try {
			HomePageView.this.setVisibility(VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		CategoryTabHelper.selectTab(activity, R.id.recommtab);
	}

	/**
	 * Registered with the event notifier while running, so an update() event cancels it. It
	 * unregisters after posting its result or when cancelled.
	 */
	class HomePageLoadTask extends AsyncTask<Integer, Integer, Integer> implements UpdateListener {

		protected Integer loadHomePage(Integer... args) {
			Log.d(TAG, "--------------- home page loading thread begin---------------");
			long loadBegin = System.currentTimeMillis();

			// Runs off the UI thread: the fetch blocks here, and the fields it sets are read later
			// on the UI thread.
			homeData = DataManager.getInstance().getHomeData();
			if (homeData == null) {
				networkOk = false;
				Log.d(TAG, "get home page data error!");
				// On failure the network prompt runs and a no-data message is sent to the handler.
				HttpUtil.checkNetworkOrPrompt(activity);
				Message m = Message.obtain();
				m.what = MSG_TOAST_NO_DATA_CONNECTING;
				handler.sendMessage(m);
			}
			else
			{
				networkOk = true;
			}
			Log.d(TAG, "--------------- home page loading thread end---------------"
					+ " passed " + (System.currentTimeMillis() - loadBegin) + " ms");
			// The result is posted only if the task was not cancelled and the view is still bound
			// to a main view.
			if (!isCancelled() && mainView != null) {
				mainView.postCallback(HomePageView.this);
				activity.getEventNotifier().removeObserver(this);
			}
			return 0;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			return loadHomePage(params);
		}

		@Override
		protected void onCancelled() {
			activity.getEventNotifier().removeObserver(this);
			super.onCancelled();
		}

		/**
		 * An AsyncTask can be executed only once, so every load creates a new task, as activate()
		 * and RetryLoadListener do.
		 */
		public void start() {
			activity.getEventNotifier().addObserver(this);
			this.execute(0);
		}

		@Override
		public void update() {
			Log.d("HomePageView", "[debug] the task have been cancelled!");
			// cancel(true) also interrupts a running background thread; onCancelled() then
			// unregisters the task.
			cancel(true);
		}
	}

	@Override
	public void onLoaded() {
		Log.d(TAG, "home page load finished!");
		((ProgressBar)findViewById(R.id.pb_resource_loading)).setVisibility(GONE);
		listView.setVisibility(VISIBLE);
		// The groups must be rebuilt from homeData before refreshList() notifies the adapters and
		// expands them.
		refreshCategories();
		refreshList(true);
	}

	@Override
	public void onLoadFailed() {
		Log.d(TAG, "home page loading...");
		isReloadNeeded();
		loadFailedLayout.setVisibility(GONE);
		((ProgressBar)findViewById(R.id.pb_resource_loading)).setVisibility(VISIBLE);
		listView.setVisibility(GONE);
	}

	@Override
	public com.syvorio.wowreader.bookonline.MainViewBase getView2() {
		return mainView;
	}

	@Override
	public void release() {
		// Saves paging state to the navigator so that loadPageSettings() can restore it after a
		// search.
		activity.getNavigator().setPageNumber(pageIndex);
		activity.getNavigator().setStartCount(mStartCount);
		activity.getNavigator().setSortMode(sortMode);
	}

	@Override
	public void onStarUpdate() {
		// Star changes only need the current rows redrawn.
		if(itemAdapter!=null)itemAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public Object getData() {
		// Exposes the item adapter, whose item map holds the grouped rows.
		return itemAdapter;
	}

	class RetryLoadListener implements Refreshable {

		@Override
		public void refresh() {
			// A reload starts only when the root path is not the empty string.
			if(!"".equals(AppConfig.getRootPath()))
				new HomePageLoadTask().start();
		}

	}
}
