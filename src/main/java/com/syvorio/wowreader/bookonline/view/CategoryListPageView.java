/*
 * Shows a list of book sub-categories for the navigator's current category, filtered by one of
 * three title-bar tabs whose index (0, 1 or 2) is kept both here and in the navigator's scroll
 * offset. On activate, loadCategory picks the book adapter and key, onLoadFailed puts the view
 * into its loading state, and a one-shot CategoryLoadTask fetches DataManager data for the tab
 * index in the background. The task posts back to the parent page only if the category key has not
 * changed. onLoaded then fills the book adapter, picks a state from the beyondMax and failure
 * flags, and binds the sub-categories to the list. Clicking a row appends "/CATEGORY_PAGE" to the
 * navigator route. Download progress and star updates reach the view through the observers
 * registered in init.
 */
package com.syvorio.wowreader.bookonline.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.BookOnlineActivity;
import com.syvorio.wowreader.bookonline.NavigationState;
import com.syvorio.wowreader.bookonline.DataLoadCallback;
import com.syvorio.wowreader.bookonline.MainViewBase;
import com.syvorio.wowreader.bookonline.MainViewController;
import com.syvorio.wowreader.bookonline.adapter.BaseBookAdapter;
import com.syvorio.wowreader.bookonline.adapter.BookListItem;
import com.syvorio.wowreader.bookonline.adapter.ColoredBookListAdapter;
import com.syvorio.wowreader.bookonline.data.BookCategory;
import com.syvorio.wowreader.bookonline.data.BookItem;
import com.syvorio.wowreader.bookonline.data.CategoryListData;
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

/**
 * Acts as download and star observer, main-view controller and load callback, so the book store,
 * cache helper and parent page can all drive the same instance.
 */
