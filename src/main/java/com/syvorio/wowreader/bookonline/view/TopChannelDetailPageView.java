/*
 * Shows one ranked channel's book list inside a parent main view, loading it page by page through
 * DataManager.fetchRankList. On a fresh load, activate starts InitialLoadTask, which fetches page
 * 1 off the UI thread into firstPage and loadError and then passes this view to
 * parentPage.postCallback so onLoaded can fill the list. LoadMoreTask advances pageIndicator,
 * stores nextPage and posts MORE_LOADED_FINISH to mHandler; appendNextPage adds those items.
 * bindView must run before any loading, because parentPage is set there and cleared by deactivate.
 */
package com.syvorio.wowreader.bookonline.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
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
import com.syvorio.wowreader.bookonline.adapter.BaseBookAdapter;
import com.syvorio.wowreader.bookonline.adapter.BookListAdapter;
import com.syvorio.wowreader.bookonline.adapter.BookListItem;
import com.syvorio.wowreader.bookonline.data.BookItem;
import com.syvorio.wowreader.bookonline.data.DataManager;
import com.syvorio.wowreader.bookonline.data.ResultSummary;
import com.syvorio.wowreader.bookonline.ext.CategoryTabHelper;
import com.syvorio.wowreader.bookonline.common.ThousandsFormatter;
import com.syvorio.wowreader.bookonline.observer.UpdateListener;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopChannelDetailPageView extends LinearLayout implements
MainViewController, DataLoadCallback {
	
	
  BookOnlineActivity activity;
  BaseBookAdapter adapter;

  private static final String TAG = "TopChannelDetailPageView";
  private static final int MORE_LOADED_FINISH = 0;
  /**
   * Receives MORE_LOADED_FINISH from LoadMoreTask; a Handler created without a Looper argument
   * binds to the thread constructing this view.
   */
  private Handler mHandler = new MoreLoadingHandler(this);
  private ListView listView;
  private TextView titleText;
  private TextView resultText;
  private ProgressBar resourceLoading;
  private ProgressBar totalLoading;
  private LinearLayout failedLayout;
  private TextView failedMessage;
  private TextView failedAction;

  String pageType;
  MainViewBase parentPage;

  private String category;
  
  // 以下定义与Category有关
  private String currentTopChannel;


  /**
   * Navigator page indicator, read by loadChannelId and written back by release.
   */
  private int channelId = 1;
  /**
   * Last rank-list page requested. LoadMoreTask increments it before each fetch, and deactivate
   * saves it into savedIndicator and then resets it to 1.
   */
  private int pageIndicator = 1;
  private int lastIndicator;
  private int savedIndicator;
  int pendingCount;

  /**
   * Adapters keyed by category name; obtainAdapter is the only place that fills it.
   */
  private Map adapterCache = new HashMap();

  /**
   * Page 1 result, written on a background thread by InitialLoadTask; its total drives the summary
   * text and whether the footer stays.
   */
  private ResultSummary firstPage;
  private ResultSummary nextPage;
  /**
   * Set together with firstPage: true when the result is null or reports a total of 0.
   */
  private boolean loadError;

  // for more item
  private View footerView;
  TextView moreIndicator;
  ProgressBar moreLoading;

  public TopChannelDetailPageView(Context context) {
    super(context);
    Log.v(TAG, "welcome come top 10");
    activity = (BookOnlineActivity) context;
    LayoutInflater inflater = (LayoutInflater) activity
    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.bookonline_top_channel, this, true);

    listView = (ListView) findViewById(R.id.top_channel_list);
    listView.setDividerHeight(0);
    listView.setDivider(null);
    listView.setScrollingCacheEnabled(false);
    listView.setOnItemClickListener(new BookItemClickListener(this));

    inflater = (LayoutInflater) activity
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated with no parent so it can be added to the list as a footer later; its clicks go to
    // RetryLoadClickListener.
    footerView = inflater.inflate(R.layout.more_indicator, null, false);
    moreLoading = (ProgressBar) footerView.findViewById(R.id.more_loading);
    moreIndicator = (TextView) footerView.findViewById(R.id.more_indicator);
    footerView.setOnClickListener(new RetryLoadClickListener(this));

    resourceLoading = (ProgressBar) findViewById(R.id.pb_resource_loading);

    init();
  }

  /**
   * When files is true, shows the list and a summary of the shown count plus firstPage's total, so
   * firstPage must be non-null on that path; otherwise shows the failure panel with errorMessage.
   */
  private void showState(boolean files, boolean url, String errorMessage) {
    if (files) {
      failedLayout.setVisibility(View.GONE);
      listView.setVisibility(View.VISIBLE);
      resultText.setVisibility(View.VISIBLE);
      resultText.setText(activity.getString(R.string.bookonline_show,
          ThousandsFormatter.format(adapter.getCount()))
          + activity.getString(R.string.bookonline_total, ThousandsFormatter
              .format(firstPage.getTotal())));
    } else {
      listView.setVisibility(View.GONE);
      failedLayout.setVisibility(View.VISIBLE);
      failedMessage.setText(errorMessage);
      failedAction.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Returns the cached adapter for the category and creates a BookListAdapter only for "book".
   * Since this is the only put into adapterCache, any other category yields null.
   */
  private BaseBookAdapter obtainAdapter(String category) {
    BaseBookAdapter adapter = (BaseBookAdapter) adapterCache.get(category);
    if ((adapter == null) && ("book".equals(category))) {
      adapter = new BookListAdapter(activity);
      adapterCache.put(category, adapter);
    }
    return (BaseBookAdapter) adapterCache.get(category);
  }

  private void loadChannelId() {
    channelId = activity.getNavigator().getPageIndicator();
  }

  private void init() {
    Log.v(TAG, "initializing...");
    initTitleBar();
    initLoadFailedView();
    resultText = (TextView) findViewById(R.id.bookonline_result);
    totalLoading = (ProgressBar) findViewById(R.id.total_loading);
  }

  private void initTitleBar() {
    titleText = (TextView) findViewById(R.id.title_text);
    Button btn = (Button) findViewById(R.id.title_return_btn);
    btn.setOnClickListener(new CloseButtonClickListener(this));
  }

  private void initLoadFailedView() {
    failedLayout = (LinearLayout) findViewById(R.id.ll_loading_data_failed);
    failedMessage = (TextView) failedLayout
        .findViewById(R.id.load_data_failed_msg);
    failedAction = (TextView) failedLayout
        .findViewById(R.id.load_data_failed_action);
    failedAction.setText(Html
        .fromHtml("<u>" + activity.getString(R.string.setting_network)
            + "</u>"));
    failedAction.setOnClickListener(new NetworkSettingsClickListener(this));
  }

  /**
   * Reads the category, picks its adapter and tells parentPage to show with the current channel as
   * subtitle; parentPage must already be bound. Notify-on-change is switched off, so the adds in
   * refreshAdapter and appendNextPage each end with an explicit notifyDataSetChanged.
   */
  private void loadCategory() {
    if ("book".equals(activity.getNavigator().getCategory())) {
      pageType = "DETAIL_BOOK";
    }
    category = activity.getNavigator().getCategory();
    Log.v(TAG, "category!![" + category + "]");
    adapter = obtainAdapter(category);
    parentPage.onShow();
    parentPage.onSubtitleChanged(currentTopChannel);
    adapter.setNotifyOnChange(false);
  }

  /**
   * Puts the summary and footer into loading mode; disabling footerView keeps it from being
   * clicked again while a page loads.
   */
  final void showLoadingIndicator() {
	    resultText.setVisibility(View.GONE);
	    totalLoading.setVisibility(View.VISIBLE);

    moreIndicator.setVisibility(View.GONE);
    moreLoading.setVisibility(View.VISIBLE);
    footerView.setEnabled(false);
  }

  /**
   * When nextPage has items, wraps each one as a BookListItem with refreshed resource status,
   * updates the summary, re-enables the footer and drops it once the adapter count equals
   * firstPage's total; a total of 45 with 45 loaded items removes it. A null nextPage, or one with
   * a total of 0, shows the failure panel instead.
   */
  final void appendNextPage() {
    if ((nextPage != null) && (nextPage.getTotal() != 0)) {
      List<BookItem> items = nextPage.getItems();
      BookListItem item;
      for (BookItem bookItem : items) {
        item = new BookListItem(bookItem);
        ResourceHelper.refreshResourceStatus(item, activity);
        adapter.add(item);
      }
    	  totalLoading.setVisibility(View.GONE);
      resultText.setVisibility(View.VISIBLE);
      resultText.setText(activity.getString(R.string.bookonline_show,
          ThousandsFormatter.format(adapter.getCount()))
          + activity.getString(R.string.bookonline_total, ThousandsFormatter
              .format(firstPage.getTotal())));
      moreLoading.setVisibility(View.GONE);
      moreIndicator.setVisibility(View.VISIBLE);
      footerView.setEnabled(true);

      if ((adapter.getCount() == firstPage.getTotal())
          && (listView.getFooterViewsCount() != 0)) {
        listView.removeFooterView(footerView);
      }
      adapter.notifyDataSetChanged();

      // Thumbnails load unless the settings flag is on; the default of false means they load.
      if (!activity.getSettingsPrefs().getBoolean(
          "settings_disable_load_thumbnail", false)) {
        activity.getTaskRunner().startLoadItems(adapter);
      }
    } else {
      moreIndicator.setVisibility(View.VISIBLE);
      moreLoading.setVisibility(View.GONE);
      listView.setVisibility(View.GONE);
      failedLayout.setVisibility(View.VISIBLE);
      failedMessage.setText(activity.getString(R.string.get_data_error));
      failedAction.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void bindActivity(BookOnlineActivity activity) {
    this.activity = activity;
    if (adapter != null) {
      adapter.setActivity(activity);
    }
  }

  @Override
  public void bindView(final MainViewBase view) {
    Log.d(TAG,
        activity.getNavigator().getRoute() + " page add to main view!");
    parentPage = view;
    LinearLayout detailLayout = (LinearLayout) view
        .findViewById(R.id.ll_dynamic_view);
    ViewGroup viewGroup = (ViewGroup) this.getParent();
    if (viewGroup != null) {
      viewGroup.removeView(TopChannelDetailPageView.this);
    }
    detailLayout.addView(TopChannelDetailPageView.this);
  }

  @Override
  public void deactivate() {
    savedIndicator = pageIndicator;
    pageIndicator = 1;
    setVisibility(View.GONE);
    activity.getTaskRunner().reset();
    LinearLayout detailLayout = (LinearLayout) parentPage
        .findViewById(R.id.ll_dynamic_view);
    detailLayout.removeView(this);
    parentPage = null;
  }

  @Override
  public void activate() {
    Log.v(TAG, "show Dynamic View");
    this.setVisibility(View.VISIBLE);
    footerView.setEnabled(true);
    titleText.setText(activity.getNavigator().getSubCategory());
    
    if (activity.getNavigator().isBackAllowed()||activity.getNavigator().isFromSearch()) {

	      if (!activity.getNavigator().isRefreshing()) {
	      }
	      
	      // Arriving from search without back navigation re-reads the channel id from the
	      // navigator.
	      if (activity.getNavigator().isFromSearch()&&!activity.getNavigator().isBackAllowed()) {
	    	  loadChannelId();
	      }

      if (activity.getNavigator().isMoreAvailable()) {
        loadCategory();

        // Used here only to set up the loading UI and reset the task runner before the load
        // begins.
        onLoadFailed();
        InitialLoadTask task = new InitialLoadTask();
        task.start(); // 开始加载ResultSummary
      } else {
        pageIndicator = savedIndicator;
      }
    } else {
      Log.v(TAG, "back");
      pageIndicator = savedIndicator;
      footerView.setVisibility(View.VISIBLE);
        if (!activity.getSettingsPrefs().getBoolean(
          "settings_disable_load_thumbnail", false)) {
        activity.getTaskRunner().startLoadItems(adapter);
      }
    }
    
    CategoryTabHelper.selectTab(activity, R.id.toptab);
  }

  @Override
  public void onLoaded() {
    resourceLoading.setVisibility(View.GONE);
    // 核实adapter与firstPage有效性
    if (firstPage != null) {
      // 重刷adapter
      refreshAdapter();

      setVisibility(View.VISIBLE);
      if (loadError) {
        this.showState(false, true, activity
            .getString(R.string.get_data_error));
      } else {
        this.showState(true, false, null);
      }
    	  activity.getNavigator().setRefreshing(false);
    	  Log.d(TAG,
  	              activity.getNavigator().getRoute() + " page load finished!");

      // The footer is added only while fewer items are shown than the total, for example 20 of 45,
      // and is removed at equality. It is adjusted before setAdapter because older ListView
      // versions accept addFooterView only before an adapter is set.
      if (listView.getFooterViewsCount() == 0
          && adapter.getCount() < firstPage.getTotal()) {
        listView.addFooterView(footerView);
      } else if (adapter.getCount() == firstPage.getTotal()) {
        listView.removeFooterView(footerView);
      }

      footerView.setVisibility(View.VISIBLE);
      
      listView.setAdapter(adapter);
    } else {
      this.showState(false, true, activity
          .getString(R.string.get_data_error));
    }
  }

  @Override
  public void onLoadFailed() {
    Log.v(TAG, "setting loading UI");
    failedLayout.setVisibility(View.GONE);
    listView.setVisibility(View.GONE);
    resultText.setVisibility(View.GONE);
    totalLoading.setVisibility(View.VISIBLE);
    activity.getTaskRunner().reset();
    resourceLoading.setVisibility(View.VISIBLE);
    Log.d(TAG,
        activity.getNavigator().getRoute() + " page loading...");
  }

  @Override
  public MainViewBase getView2() {
    return parentPage;
  }

  @Override
  public void release() {
    activity.getNavigator().setPageIndicator(channelId);
  }
  
  /**
   * Replaces the adapter contents with firstPage's items, so firstPage must be non-null, then
   * notifies once because notify-on-change is off.
   */
  public void refreshAdapter() {
	    adapter.clear();
	    
	      List<BookItem> items = firstPage.getItems();
	      for (BookItem bookItem : items) {
	        BookListItem item = new BookListItem(bookItem);
	        ResourceHelper.refreshResourceStatus(item, activity);
	        adapter.add(item);
	      }
	    
	    adapter.notifyDataSetChanged();

	    if (!activity.getSettingsPrefs().getBoolean(
	        "settings_disable_load_thumbnail", false)) {
	      activity.getTaskRunner().startLoadItems(adapter);
	    }
  }

  /**
   * Fetches page 1 in the background. It is registered with the event notifier while it runs, and
   * any update from the notifier cancels it.
   */
  class InitialLoadTask extends AsyncTask<Integer, Void, Integer> implements
      UpdateListener {
    protected Integer fetchInitialPage(Integer... params) {
      category = activity.getNavigator().getCategory();

     
      currentTopChannel = activity.getNavigator().getSubCategory();
      Log.v(TAG,"[mIndicator]"+pageIndicator);
      Log.v(TAG,"[mCurrentTopChannel]"+currentTopChannel);

      // Always requests page 1, whatever pageIndicator holds.
      firstPage = DataManager.getInstance().fetchRankList(category,
          currentTopChannel, 1);
      
      if ((firstPage == null) || (firstPage.getTotal() == 0)) {
        Log.d(TAG,
            category + " page data error!");
        loadError = true;
      } else {
        loadError = false;
      }
      // The callback is posted only if the task was not cancelled and the view is still bound;
      // otherwise the results stay in the fields without a UI update.
      if ((!this.isCancelled()) && (parentPage != null)) {
        activity.getEventNotifier().removeObserver(this);
        parentPage.postCallback(TopChannelDetailPageView.this);
      }
      return 0;
    }

    @Override
    public void onCancelled() {
      activity.getEventNotifier().removeObserver(this);
      super.onCancelled();
    }

    public void start() {
      activity.getEventNotifier().addObserver(this);
      execute(0);
    }

    @Override
    public void update() {
      cancel(true);
    }

    @Override
    protected Integer doInBackground(Integer... param) {
      return fetchInitialPage(param);
    }

  }

  /**
   * Fetches the next page. pageIndicator is incremented first, so starting from 1 it requests page
   * 2, then page 3 on the next run.
   */
  class LoadMoreTask extends AsyncTask<Integer, Void, Integer> implements
      UpdateListener {

    protected Integer fetchNextPage(Integer... params) {
      pageIndicator++;
      category = activity.getNavigator().getCategory();
      currentTopChannel = activity.getNavigator().getSubCategory();
      Log.v(TAG,"[mIndicator]"+pageIndicator);
      Log.v(TAG,"[mCurrentTopChannel]"+currentTopChannel);
      
      nextPage = DataManager.getInstance().fetchRankList(category,
          currentTopChannel, pageIndicator);

      Message msg = Message.obtain();
      msg.what = MORE_LOADED_FINISH;
      // The finish message goes to mHandler only when the task was not cancelled; a cancelled task
      // removes its observer in onCancelled instead.
      if (!this.isCancelled()) {
        activity.getEventNotifier().removeObserver(this);
        mHandler.sendMessage(msg);
      }
      return 0;
    }

    @Override
    protected Integer doInBackground(Integer... param) {
      return fetchNextPage(param);
    }

    public void onCancelled() {
      activity.getEventNotifier().removeObserver(this);
      super.onCancelled();
    }

    public void start() {
      activity.getEventNotifier().addObserver(this);
      execute(0);
    }

    @Override
    public void update() {
      cancel(true);
    }
  }

}
