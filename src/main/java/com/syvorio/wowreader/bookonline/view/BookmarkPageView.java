/*
 * Shows the locally stored book records as a list and loads them off the UI thread. The host calls
 * bindView to attach the page, activate to load or resume it, and deactivate to detach it. In the
 * back-allowed case, activate resets paging and starts a LocalPageLoadTask. That task writes the
 * records into pageData and then, if the page is still attached and the category is unchanged,
 * posts this view back through the host page. onLoaded then parses each record's JSON into adapter
 * rows. Star updates refresh the list, and add or remove notifications go through mHandler as
 * messages.
 */
package com.syvorio.wowreader.bookonline.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.syvorio.wowreader.bookonline.adapter.BookmarkAdapter;
import com.syvorio.wowreader.bookonline.observer.ItemListener;
import com.syvorio.wowreader.bookonline.observer.StarObserver;
import com.syvorio.wowreader.bookonline.local.DownloadRecord;
import com.syvorio.wowreader.bookonline.local.LocalDataManager;
import com.syvorio.wowreader.bookonline.data.BookItem;
import com.syvorio.wowreader.bookonline.online.DataItemBase;
import com.syvorio.wowreader.bookonline.online.ItemFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkPageView extends LinearLayout implements StarObserver,
        ItemListener, MainViewController, DataLoadCallback {

    private static final String TAG = "BookmarkPageView";
    private BookOnlineActivity activity;
    MainViewBase hostPage = null;
    private ListView bookmarkList;
    private LinearLayout failedLayout;
    private TextView failedMessage;
    private TextView failedAction;
    private View emptyView;
    private ProgressBar loadingBar;
    BaseBookAdapter adapter;
    /**
     * Raw list of DownloadRecord objects. The background task writes it and fillAdapter reads it,
     * so it is shared between threads.
     */
    private List pageData = null;
    private String pageTitle;
    private String category;
    /**
     * Category saved by deactivate. It starts null, so the first isStateChanged call always
     * reports a change.
     */
    private String lastCategory;
    private String detailType;
    /**
     * Orientation from the last isStateChanged call that reported a change. 0 matches neither
     * portrait nor landscape, so a first check normally counts as a change.
     */
    int mOrientation = 0;
    int mItemCount;
    private int firstPage = 1;
    int currentPage = 1;
    private int pageOffset = 0;
    int maxPage = 1;
    private boolean needsReload = false;
    /**
     * The two message codes mHandler receives. The delete message carries the matching
     * BookListItem in obj.
     */
    private static final int MSG_RESOURCE_DELETE = 1;
    private static final int MSG_RESOURCE_ADD = 2;

    // Returns true when the orientation or the selected category differs from the last shown state.
    private boolean isStateChanged() {
        int orientation = activity.getResources().getConfiguration().orientation;
        if (mOrientation == orientation
                && activity.getNavigator().getCategory().equals(lastCategory)) {
            return false;
        }
        // The orientation is stored only on a change. lastCategory is not updated here; deactivate
        // updates it.
        mOrientation = orientation;
        return true;
    }

    public BookmarkPageView(Context context) {
        super(context);
        activity = (BookOnlineActivity) context;
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's children become children of this view and the
        // findViewById calls below search this view.
        inflater.inflate(R.layout.bookonline_bookmark_list, this, true);

        loadingBar = (ProgressBar) findViewById(R.id.pb_resource_loading);
        failedLayout = (LinearLayout) findViewById(R.id.ll_loading_data_failed);
        failedMessage = (TextView) failedLayout
                .findViewById(R.id.load_data_failed_msg);
        failedAction = (TextView) failedLayout
                .findViewById(R.id.load_data_failed_action);
        failedAction.setVisibility(GONE);

        init();
    }

    private void init() {
        bookmarkList = (ListView) findViewById(R.id.bookmark_list);
        bookmarkList.setDividerHeight(0);
        bookmarkList.setDivider(null);
        emptyView=findViewById(R.id.text_nobookmark);
        emptyView.setVisibility(GONE);
        bookmarkList.setVisibility(VISIBLE);
        // Registers this view for star updates from the cache helper and for item notifications
        // from the source helper.
        activity.getCacheHelper().addObserver(this);
        activity.getSourceHelper().setListener(this);
    }

    private void setupBookAdapter() {
        // Only the "book" category creates an adapter and sets the title, category and detail
        // type. For any other category the adapter stays as it was, and category stays null after
        // resetState.
        if ("book".equals(activity.getNavigator().getCategory())) {
            adapter = new BookmarkAdapter(activity, this);
            bookmarkList.setAdapter(adapter);
            pageTitle = activity.getString(R.string.my_book);
            category = "book";
            detailType = "LOCAL_DETAIL_BOOK";
        }
        // The result is ignored. The call only records the current orientation.
        isStateChanged();
    }

    private void fillAdapter() {
        // Locks on the adapter so the clear-and-refill sequence is not interleaved with other code
        // that also locks on it.
        synchronized (adapter) {
            adapter.clear();
            // With no data the list is left empty after the clear, and thumbnail and star updates
            // are not started.
            if ((pageData == null)) {
                return;
            }

            List itemList = new ArrayList();
            for (int index = 0; index < pageData.size(); index++) {
                DataItemBase baseItem = null;
                try {
                    baseItem = ItemFactory.getInstance().createItem();
                    baseItem.parseJson(new JSONObject(
                            ((DownloadRecord) pageData.get(index))
                                    .getJsonString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The item is added even when parsing throws, holding whatever parseJson filled in
                // before the error.
                itemList.add(baseItem);
            }
            // Every factory item is cast to BookItem; a different type would fail here with a
            // ClassCastException.
            for (BookItem item : (List<BookItem>) itemList) {
                adapter.add(new BookListItem(item));
            }
            adapter.notifyDataSetChanged();
            // Thumbnail loading runs unless the setting is true; a missing setting counts as
            // false.
            if(!activity.getSettingsPrefs().getBoolean("settings_disable_load_thumbnail",false))
                activity.getTaskRunner().startLoadItems(adapter);
            activity.getCacheHelper().startStarUpdate(this);
            return;
        }
    }

    /**
     * Returns paging to page 1 and clears the title, category and detail type; setupBookAdapter
     * must run afterwards to restore them.
     */
    private void resetState() {
        firstPage = 1;
        currentPage = 1;
        pageOffset = 0;
        maxPage = 1;

        pageTitle = null;
        category = null;
        detailType = null;
    }

    private void notifyAdapterChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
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
    public void bindView(MainViewBase view) {
        Log.d(TAG, activity.getNavigator().getRoute() + " local page add to main view!");
        hostPage = view;
        LinearLayout layout = (LinearLayout) hostPage.findViewById(R.id.ll_dynamic_view);
        // A view can have only one parent, so it is detached from any earlier container before
        // being added to the new host.
        ViewGroup vg = (ViewGroup) getParent();
        if(vg!=null)
            vg.removeView(this);
        layout.addView(this);
    }

    @Override
    public void addItem() {
        Message msg = mHandler.obtainMessage(MSG_RESOURCE_ADD);
        mHandler.sendMessage(msg);
    }

    @Override
    public void deactivate() {
        Log.d(TAG, activity.getNavigator().getRoute() + " page hide!");
        setVisibility(GONE);
        LinearLayout layout = (LinearLayout) hostPage.findViewById(R.id.ll_dynamic_view);
        layout.removeView(this);
        hostPage = null;
        // Stored so the next isStateChanged call can tell whether the navigator switched category
        // while the page was hidden.
        lastCategory = category;
        if (needsReload)
            activity.getCacheHelper().stopStarUpdate();
    }

    @Override
    public void activate() {
        // If the navigator is refreshing, the current page is reloaded as is. Otherwise the paging
        // state is reset and a fresh load starts.
        if (activity.getNavigator().isBackAllowed()) {
            if (activity.getNavigator().isRefreshing()) {
                refresh();
                setVisibility(VISIBLE);
                return;
            }
            resetState();
            setupBookAdapter();
            // Despite its name, onLoadFailed is used here to show the loading bar and reset the
            // task runner before the load begins.
            onLoadFailed();
            new LocalPageLoadTask().start(category);
        } else {
            // Returning without reloading keeps the existing rows; only thumbnail loading
            // restarts.
            isStateChanged();
            if(!activity.getSettingsPrefs().getBoolean("settings_disable_load_thumbnail",false))
                activity.getTaskRunner().startLoadItems(adapter);
        }

        setVisibility(VISIBLE);
        Log.d(TAG, activity.getNavigator().getRoute() + "page show!");
    }

    @Override
    public void onLoaded() {
        loadingBar.setVisibility(GONE);
        fillAdapter();
        // Clears the refreshing flag so the next activate takes the reset path instead of calling
        // refresh again.
        activity.getNavigator().setRefreshing(false);
        Log.d(TAG, activity.getNavigator().getRoute() + " page load finished!");
    }

    @Override
    public void onLoadFailed() {
        // Resets the task runner and shows the spinner; onLoaded hides it again.
        activity.getTaskRunner().reset();
        loadingBar.setVisibility(VISIBLE);
        Log.d(TAG, activity.getNavigator().getRoute() + " page loading...");
    }

    @Override
    public MainViewBase getView2() {
        return hostPage;
    }

    @Override
    public void release() {
    }

    @Override
    public void notifyItem(String type, String id) {
        if (adapter != null) {
            int count = adapter.getCount();
            // Linear scan that stops at the first row whose book type and id both match; duplicate
            // rows after it are not reported.
            for (int i = 0; i < count; i++) {
                BookListItem item = (BookListItem) adapter.getItem(i);
                String itemType = item.getBook().getType();
                String itemId = item.getBook().getId();
                if (type.equals(itemType) && id.equals(itemId)) {
                    // The removal is posted through mHandler, so it runs on the handler's thread
                    // rather than the caller's.
                    Message msg = mHandler.obtainMessage(MSG_RESOURCE_DELETE);
                    msg.obj = item;
                    mHandler.sendMessage(msg);
                    break;
                }
            }
        }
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
        return adapter;
    }

    /**
     * Handler that receives the add and delete messages posted by addItem and notifyItem.
     */
    private Handler mHandler = new BookmarkListUpdateHandler(this);

    public void refresh() {
        // Steps back one page when the last page has become empty. For example, currentPage 3,
        // maxPage 3 and 0 rows loads page 2; page 1 is never decremented.
        if (currentPage == maxPage && adapter.getCount() == 0 && currentPage > 1) {
            currentPage--;
        }
        onLoadFailed();
        new LocalPageLoadTask().start(category);
    }

    class LocalPageLoadTask extends AsyncTask {
        String category;

        protected Integer loadPages(Integer... params) {
            Log.d(TAG, "---------------local page loading thread begin---------------");
            long startTime = System.currentTimeMillis();
            // Runs on the background thread and reads the outer category and currentPage as they
            // are at that moment.
            pageData = LocalDataManager.getInstance().listRecords(activity, BookmarkPageView.this.category, currentPage);
            if (pageData == null) {
                Log.d(TAG, "local category page data error!");
            }
            long endTime = System.currentTimeMillis();
            Log.d(TAG, "---------------local page loading thread end " + "--------------- passed "
                    + (endTime - startTime) + " ms");
            // A null hostPage means the page was deactivated during the load, so the result is
            // dropped.
            if (hostPage != null) {
                // Only report the result if the category has not changed since the task started.
                if (TextUtils.equals(BookmarkPageView.this.category, category))
                    hostPage.postCallback(BookmarkPageView.this);
                else
                    Log.d(TAG, "category changed, mCategoryThread = " + category
                            + ", current = "
                            + BookmarkPageView.this.category);
            }
            return 0;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadPages((Integer[]) params);
        }

        public void start(String category) {
            this.category = category;
            // An AsyncTask can execute only once, so every load creates a new LocalPageLoadTask.
            // The single 0 parameter is not read by loadPages.
            execute(new Integer[]{0});
        }
    }

}