public class CategoryListPageView extends LinearLayout implements
    DownloadStatusObserver,
    StarObserver,
    MainViewController,
    DataLoadCallback
{

  private static final String TAG = "CategoryListPageView";
  private static final int MSG_UPDATE_LIST = 1;

  BookOnlineActivity activity;

  private ListView categoryListView;
  private CategoryListAdapter categoryAdapter;

  private MainViewBase parentPage;

  
  private String categoryName;
  private String categoryKey;

  private int mItemCount;

  private BaseBookAdapter itemAdapter;
  /**
   * Maps a category name to its BaseBookAdapter; entries are only ever added for "book".
   */
  private Map adapterCache = new HashMap();

  /**
   * Column count from AppConfig, chosen by orientation in updatePageSize and used as the divisor
   * in loadCategory.
   */
  private int pageSize;
  private boolean useAlternateSize = false;
  /**
   * Starts as ORIENTATION_UNDEFINED so the first updatePageSize call always recomputes pageSize.
   */
  private int mOrientation = Configuration.ORIENTATION_UNDEFINED;
  /**
   * Set by activate; deactivate stops star updates only once the page has been shown.
   */
  private boolean wasShown = false;
  /**
   * savedFilter and savedSortMode are copied from the navigator by restoreSavedState and written
   * back by release.
   */
  private int savedFilter = 0;
  private int mStartCount = 1;
  private int savedSortMode = 1;

  private int totalCount = 0;

  private int currentPage = 1;
  private int maxCount = 0;
  /**
   * When both flags are set, updatePageSize's sibling updateLoadState shows the max-count message,
   * because isBeyondMax is checked first.
   */
  private boolean isBeyondMax = false;
  private boolean loadFailed = false;

  /**
   * Category in effect at the last deactivate; updatePageSize skips recomputing when it still
   * matches.
   */
  private String lastCategory = null;

  private ResultSummary pageResult = null;
  /**
   * 0 is the total tab, 1 serial and 2 complete.
   */
  private int selectedTabIndex = 0;
  
  private Button totalTab;
  private Button serialTab;
  private Button completeTab;
  
  private Button selectedTab;
  
  private TextView resultCountView;
  private ProgressBar totalLoadingBar;
  
  private ProgressBar loadingBar;
  private LinearLayout loadFailedLayout;
  private TextView loadFailedMsg;
  private TextView loadFailedAction;
  
  /**
   * Written by CategoryLoadTask on its background thread and handed to categoryAdapter in
   * onLoaded.
   */
  List categoryItems;
  
  /**
   * The context is cast to BookOnlineActivity, so any other Context type throws ClassCastException
   * here.
   */
  public CategoryListPageView(Context context) {
    super(context);
    
    activity = ((BookOnlineActivity) context);
    
    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.bookonline_resource_page, this, true);

    categoryListView = (ListView) findViewById(R.id.category_list);
    categoryListView.setScrollingCacheEnabled(false);
    categoryListView.setDividerHeight(0);
    categoryListView.setDivider(null);
    categoryAdapter = new  CategoryListAdapter(context, activity);
    categoryListView.setOnItemClickListener(new ItemClickListener(this));
    
    loadingBar = (ProgressBar) findViewById(R.id.pb_resource_loading);

    loadFailedLayout = (LinearLayout) findViewById(R.id.ll_loading_data_failed);
    loadFailedMsg = (TextView) loadFailedLayout.findViewById(R.id.load_data_failed_msg);
    loadFailedAction =  (TextView) loadFailedLayout.findViewById(R.id.load_data_failed_action);
    loadFailedAction.setText(Html.fromHtml("<u>" + activity.getString(R.string.setting_network) + "</u>"));
    loadFailedAction.setOnClickListener(new InfoClickListener(this));
    // init looks views up with findViewById, so it must run after the layout is inflated above.
    init();
  }
  
  /**
   * true shows the list and count and hides both failure layout and total spinner; false hides the
   * list, shows the failure layout with text, and toggles only the action link, leaving the count
   * and spinner as they were.
   */
  private void setLoadState(boolean loadStatus, boolean showTryAgain, String text) {
    if (loadStatus) {
      loadFailedLayout.setVisibility(View.GONE);
      categoryListView.setVisibility(View.VISIBLE);
      totalLoadingBar.setVisibility(View.GONE);
      resultCountView.setVisibility(View.VISIBLE);
    } else {
      categoryListView.setVisibility(View.GONE);
      loadFailedLayout.setVisibility(View.VISIBLE);
      loadFailedMsg.setText(text);
      if (showTryAgain) {
        loadFailedAction.setVisibility(View.VISIBLE);
      } else {
        loadFailedAction.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Stores the clicked sub-category name and current tab index in the navigator, then extends the
   * route, so a route "R" becomes "R/CATEGORY_PAGE"; position must be a valid index into
   * categoryAdapter, and parentPage must be bound.
   */
  final void openCategoryPage(int position) {

    activity.getNavigator().setBackAllowed(true);
    activity.getNavigator().setSubCategory(
        categoryAdapter.getItem(position).getName());
    activity.getNavigator().setScrollOffset(
       selectedTabIndex);
    String sRoute = activity.getNavigator().getRoute();
    sRoute = sRoute + "/CATEGORY_PAGE";
    parentPage.navigateTo(sRoute);
  }

  // Only the "book" category gets an adapter created on demand.
  private BaseBookAdapter getOrCreateAdapter(String category) {
    BaseBookAdapter adapter = (BaseBookAdapter) adapterCache.get(category);

    if (adapter == null) {
      if ("book".equals(category)) {
        adapterCache.put(category, new ColoredBookListAdapter(activity));
      }
    }
    // Reading the map again returns the adapter just stored for "book", or null for any other
    // category not yet cached.
    return (BaseBookAdapter) adapterCache.get(category);
  }

  /**
   * Chooses the message by priority, max-count before load error, then re-highlights the tab from
   * the navigator's scroll offset.
   */
  private void updateLoadState() {
    if (isBeyondMax) {
      setLoadState(false, false, activity.getString(R.string.scan_max_count));
    } else if (loadFailed) {
      setLoadState(false, true, activity.getString(R.string.get_data_error));
    } else {
      setLoadState(true, false, null);
    }
    syncSelectedTab();
  }

  /**
   * Returns false without touching pageSize when both orientation and navigator category match the
   * last ones seen. Otherwise it picks columns for landscape or portrait; for any other
   * orientation pageSize keeps its old value, yet mOrientation is updated and true is returned.
   */
  private boolean updatePageSize() {
    int orientation = activity.getResources().getConfiguration().orientation;
    boolean changed = false;
    if (mOrientation == orientation &&
        activity.getNavigator().getCategory().equals(lastCategory)) {
      changed = false;
    } else {
      if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        pageSize = useAlternateSize ? AppConfig.getWallpaperColumnsLand() : AppConfig.getHomeColumnsPort();
      } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        pageSize = useAlternateSize ? AppConfig.getWallpaperColumnsPort() : AppConfig.getCategoryColumnsPort();
      }
      mOrientation = orientation;
      changed = true;
    }
    return changed;
  }

  /**
   * Captures the navigator's sort and view mode so release can put them back later.
   */
  private void restoreSavedState() {
    savedSortMode = activity.getNavigator().getSortType();
    savedFilter = activity.getNavigator().getViewMode();
  }

  /**
   * Tabs are built first, while selectedTabIndex is still 0, so the total tab starts highlighted
   * and the navigator's scroll offset is set to 0.
   */
  private void init() {
    addTitleTabs();
    ((TextView) this.findViewById(R.id.title)).setText(
        R.string.navi_text_channel);
    
    Button btnReturn = (Button) this.findViewById(R.id.title_return_btn);
    btnReturn.setOnClickListener(new ExitClickListener(this));
    
    resultCountView  = (TextView) this.findViewById(R.id.bookonline_result);
    totalLoadingBar = (ProgressBar) this.findViewById(R.id.total_loading);
    
    activity.getBookStore().addObserver(this);
    activity.getCacheHelper().addObserver(this);
  }
  
  /**
   * Each click creates a new task, since an AsyncTask can execute only once; selectTab stores the
   * new index before the task reads it from the navigator.
   */
  class TabClickListener implements OnClickListener{
    @Override
    public void onClick(View v) {
      if (v instanceof Button) {
      }
      selectTab(v);
      onLoadFailed();
      (new CategoryLoadTask()).start(categoryKey);
    }
  }
  
  /**
   * Clears the previous highlight, maps the button to its index, with any button other than serial
   * or complete counting as 0, and writes the index to the navigator before highlighting.
   */
  private void selectTab(View v) {
    if (selectedTab != null){
      selectedTab.setSelected(false);
      selectedTab.setTextColor(Color.WHITE);
    }
    selectedTab = (Button)v;
    if (selectedTab == serialTab) {
      selectedTabIndex = 1;
    } else if (selectedTab == completeTab) {
      selectedTabIndex = 2;
    } else {
      selectedTabIndex = 0;
    }
    
    activity.getNavigator().setScrollOffset(selectedTabIndex);
    
    selectedTab.setSelected(true);
    selectedTab.setTextColor(0xFF81C000);
  }

  /**
   * categoryKey from NavigationState.getNaviTitle is used both as the subtitle and as the key that
   * CategoryLoadTask compares. The column count uses integer division, so 12 items over a pageSize
   * of 5 gives 2. Turning off notify-on-change lets populateItems add rows without a refresh per
   * row.
   */
  private void loadCategory() {
    categoryName = activity.getNavigator().getCategory();
    Log.v(TAG, "category!![" + categoryName + "]");
    itemAdapter = getOrCreateAdapter(categoryName);
    categoryKey = NavigationState.getNaviTitle(categoryName);
    updatePageSize();
    parentPage.onShow();
    parentPage.onSubtitleChanged(categoryKey);
    itemAdapter.setColumnCount(mItemCount / pageSize);
    itemAdapter.setNotifyOnChange(false);
  }

  /**
   * Synchronized so two callbacks cannot interleave clear and add on the shared adapter.
   */
  private synchronized void populateItems() {
    itemAdapter.clear();
    if (pageResult == null) {
      mStartCount = 0;
      totalCount = 0;
    } else {
      // An empty total with a non-zero page count means the result exceeded the maximum.
      if (pageResult.getTotal() == 0) {
        // In that case the page value is kept as maxCount and the adapter stays empty because of
        // the early return.
        maxCount = pageResult.getPage();
        if (maxCount != 0) {
          isBeyondMax = true;
          Log.d(TAG, activity.getNavigator().getRoute() + "|| total count ============ 0, beyond max number! max count = " + maxCount);
          return;
        }
      }
      totalCount = pageResult.getTotal();
      isBeyondMax = false;
      // Converts the zero-based start to one-based, so a start of 0 becomes 1.
      mStartCount = pageResult.getStartCount() + 1;
      for (Object obj : pageResult.getItems()) {
        BookItem item = (BookItem) obj;
        BookListItem bookItem = new BookListItem(item);
        ResourceHelper.refreshResourceStatus(bookItem, activity);
        itemAdapter.add(bookItem);
      }
      // A single notify after the loop, since loadCategory disabled per-add notification.
      itemAdapter.notifyDataSetChanged();
      if (!activity.getSettingsPrefs().getBoolean(
          "settings_disable_load_thumbnail", false)) {
        activity.getTaskRunner().startLoadItems(itemAdapter);
      }
      
      // Stops observing the cache helper once a result has been shown.
      activity.getCacheHelper().removeObserver(this);
    }
  }
  
  /**
   * Builds three buttons tagged "1", "2" and "3" with left, middle and right backgrounds; the
   * value held in padding is used as each button's 100dp width.
   */
  private void addTitleTabs(){
    LinearLayout  tabLayout =
        (LinearLayout) this.findViewById(R.id.common_titlebar);
    totalTab = new Button(activity);
    totalTab.setTag("1");
    totalTab.setText(R.string.total_books_label);
    totalTab.setTextColor(Color.WHITE);
    totalTab.setGravity(Gravity.CENTER);
    int padding = ResourceHelper.dpToPx(activity, 100);
    LinearLayout.LayoutParams layoutParams =
        new LinearLayout.LayoutParams(padding,ViewGroup.LayoutParams.MATCH_PARENT);
    totalTab.setLayoutParams(layoutParams);
    totalTab.setBackgroundResource(R.drawable.titlebar_btn_left_bg);
    totalTab.setOnClickListener(new TabClickListener());
    tabLayout.addView(totalTab);
    if (selectedTabIndex == 0) {
      selectTab(totalTab);
    }
    
    serialTab = new Button(activity);
    serialTab.setTag("2");
    serialTab.setText(R.string.serial_books_label);
    serialTab.setTextColor(Color.WHITE);
    serialTab.setGravity(Gravity.CENTER);
    padding = ResourceHelper.dpToPx(activity, 100);
    layoutParams = new LinearLayout.LayoutParams(padding,ViewGroup.LayoutParams.MATCH_PARENT);
    serialTab.setLayoutParams(layoutParams);
    serialTab.setBackgroundResource(R.drawable.titlebar_btn_mid_bg);
    serialTab.setOnClickListener(new TabClickListener());
    tabLayout.addView(serialTab);
    if (selectedTabIndex == 1) {
      selectTab(serialTab);
    }
    
    completeTab = new Button(activity);
    completeTab.setTag("3");
    completeTab.setText(R.string.complete_books_label);
    completeTab.setTextColor(Color.WHITE);
    completeTab.setGravity(Gravity.CENTER);
    padding = ResourceHelper.dpToPx(activity, 100);
    layoutParams = new LinearLayout.LayoutParams(padding,ViewGroup.LayoutParams.MATCH_PARENT);
    completeTab.setLayoutParams(layoutParams);
    completeTab.setBackgroundResource(R.drawable.titlebar_btn_right_bg);
    completeTab.setOnClickListener(new TabClickListener());
    tabLayout.addView(completeTab);
    if (selectedTabIndex == 2) {
      selectTab(completeTab);
    }
  }
   /**
    * Any offset other than 0 or 1 selects the complete tab; selectTab then writes the resulting
    * index back to the navigator.
    */
   private void syncSelectedTab(){
     selectedTabIndex = activity.getNavigator().getScrollOffset();
     if (selectedTabIndex == 0) {
       selectTab(totalTab);
     } else if (selectedTabIndex == 1) {
       selectTab(serialTab);
     } else {
       selectTab(completeTab);
     }
   }
   
   /**
    * One-shot background load; requestedCategory records the key at start so a result for an
    * outdated category can be dropped.
    */
   class CategoryLoadTask extends AsyncTask<Integer, DataLoadCallback, Integer>
   implements UpdateListener {
  private String requestedCategory;

   /**
    * Fetches sub-categories for the navigator's tab index and sets loadFailed when no data
    * returns. It posts this view back to the parent page only when not cancelled, the parent is
    * bound and categoryKey still equals the requested key. The return value is always 0.
    */
   protected Integer loadCategoryData(Integer... params) {
      Log.d(TAG, activity.getNavigator().getRoute() + "--------------- page loading thread begin---------------");
      long t1 = System.currentTimeMillis();
      selectedTabIndex = activity.getNavigator().getScrollOffset();
      CategoryListData data = DataManager.getInstance().getCategoryListData(selectedTabIndex);
      if (data != null) {
        categoryItems = data.getSubCategories();
        loadFailed = false;
      } else {
        loadFailed = true;
      }
      long t = System.currentTimeMillis() - t1;
      Log.d(TAG, activity.getNavigator()
          .getRoute() + "--------------- page loading thread end---------------" + " passed " + t + " ms");
      if (!isCancelled() && parentPage != null) {
        if (categoryKey.equals(requestedCategory)) {
          parentPage.postCallback(CategoryListPageView.this);
        } else {
          Log.d(TAG, "category changed, mCategoryThread = " + requestedCategory + ", current = " + categoryKey);
        }
        activity.getEventNotifier().removeObserver(this);
      }
      return 0;
    }

    @Override
    protected Integer doInBackground(Integer... params) {
      return loadCategoryData(params);
    }
    
   @Override
   public void onCancelled() {
      activity.getEventNotifier().removeObserver(this);
      super.onCancelled();
    }
   
    /**
     * Registers as an event observer before executing, so an event during the load calls update
     * and cancels the task.
     */
    public void start(String category) {
      activity.getEventNotifier().addObserver(this);
      requestedCategory = category;
      execute(new Integer[]{ 0 });
    }
    
    @Override
    public void update() {
      cancel(true);
    }
  }
  
  @Override
  public void bindActivity(BookOnlineActivity activity) {
    this.activity = activity;
    if (itemAdapter != null) {
      itemAdapter.setActivity(activity);
    }
  }

  /**
   * Removes the view from any former parent first, because addView throws IllegalStateException
   * for a view that already has one.
   */
  @Override
  public void bindView(MainViewBase view) {
    Log.d(TAG, activity.getNavigator().getRoute() + " page add to main view!");
    parentPage = view;
    LinearLayout  resourcePageLayout =
        (LinearLayout) parentPage.findViewById(R.id.ll_dynamic_view);
    ViewGroup parent = (ViewGroup) getParent();
    if (parent != null) {
      parent.removeView(this);
    }
    resourcePageLayout.addView(this);
  }

  @Override
  public void onStatusChanged(String type, String id, int percent) {

    if (itemAdapter != null) {
      int count = itemAdapter.getCount();
      BookListItem item;
      for (int i = 0; i < count; ++i) {
        item = (BookListItem) itemAdapter.getItem(i);
        if (item != null && type.equals(item.getBook().getType())
            && id.equals(item.getBook().getId())) {
          item.setProgress(percent);
          refreshAdapter();
          break;
        }
      }
    }
  }

  private void refreshAdapter() {
    if (itemAdapter != null) {
      itemAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Needs parentPage bound, as it removes the view from the parent's dynamic container before
   * clearing it. Saving categoryName lets the next updatePageSize skip recomputing for the same
   * category.
   */
  @Override
  public void deactivate() {
    Log.d(TAG, categoryName + " page hide!");
    this.setVisibility(GONE);
    activity.getTaskRunner().reset();
    LinearLayout  resourcePageLayout =
        (LinearLayout) parentPage.findViewById(R.id.ll_dynamic_view);
    resourcePageLayout.removeView(this);
    parentPage = null;
    lastCategory = categoryName;
    if (wasShown) {
      activity.getCacheHelper().stopStarUpdate();
    }
  }

  /**
   * A full reload runs when back navigation is allowed or the page comes from search, and saved
   * modes are restored only for search without back. Otherwise the existing adapter is reused, and
   * only the page size and thumbnail loading are refreshed.
   */
  @Override
  public void activate() {
    activity.getNavigator().setMoreAvailable(true);
    syncSelectedTab();
    if (activity.getNavigator().isBackAllowed() ||
        activity.getNavigator().isFromSearch()) {
      if (!activity.getNavigator().isRefreshing()) {
      }
      if (activity.getNavigator().isFromSearch() &&
          !activity.getNavigator().isBackAllowed()) {
        restoreSavedState();
      }
      loadCategory();
      onLoadFailed();
      (new CategoryLoadTask()).start(categoryKey);
    } else {
      updatePageSize();
      if (!activity.getSettingsPrefs().getBoolean(
          "settings_disable_load_thumbnail", false)) {
        activity.getTaskRunner().startLoadItems(itemAdapter);
      }
    }
    wasShown = true;
    this.setVisibility(VISIBLE);
    CategoryTabHelper.selectTab(activity, R.id.categorytab);
    Log.d(TAG, activity.getNavigator().getRoute() + " page show!");
  }

  @Override
  public void onLoaded() {
    populateItems();
    loadingBar.setVisibility(View.GONE);
    resultCountView.setVisibility(View.VISIBLE);
    totalLoadingBar.setVisibility(View.GONE);
    categoryListView.setVisibility(View.VISIBLE);
    updateLoadState();
    activity.getNavigator().setRefreshing(false);
    Log.d(TAG, activity.getNavigator().getRoute() + " page load finished!");
    categoryAdapter.setItems(categoryItems);
    String text = activity.getString(R.string.bookonline_category,
        ThousandsFormatter.format(categoryAdapter.getCount()));
    resultCountView.setText(text);
    categoryListView.setAdapter(categoryAdapter);
  }

  @Override
	public void onLoadFailed() {
    syncSelectedTab();
    loadFailedLayout.setVisibility(View.GONE);
    activity.getTaskRunner().reset();
    categoryListView.setVisibility(View.VISIBLE);
    resultCountView.setVisibility(View.GONE);
    totalLoadingBar.setVisibility(View.VISIBLE);
    loadingBar.setVisibility(View.GONE);
    Log.d(TAG, activity.getNavigator().getRoute() + " page loading...");
  }
  
  @Override
  public MainViewBase getView2() {
    return parentPage;
  }

  @Override
  public void release() {
    activity.getNavigator().setSortType(savedSortMode);
    activity.getNavigator().setViewMode(savedFilter);
  }

  Handler mHandler = new CategoryOpenHandler(this);
  

  @Override
  public void onStarUpdate() {
    refreshAdapter();
  }
  
  /**
   * items stays null until setItems, so getCount reports 0 before the first load.
   */
  class CategoryListAdapter extends BaseAdapter{
    private BookOnlineActivity activity = null;
    List items;
    CategoryListAdapter(Context context, BookOnlineActivity act){
      this.activity = act;
    }
    
    @Override
    public int getCount() {
      return items != null ? items.size() : 0;
    }
  
    @Override
    public long getItemId(int position) {
      return position;
    }
  
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      View v = null;
      ItemViewHolder holder = null;
      LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
          Context.LAYOUT_INFLATER_SERVICE);
  
      if (convertView == null) {
        v = inflater.inflate(R.layout.bookonline_categorylist_special, parent, false);
        holder = new ItemViewHolder();
        holder.titleView = (TextView)v.findViewById(R.id.book_title);
        v.setTag(holder);
      } else {
        v = convertView;
        holder = (ItemViewHolder) v.getTag();
      }
  
      BookCategory category = (BookCategory) items.get(position);
      if (category != null) {
        holder.titleView.setText(category.getName());
      }
  
      return v;
    }
  
    public void setItems(List items){
      this.items = items;
    }
  
    class ItemViewHolder {
      TextView titleView;
      TextView summaryView;
    }
    
    @Override
    public BookCategory getItem(int position) {
      return (BookCategory) items.get(position);
    }
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public Object getData() {
    return itemAdapter;
  }
}
