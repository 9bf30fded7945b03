/*
 * Shows the locally stored books and the active download tasks as two tabbed lists inside a host
 * page. activate decides whether to rebuild: it resets paging, puts the views into a loading state
 * through onLoadFailed and starts a LoadPageTask, which reads records on an AsyncTask worker
 * thread and hands this view back through hostPage.postCallback so onLoaded can fill the
 * downloaded list. The downloading tab is filled from DownloadService tasks, and pause, resume and
 * delete-all act on it. Observer callbacks (addItem, notifyItem, updateDownloadingList) become
 * messages for mHandler instead of touching views directly. bindView must run before deactivate,
 * which relies on hostPage.
 */
package com.syvorio.wowreader.bookonline.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import com.syvorio.wowreader.bookonline.adapter.BaseBookAdapter;
import com.syvorio.wowreader.bookonline.adapter.BookListItem;
import com.syvorio.wowreader.bookonline.adapter.LocalBookAdapter;
import com.syvorio.wowreader.bookonline.download.DownloadTaskInfo;
import com.syvorio.wowreader.bookonline.ext.CategoryTabHelper;
import com.syvorio.wowreader.bookonline.ext.TabSwitcher;
import com.syvorio.wowreader.bookonline.observer.ItemListener;
import com.syvorio.wowreader.bookonline.observer.StarObserver;
import com.syvorio.wowreader.bookonline.observer.UpdateListener;
import com.syvorio.wowreader.bookonline.local.LocalDataManager;
import com.syvorio.wowreader.bookonline.local.DownloadRecord;
import com.syvorio.wowreader.bookonline.online.DataItemBase;
import com.syvorio.wowreader.bookonline.data.BookItem;
import com.syvorio.wowreader.bookonline.online.ItemFactory;
import com.syvorio.wowreader.bookonline.service.downloadservice.DownloadService;
import com.syvorio.wowreader.bookonline.common.ThousandsFormatter;
import com.syvorio.wowreader.bookonline.util.AppConfig;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * init registers this view with the cache helper as a star observer and with the source helper as
 * a listener; the host page drives it through the MainViewController methods.
 */
public class LocalCategoryPageView extends LinearLayout implements ItemListener,
		StarObserver, DataLoadCallback, MainViewController {
	private static final String TAG = "LocalCategoryPageView";
	/**
	 * Returned by formatSize for a size of 0 or less.
	 */
	private static final String UNKNOW = "--";
	/**
	 * Message codes set as Message.what by updateDownloadingList, notifyItem and addItem
	 * respectively.
	 */
	private static final int MSG_UPDATE_DOWNLOADING_ADAPTER = 0;
	private static final int MSG_RESOURCE_DELETE = 1;
	private static final int MSG_RESOURCE_ADD = 2;
	/**
	 * Unit suffixes indexed by how many times formatSize shifted the value right by 10 bits.
	 */
	private static String[] UNIT_LABELS = { "B", "KB", "MB", "GB" };

	BookOnlineActivity activity; // 不能为private

	/**
	 * Set only in deactivate; checkOrientationChanged compares it with the navigator's current
	 * category.
	 */
	private String lastCategory; // 记录上一次显示的栏目
	/**
	 * DownloadRecord list written by LoadPageTask on the worker thread and read by
	 * populateAdapter; null when the last read returned nothing.
	 */
	private List loadedItems = null;
	/**
	 * Starts undefined so the first orientation check reports a change unless the configuration
	 * orientation is itself undefined.
	 */
	int mOrientation = Configuration.ORIENTATION_UNDEFINED;
	/**
	 * Receives the messages built by addItem, notifyItem and updateDownloadingList.
	 */
	private Handler mHandler = new ListUpdateHandler(this);
	private int mStartCount = 1; // 新开始加载数据的index
	private int startPage = 1;// 默认加载的书籍页码
	int lastPage = 1; // 上次刷新的页码
	int pageIndex = 1; // 当前页码
	private int lastOffset = 0;
	int mItemCount;// 书籍的数目

	/**
	 * Null after resetPagination until bindBookAdapter sets it to "book"; it is the key passed to
	 * listRecords and compared by LoadPageTask.
	 */
	private String category; // 当前显示的资源分类

	private ListView downloadedList;
	private ListView downloadingList;

	BaseBookAdapter bookAdapter;
	private ProgressBar loadingProgress; // 加载数据ProgressBar
	private TextView tvDownloadSummary;
	private ProgressBar progressLoading;

	/**
	 * Read by deactivate to decide whether to stop the star update.
	 */
	private boolean needsRefresh = false;

	DownloadingAdapter downloadingAdapter;
	private TextView emptyAlert;

	private TabSwitcher tabSwitcher;
	MainViewBase hostPage;
	Button btnDownloading;
	Button btnDownloaded;
	Button btnPauseAll;
	Button btnResumeAll;
	Button btnDeleteAll;

	public LocalCategoryPageView(Context context) {
		super(context);
		// The context must be a BookOnlineActivity; any other context fails this cast with a
		// ClassCastException.
		this.activity = (BookOnlineActivity) context;

		LayoutInflater mInflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates with attach true into this LinearLayout, so the findViewById calls below search
		// the inflated children.
		mInflater.inflate(R.layout.bookonline_download, this, true);

		// 各项公共UI部件
		loadingProgress = (ProgressBar) findViewById(R.id.pb_resource_loading);
		emptyAlert = (TextView) findViewById(R.id.alert_no_records);

		// init looks up widgets of the inflated layout, so it must run after inflation.
		init();
	}

	/**
	 * Creates the LocalBookAdapter lazily and records "book" as the category only when the
	 * navigator's category is "book"; otherwise category and the adapter keep their previous
	 * values, and the adapter is set on the downloaded list on every call.
	 */
	private void bindBookAdapter() {
		if ("book".equals(activity.getNavigator().getCategory())) {
			if (bookAdapter == null) {
				bookAdapter = new LocalBookAdapter(activity);
			}
			category = "book";
		}
		checkOrientationChanged();
		// 绑定到listview
		downloadedList.setAdapter(bookAdapter);
	}

	/**
	 * 检查当前设备的屏幕方向或当前类别是否有变化
	 * @return 如果屏幕方向或类别有变化，那么返回true，否则返回false
	 */
	private boolean checkOrientationChanged() {
		int orientation = activity.getResources().getConfiguration().orientation;
		// Only mOrientation is updated here; lastCategory changes in deactivate, so a category
		// difference keeps reporting true until the page is deactivated.
		if (mOrientation != orientation
				|| !activity.getNavigator().getCategory().equals(lastCategory)) {
			mOrientation = orientation;
			return true;
		}
		return false;
	}

	@Override
	public void bindActivity(BookOnlineActivity activity) {
		this.activity = activity;
		// The adapter may not exist yet, since the first bindBookAdapter creates it.
		if (bookAdapter != null) {
			bookAdapter.setActivity(activity);
		}
	}

	@Override
	public void bindView(MainViewBase view) {
		Log.d(TAG, activity.getNavigator().getRoute() + " local page add to main view!");
		hostPage = view;
		LinearLayout lay = (LinearLayout) view.findViewById(R.id.ll_dynamic_view);
		// 页面有可能在别的parent底下，先从以前的parent里面移除
		ViewGroup vgParent = (ViewGroup) this.getParent();
		if (vgParent != null) {
			vgParent.removeView(this);
		}
		// Android rejects adding a view that still has a parent, which is why the removal above
		// must come first.
		lay.addView(this);
	}

	@Override
	public void addItem() {
		// Posted rather than handled here so the list change runs on mHandler's thread.
		Message msg = mHandler.obtainMessage(MSG_RESOURCE_ADD);
		mHandler.sendMessage(msg);
	}

	@Override
	public void deactivate() {
		Log.d(TAG, activity.getNavigator().getRoute() + " page hide!");
		setVisibility(GONE);
		// Needs hostPage from bindView; calling deactivate without a prior bindView fails here.
		LinearLayout lay = (LinearLayout) hostPage.findViewById(R.id.ll_dynamic_view);
		lay.removeView(this);
		hostPage = null;
		// Remembered so the next checkOrientationChanged can tell whether the navigator switched
		// category in between.
		lastCategory = category;
		if (needsRefresh) {
			activity.getCacheHelper().stopStarUpdate();
		}
	}

	@Override
	public void activate() {
		Log.d(TAG, "[debug]showDynamicView");
		// When the navigator allows back navigation the page is rebuilt; otherwise the current
		// list is kept and only thumbnail loading restarts.
		boolean shouldReset = activity.getNavigator().isBackAllowed();
		if (shouldReset) {
			boolean hasDataReady = activity.getNavigator().isRefreshing();
			if (hasDataReady) {
				refresh();
				setVisibility(VISIBLE);
				return;
			}
			// 默认从第一页开始显示
			resetPagination();

			boolean shouldLoad = activity.getNavigator().isMoreAvailable();
			if (shouldLoad) {
				bindBookAdapter();
				// Puts the views into the loading state (empty adapter, progress bars shown)
				// before the task starts.
				onLoadFailed();
				new LoadPageTask().start(category);
			}
		} else {
			checkOrientationChanged();
			// Thumbnail loading is skipped when the settings_disable_load_thumbnail preference is
			// true.
			if (!activity.getSettingsPrefs().getBoolean("settings_disable_load_thumbnail", false)) {
				activity.getTaskRunner().startLoadItems(bookAdapter);
			}
		}
		setVisibility(VISIBLE);
		CategoryTabHelper.selectTab(activity, R.id.moretab);
		Log.d(TAG, activity.getNavigator().getRoute() + "page show!");
	}

	@Override
	public void onLoaded() {
		loadingProgress.setVisibility(GONE);
		downloadingList.setVisibility(GONE);

		// Fills bookAdapter from loadedItems; the count checks below depend on it having run.
		populateAdapter();

		if (bookAdapter.getCount() == 0) {
			emptyAlert.setVisibility(VISIBLE);
			emptyAlert.setText(activity.getString(R.string.bookonline_alert_no_records));
		} else {
			downloadedList.setVisibility(VISIBLE);
		}
		// The count comes from the adapter after filtering, so records skipped in populateAdapter
		// are not counted in the summary.
		String result = activity.getString(R.string.bookonline_downloaded,
				ThousandsFormatter.format(bookAdapter.getCount()));

		tvDownloadSummary.setText(result);
		tvDownloadSummary.setVisibility(VISIBLE);
		progressLoading.setVisibility(GONE);

		// 下载页面已经准备就绪，可以直接从切换状态
		activity.getNavigator().setRefreshing(false);
		Log.d(TAG, activity.getNavigator().getRoute() + " page load finished!");
	}

	@Override
	public void onLoadFailed() {
		activity.getTaskRunner().reset();
		bookAdapter.clear();
		if (emptyAlert != null) {
			emptyAlert.setVisibility(GONE);
		}
		tvDownloadSummary.setVisibility(GONE);
		progressLoading.setVisibility(VISIBLE);

		downloadedList.setVisibility(GONE);
		downloadingList.setVisibility(GONE);
		loadingProgress.setVisibility(VISIBLE);

		// Also returns the tab bar to the downloaded tab, which hides pause and resume.
		selectDownloadedTab();

		Log.d(TAG, activity.getNavigator().getRoute() + " page loading...");
	}

	/**
	 * One-shot loader: start registers it with the event notifier and executes it, update cancels
	 * it when the notifier fires, and it unregisters itself whether it finishes or is cancelled.
	 */
	class LoadPageTask extends AsyncTask<Integer, Integer, Integer> implements UpdateListener {
		String categoryName;

		/**
		 * Runs on the AsyncTask worker thread; it writes loadedItems, which the UI thread later
		 * reads, and uses the outer category and pageIndex as they are at that moment.
		 */
		protected Integer loadInBackground(final Integer... params) {
			Log.d(TAG, "---------------local page loading thread begin---------------" + category
					+ "&" + pageIndex);
			long startTime = System.currentTimeMillis();
			loadedItems = LocalDataManager.getInstance().listRecords(activity, category, pageIndex);
			if (loadedItems == null) {
				Log.d(TAG, "local category page data error!");
			}

			Log.d(TAG, "---------------local page loading thread end --------------- passed "
					+ (System.currentTimeMillis() - startTime) + " ms");
			// A cancelled task neither delivers results nor unregisters here; onCancelled does the
			// unregistering.
			if (!isCancelled()) {
				// deactivate clears hostPage, so a result arriving after the page is hidden is
				// dropped.
				if (hostPage != null) {
					// Results are delivered only if the category is unchanged since start; e.g. a
					// task started with null while category is now "book" drops its result.
					if (category.equals(categoryName)) {
						// The host page receives this view as the DataLoadCallback; onLoaded then
						// reads loadedItems.
						hostPage.postCallback(LocalCategoryPageView.this);
					} else {
						Log.d(TAG, "category changed, mCategoryThread = " + categoryName
								+ ", current = " + category);
					}
				}
				activity.getEventNotifier().removeObserver(this);
			}
			return 0;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			return loadInBackground(params);
		}

		public void onCancelled() {
			activity.getEventNotifier().removeObserver(this);
			super.onCancelled();
		}

		/**
		 * @param category
		 */
		public void start(String category) {
			// Registered before execute so an event arriving while loading cancels this task.
			activity.getEventNotifier().addObserver(this);
			this.categoryName = category; // 留下分类信息，用来判断处理时间内切换了分类
			execute(0);
		}

		@Override
		public void update() {
			// cancel(true) may interrupt the worker; isCancelled is checked after the read so the
			// result is not delivered.
			super.cancel(true);
		}
	}

	/**
	 * Rebuilds the downloaded list from loadedItems while holding the adapter's lock. If
	 * loadedItems is null, the list stays empty and startStarUpdate is not called.
	 */
	private void populateAdapter() {
		synchronized (bookAdapter) {
			bookAdapter.clear();
			if (loadedItems != null) {
				List items = new ArrayList();
				for (int i = 0; i < loadedItems.size(); i++) {
					DataItemBase item = null;
					// If the JSON fails to parse, the exception is only printed and the item from
					// createItem is still added.
					try {
						item = ItemFactory.getInstance().createItem();
						item.parseJson(new JSONObject(((DownloadRecord) loadedItems.get(i)).getJsonString()));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.v(TAG, "add item[" + item + "]");
					items.add(item);
				}
				for (DataItemBase dataItem : (List<DataItemBase>) items) {
					// Chapter books (composition 2) are left out of the list.
					if (dataItem.getChapterCount() != 2) {
						bookAdapter.add(new BookListItem(dataItem));
					}
				}
				// Notifies once after all items are added.
				bookAdapter.notifyDataSetChanged();
				if (!activity.getSettingsPrefs().getBoolean("settings_disable_load_thumbnail", false)) {
					activity.getTaskRunner().startLoadItems(bookAdapter);
				}
				// Star updates start only after a non-null record list; deactivate stops them only
				// when needsRefresh is set.
				activity.getCacheHelper().startStarUpdate(this);
			}
		}
	}

	/**
	 * Returns paging to page one and clears category, so the next bindBookAdapter must set it
	 * again before loading.
	 */
	private void resetPagination() {
		mStartCount = 1; // 新开始加载数据的index
		startPage = 1;// 默认加载的书籍页码
		pageIndex = 1; // 当前页码
		lastOffset = 0;
		lastPage = 1; // 上次刷新的页码
		category = null;
	}

	/**
	 * Forces the back-allowed branch of activate so the page is rebuilt.
	 */
	final void refreshCurrentView() {
		Log.d(TAG, "[debug]refreshCurrentView");
		activity.getNavigator().setBackAllowed(true);
		activate();
	}

	/**
	 * Acts on whichever list is visible: the downloaded list asks for confirmation first, while
	 * the downloading list is cleared at once.
	 */
	final synchronized void confirmDelete() {
		if (downloadedList.isShown()) {
			AlertDialog dialog = new AlertDialog.Builder(activity)
					.setTitle(activity.getString(R.string.dialog_title))
					.setPositiveButton(activity.getString(R.string.dialog_button_ok),
							new ClearAllListener(this))
					.setNegativeButton(activity.getString(R.string.dialog_button_cancel),
							new DialogNoOpListener(this)).create();
			// msg_delete_book_confirm receives the adapter count as its format argument.
			dialog.setMessage(String.format(
					activity.getString(R.string.msg_delete_book_confirm), bookAdapter.getCount()));

			dialog.show();
		} else {
			// Removes from the end so the index of the next item never shifts; the loop stops once
			// the adapter is empty.
			while (downloadingAdapter != null && !downloadingAdapter.isEmpty()) {
				DownloadTaskInfo taskInfo = (DownloadTaskInfo) downloadingAdapter
						.getItem(downloadingAdapter.getCount() - 1);
				downloadingAdapter.remove(taskInfo);
				// Each task is removed from the adapter, the download service, disk and the local
				// records, then the book store is notified with status 1 for that type and id.
				activity.getDownloadService().deleteTask(taskInfo);

				String type = taskInfo.getName();
				String bookId = taskInfo.getId();
				String savePath = taskInfo.getSavePath();
				// The task's name serves as the resource type for both the file path and the
				// record key.
				ResourceHelper.deleteFileOrDirectory(AppConfig.getResourceFilePath(type,
						savePath));
				LocalDataManager dataManager = LocalDataManager.getInstance();
				dataManager.removeRecord(type, bookId);
				activity.getBookStore().notifyStatus(type, bookId, 1);
			}
		}
	}

	private void notifyAdapterChanged() {
		if (bookAdapter != null) {
			bookAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Callable from any thread; the list travels in msg.obj and is handed to mHandler.
	 */
	public void updateDownloadingList(List list) {
		Log.v(TAG, "updateDownloadingList!!!![" + list + "]");
		Message msg = Message.obtain();
		msg.what = MSG_UPDATE_DOWNLOADING_ADAPTER;
		msg.obj = list;
		mHandler.sendMessage(msg);
	}

	final void setDownloadingItems(List lst) {
		// Auto-notify is off during the bulk replace so the list redraws once, on the
		// notifyDataSetChanged below, instead of once per clear and add.
		downloadingAdapter.setNotifyOnChange(false);
		downloadingAdapter.clear();

		// An empty list still clears the adapter and shows the no-tasks alert.
		if (lst.size() > 0) {
			for (Object o : lst) {
				downloadingAdapter.add((DownloadTaskInfo) o);
			}
		} else {
			// 显示无任务提示
			emptyAlert.setVisibility(VISIBLE);
			String alertText = activity.getString(R.string.bookonline_alert_no_tasks);
			emptyAlert.setText(alertText);
		}
		// 打开自动刷新
		downloadingAdapter.setNotifyOnChange(true);

		downloadingAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds two 150dp tab buttons in the download_titlebar container; every call adds new
	 * buttons, while tabSwitcher is created only once.
	 */
	private void initTitleBar() {
		TextView textView = (TextView) findViewById(R.id.title);
		textView.setText(R.string.navi_text_download);

		Button returnButton = (Button) findViewById(R.id.title_return_btn);
		returnButton.setOnClickListener(new LocalCategoryFinishClickListener(this));

		LinearLayout actionContainer = (LinearLayout) findViewById(R.id.download_titlebar);
		if (tabSwitcher == null) {
			tabSwitcher = new TabSwitcher(activity, actionContainer);
		}

		// 下载中
		btnDownloading = new Button(activity);
		btnDownloading.setTag("1");
		btnDownloading.setText(R.string.btn_downloading);
		btnDownloading.setTextColor(0xffffffff);
		btnDownloading.setGravity(Gravity.CENTER);
		int leftWidth = ResourceHelper.dpToPx(activity, 150);
		LinearLayout.LayoutParams layoutLeftParameters = new LinearLayout.LayoutParams(leftWidth,
				LayoutParams.FILL_PARENT);
		btnDownloading.setLayoutParams(layoutLeftParameters);
		btnDownloading.setBackgroundResource(R.drawable.titlebar_btn_left_bg);
		btnDownloading.setOnClickListener(new QuinaryActionClickListener(this));
		actionContainer.addView(btnDownloading);

		// 已下载
		btnDownloaded = new Button(activity);
		btnDownloaded.setTag("2");
		btnDownloaded.setText(R.string.btn_downloaded);
		btnDownloaded.setTextColor(0xffffffff);
		btnDownloaded.setGravity(Gravity.CENTER);
		int rightWidth = ResourceHelper.dpToPx(activity, 150);
		LinearLayout.LayoutParams layoutRightParameters = new LinearLayout.LayoutParams(
				rightWidth, LayoutParams.FILL_PARENT);
		btnDownloaded.setLayoutParams(layoutRightParameters);
		// The downloaded tab starts selected, matching init, which hides the downloading list.
		btnDownloaded.setSelected(true);
		btnDownloaded.setBackgroundResource(R.drawable.titlebar_btn_right_bg);
		btnDownloaded.setOnClickListener(new QuaternaryActionClickListener(this));
		actionContainer.addView(btnDownloaded);
	}

	// 初始化上端标题栏
	private void init() {

		// Runs first because selectDownloadedTab and selectDownloadingTab rely on tabSwitcher and
		// the buttons created here.
		initTitleBar();

		tvDownloadSummary = (TextView) findViewById(R.id.local_download);
		progressLoading = (ProgressBar) findViewById(R.id.local_progress);
		downloadedList = (ListView) findViewById(R.id.downloaded_list);
		downloadedList.setDividerHeight(0);
		downloadedList.setDivider(null);
		downloadedList.setScrollingCacheEnabled(false);
		downloadedList.setOnItemClickListener(new DownloadedBookClickListener(this));
		downloadingList = (ListView) findViewById(R.id.downloading_list);
		downloadingList.setDividerHeight(0);
		downloadingList.setDivider(null);
		downloadingList.setScrollingCacheEnabled(false);
		downloadingList.setVisibility(GONE);
		downloadingList.setOnItemClickListener(new DownloadItemClickListener(this));

		btnPauseAll = (Button) findViewById(R.id.download_pause_all);
		btnPauseAll.setOnClickListener(new TertiaryActionClickListener(this));
		btnPauseAll.setVisibility(VISIBLE);
		btnResumeAll = (Button) findViewById(R.id.download_resume_all);
		btnResumeAll.setOnClickListener(new SecondaryActionClickListener(this));
		btnResumeAll.setVisibility(VISIBLE);
		btnDeleteAll = (Button) findViewById(R.id.download_delete_all);
		btnDeleteAll.setOnClickListener(new DeleteAllClickListener(this));
		btnDeleteAll.setVisibility(VISIBLE);

		// Registering last means callbacks can only arrive after all widgets are found.
		activity.getCacheHelper().addObserver(this);
		activity.getSourceHelper().setListener(this);
	}

	/**
	 * Acts only while the downloading list is visible; paused and dead-link tasks are skipped and
	 * every other task is paused.
	 */
	final synchronized void pauseAll() {
		if (downloadingList.isShown() && downloadingAdapter != null
				&& !downloadingAdapter.isEmpty()) {
			for (int i = 0; i < downloadingAdapter.getCount(); i++) {
				DownloadService downloadService = activity.getDownloadService();
				// With no download service every index is skipped and nothing is paused.
				if (downloadService == null || i > downloadingAdapter.getCount() - 1) {
					continue;
				}
				DownloadTaskInfo taskInfo = (DownloadTaskInfo) downloadingAdapter.getItem(i);
				int statusCode = taskInfo.getStatus();

				switch (statusCode) {
				case DownloadTaskInfo.STATUS_PAUSED:
					break;

				case DownloadTaskInfo.STATUS_DEAD_LINK:
					break;

				default:
					downloadService.pauseTask(taskInfo);
					break;
				}
			}
		}
	}

	/**
	 * Only tasks with status 2 or 6, shown as paused and failed in getView, are passed to
	 * resumeTask; all others are left alone.
	 */
	final synchronized void resumeAll() {
		if (downloadingList.isShown() && downloadingAdapter != null
				&& !downloadingAdapter.isEmpty()) {
			for (int i = 0; i < downloadingAdapter.getCount(); i++) {
				DownloadService downloadService = activity.getDownloadService();
				if (downloadService == null || i > downloadingAdapter.getCount() - 1) {
					continue;
				}
				DownloadTaskInfo taskInfo = (DownloadTaskInfo) downloadingAdapter.getItem(i);
				int statusCode = taskInfo.getStatus();

				switch (statusCode) {
				case DownloadTaskInfo.STATUS_PAUSED:
				case DownloadTaskInfo.STATUS_DEAD_LINK:
					downloadService.resumeTask(taskInfo);
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Same sequence as refresh without the page step-back, after first switching to the downloaded
	 * tab.
	 */
	final void reloadDownloaded() {
		selectDownloadedTab();
		bindBookAdapter(); // 绑定到adapter
		onLoadFailed();
		new LoadPageTask().start(category);
	}

	/**
	 * Downloaded tab: only delete-all stays visible; pause and resume are INVISIBLE, so they keep
	 * their layout space.
	 */
	private void selectDownloadedTab() {
		tabSwitcher.onClick(btnDownloaded);
		btnPauseAll.setVisibility(INVISIBLE);
		btnResumeAll.setVisibility(INVISIBLE);
		btnDeleteAll.setVisibility(VISIBLE);
	}

	/**
	 * Hides every downloaded-tab widget, reloads tasks from the service, then shows either the
	 * list or the no-tasks alert.
	 */
	final void showDownloadingTab() {
		selectDownloadingTab();
		tvDownloadSummary.setVisibility(GONE);
		progressLoading.setVisibility(GONE);
		loadingProgress.setVisibility(GONE);
		downloadedList.setVisibility(GONE);
		emptyAlert.setVisibility(GONE);

		loadDownloadingTasks();

		if (downloadingAdapter.getCount() == 0) {
			emptyAlert.setVisibility(VISIBLE);
			String alertText = activity.getString(R.string.bookonline_alert_no_tasks);
			emptyAlert.setText(alertText);
		} else {
			downloadingList.setVisibility(VISIBLE);
		}
		// The adapter is set after filling, so the list reads the complete task set.
		downloadingList.setAdapter(downloadingAdapter);
	}

	/**
	 * Creates the adapter on first use and replaces its contents with DownloadService.getTasks();
	 * the service is not null-checked here.
	 */
	private void loadDownloadingTasks() {
		if (downloadingAdapter == null) {
			downloadingAdapter = new DownloadingAdapter(activity);
		}
		DownloadService downloadService = activity.getDownloadService();
		List list = downloadService.getTasks();
		downloadingAdapter.clear();
		// Unlike setDownloadingItems, auto-notify stays on, so each add notifies the list.
		if (list.size() > 0) {
			for (Object o : list) {
				downloadingAdapter.add((DownloadTaskInfo) o);
			}
		} else {
			// 显示无任务提示
			emptyAlert.setVisibility(VISIBLE);
		}
		activity.getNavigator().setRefreshing(false);
	}

	private void selectDownloadingTab() {
		tabSwitcher.onClick(btnDownloading);
		btnPauseAll.setVisibility(VISIBLE);
		btnResumeAll.setVisibility(VISIBLE);
		btnDeleteAll.setVisibility(VISIBLE);
	}

	public void refresh() {
		// 当前页已无数据时回退到上一页
		if (pageIndex == lastPage && bookAdapter.getCount() == 0 && pageIndex > 1) {
			pageIndex--;
		}
		// category is null after a reset without load (back from a detail page): bind it again.
		bindBookAdapter();
		onLoadFailed();
		new LoadPageTask().start(category);
	}

	/**
	 * isShown is true only if the list and all its ancestors are visible, so a detached page
	 * reports false.
	 */
	public boolean isDownloadingShown() {
		return downloadingList.isShown();
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public Object getData() {
		// Exposes the downloaded-list adapter, which is null before the first bindBookAdapter.
		return bookAdapter;
	}

	@Override
	public MainViewBase getView2() {
		// Null after deactivate until the next bindView.
		return hostPage;
	}

	/**
	 * Caches a downloading row's child views in its tag so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		ImageView statusIcon;
		TextView nameText;
		ProgressBar progressBar;
		TextView percentText;
		TextView speedText;
		Button deleteButton;
	}

	/**
	 * Row adapter for DownloadTaskInfo showing status icon, speed and progress;
	 * loadDownloadingTasks creates it, and it or setDownloadingItems fills it.
	 */
	class DownloadingAdapter extends ArrayAdapter<DownloadTaskInfo> {
		private static final String ZERO_SPEED = "0KB/s";
		private static final String PER_SECOND = "/s";
		final LocalCategoryPageView page = LocalCategoryPageView.this;

		public DownloadingAdapter(Context context) {
			// Resource id 0 because getView inflates its own row layout and never uses
			// ArrayAdapter's default view.
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			ViewHolder holder;
			if (convertView == null) {
				v = LayoutInflater.from(activity).inflate(
						R.layout.bookonline_local_downloading_book_list_item, parent, false);

				holder = new ViewHolder();
				holder.statusIcon = (ImageView) v.findViewById(R.id.iv_down_status);
				holder.nameText = (TextView) v.findViewById(R.id.tv_down_name);
				// 预设部件
				holder.progressBar = (ProgressBar) v.findViewById(R.id.download_progress);
				holder.percentText = (TextView) v.findViewById(R.id.download_percent);
				holder.speedText = (TextView) v.findViewById(R.id.download_speed);
				holder.deleteButton = (Button) v.findViewById(R.id.btn_delete);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}

			DownloadTaskInfo taskInfo = getItem(position);
			// Rebound on every call because a recycled row must act on its current task, not the
			// one it showed before.
			holder.deleteButton.setOnClickListener(new AddBookClickListener(this, taskInfo));

			long downloadSpeed = taskInfo.getSpeed();
			// A speed of 0 shows 0KB/s; otherwise formatSize is used, e.g. 51200 gives 50.0KB/s.
			if (downloadSpeed == 0) {
				holder.speedText.setText(ZERO_SPEED);
			} else {
				String downloadSpeedString = formatSize(taskInfo.getSpeed()) + PER_SECOND;
				holder.speedText.setText(downloadSpeedString);
			}

			// 状态信息
			switch (taskInfo.getStatus()) {
			case DownloadTaskInfo.STATUS_PAUSED:
				holder.speedText.setText(ZERO_SPEED);
				holder.statusIcon.setImageDrawable(activity.getResources().getDrawable(
						R.drawable.down_status_paused));
				break;

			case DownloadTaskInfo.STATUS_DEAD_LINK:
				holder.speedText.setText(ZERO_SPEED);
				holder.statusIcon.setImageDrawable(activity.getResources().getDrawable(
						R.drawable.down_status_failed));
				break;

			default:
				holder.statusIcon.setImageDrawable(activity.getResources().getDrawable(
						R.drawable.down_status_downloading));
				break;
			}
			try {
				String name = taskInfo.getTitle();
				holder.nameText.setText(name);
			} catch (Exception e) {
			}
			// This text shows the downloaded byte count through formatSize, not a percentage.
			holder.percentText.setText(formatSize(taskInfo.getOffset()));
			float totalSize = taskInfo.getTotalSize();
			// E.g. offset 256000 of 1024000 gives 0.25 × 100 = 25; the float division avoids
			// integer truncation to 0.
			int percentProgress = (int) (((float) taskInfo.getOffset() / totalSize) * 100);
			holder.progressBar.setIndeterminate(false);
			holder.progressBar.setMax(100);
			holder.progressBar.setProgress(percentProgress);
			return v;
		}
	}

	@Override
	public void release() {

	}

	/**
	 * Shifts right by 10 bits while the value exceeds 1024, keeping the last pre-shift value in
	 * size for fractional output. Traces: 500 gives "500B"; 1024 gives "1.00KB"; 1536 shifts once
	 * to v 1 with size 1536, giving "1.50KB"; 0 or negative gives "--".
	 */
	private static String formatSize(long size) {
		long v = size;
		int position = 0;
		while (v > 1024) {
			size = v;
			v >>= 10;
			++position;
		}
		// A value from 1000 to 1024 is shown one unit up, e.g. 1000 becomes "0.98KB".
		if (v >= 1000) {
			return String.format("%.2f%s", v / 1024.0, UNIT_LABELS[position + 1]);
		}
		if (v >= 100) {
			return v + UNIT_LABELS[position];
		}
		// Two-digit values take one decimal from the pre-shift size, e.g. 51200 becomes v 50 and
		// "50.0KB".
		if (v >= 10) {
			return String.format("%.1f%s", size / 1024.0, UNIT_LABELS[position]);
		}
		if (v <= 0) {
			return UNKNOW; // 0B 显示未知
		}

		return String.format("%.2f%s", size / 1024.0, UNIT_LABELS[position]);
	}

	@Override
	public void notifyItem(String type, String id) {
		if (bookAdapter != null) {
			for (int i = 0; i < bookAdapter.getCount(); i++) {
				BookListItem item = (BookListItem) bookAdapter.getItem(i);
				String curType = item.getBook().getType();
				String curId = item.getBook().getId();
				if (type.equals(curType) && id.equals(curId)) {
					// 发送消息
					Message msg = mHandler.obtainMessage(MSG_RESOURCE_DELETE);
					msg.obj = item;
					mHandler.sendMessage(msg);
					return;
				}
			}
		}
	}

	@Override
	public void onStarUpdate() {
		notifyAdapterChanged();
	}
}
