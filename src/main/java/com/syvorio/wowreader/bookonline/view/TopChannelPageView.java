/*
 * Shows a list of top channels inside a host page and opens a channel's detail route when a row is
 * clicked. activate() puts the view into its loading state and starts LoadTopTask, which fetches
 * channel data from DataManager off the UI thread and stores the list and a failure flag in this
 * view's fields. It then hands the view to the host page's postCallback, after which onLoaded
 * switches between the list and the failure panel and fills the adapter. While the task runs it
 * listens on the activity's event notifier, and any notification cancels it. bindView must run
 * before openTopDetail or deactivate, because both use the host page it stores.
 */
package com.syvorio.wowreader.bookonline.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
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
import com.syvorio.wowreader.bookonline.DataLoadCallback;
import com.syvorio.wowreader.bookonline.MainViewBase;
import com.syvorio.wowreader.bookonline.MainViewController;
import com.syvorio.wowreader.bookonline.adapter.BaseBookAdapter;
import com.syvorio.wowreader.bookonline.data.DataManager;
import com.syvorio.wowreader.bookonline.data.NavigationItem;
import com.syvorio.wowreader.bookonline.data.TopChannelListData;
import com.syvorio.wowreader.bookonline.observer.UpdateListener;
import com.syvorio.wowreader.bookonline.ext.CategoryTabHelper;
import com.syvorio.wowreader.bookonline.common.ThousandsFormatter;

import java.util.List;

public class TopChannelPageView extends LinearLayout implements MainViewController, DataLoadCallback {

    /**
     * Row adapter over the loaded channel list; each row shows only the item's name in the
     * book_title view.
     */
    class TopChannelAdapter extends BaseAdapter {
        
        class ViewHolder {
            TextView titleView;
        }

        public TopChannelAdapter() {
        }

        public TopChannelAdapter(BookOnlineActivity activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            // A list that has not been set yet counts as empty, so the ListView shows no rows
            // before the first load.
            return items == null ? 0 : items.size();
        }

        @Override
        public NavigationItem getItem(int position) {
            // The list is raw, so each element is cast to NavigationItem.
            return (NavigationItem) items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Only swaps the reference and does not notify observers; onLoaded calls setAdapter right
         * after this, which makes the ListView read the new count.
         */
        public void setItems(List items) {
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Standard view recycling: a new row is inflated and its holder kept as the tag, and
            // recycled rows reuse the cached TextView instead of searching again.
            if (convertView==null) {
              view = inflater.inflate(R.layout.bookonline_categorylist_special, parent, false);
              holder = new ViewHolder();
              holder.titleView = (TextView)view.findViewById(R.id.book_title);
              view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }
 
            NavigationItem item = getItem(position);
            if(item!=null){
                if(holder.titleView!=null){
                    holder.titleView.setText(item.getName());
                }

            }
            return view;
        }

        private BookOnlineActivity activity;
        private List items;
    }

    class LoadTopTask extends AsyncTask<Integer, Integer, Integer> implements UpdateListener {

        /**
         * Registers as an observer before execute so that a notification arriving during the load
         * cancels it; the argument 0 is not read by loadData.
         */
        public void start() {
            activity.getEventNotifier().addObserver(this);
            execute(0);
        }

        protected Integer loadData(Integer... params) {
            Log.v(TAG, "loading data...");
            // Runs on the AsyncTask background thread and writes outer fields that onLoaded reads
            // later.
            topChannelData = DataManager.getInstance().getTopChannels();
            // A null result marks a failure and leaves items holding whatever the previous load
            // stored.
            if (topChannelData != null) {
                items = topChannelData.getChannels();
                loadFailed = false;
            }else{
                loadFailed = true;
            }
            
            // A cancelled task or an unbound page gets no callback; on the normal path the
            // observer is removed here, and on cancellation onCancelled removes it.
            if (!isCancelled() && parentPage != null) {
                activity.getEventNotifier().removeObserver(this);
                parentPage.postCallback(TopChannelPageView.this);
            }
            
            return 0;
        }

        
        @Override
		protected Integer doInBackground(Integer... params) {
        	return loadData(params);
		}

		@Override
        public void onCancelled() {
            activity.getEventNotifier().removeObserver(this);
            super.onCancelled();
        }
        

        @Override
        public void update() {
            cancel(true);
        }
    }

    public TopChannelPageView(Context context) {
        super(context);
        Log.v(TAG, "welcome to top channel!");
        // The context must be a BookOnlineActivity; it is stored first because init and
        // initFailedView read strings and services from it.
        activity = (BookOnlineActivity) context;

        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bookonline_top_channel, this, true);
        channelList = (ListView) findViewById(R.id.top_channel_list);
        // Turns off the scrolling cache and removes dividers so rows sit flush.
        channelList.setScrollingCacheEnabled(false);
        channelList.setDividerHeight(0);
        channelList.setDivider(null);
        channelList.setOnItemClickListener(new TopChannelItemClickListener(this));
        topAdapter = new TopChannelAdapter(activity);
        
        loadingBar = (ProgressBar)findViewById(R.id.pb_resource_loading);
        init();
    }

    /**
     * show=true reveals the list and hides the progress bar and failure panel; show=false hides
     * the list, shows msg in the failure panel and shows the network-settings link only when retry
     * is true.
     */
    private void showLoadResult(boolean show, boolean retry, String msg) {
        if (show) {
            failedLayout.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
            channelList.setVisibility(View.VISIBLE);
        } else {
            loadingBar.setVisibility(View.GONE);
            channelList.setVisibility(View.GONE);
            failedLayout.setVisibility(View.VISIBLE);

            failedMessage.setText(msg);
            if (retry) {
                failedAction.setVisibility(View.VISIBLE);
            } else {
                failedAction.setVisibility(View.GONE);
            }

        }
    }

    /**
     * pos is the clicked row. The row's name becomes the navigator's sub-category and "/TOP" is
     * appended to the current route, so a route "/books" becomes "/books/TOP". parentPage must be
     * bound.
     */
    final void openTopDetail(int pos) {
        Log.v(TAG, "top[" + pos + "]display the top detail");
        activity.getNavigator().setBackAllowed(true);
        activity.getNavigator().setSubCategory(topAdapter.getItem(pos).getName());
        String uri = activity.getNavigator().getRoute() + "/TOP";
        parentPage.navigateTo(uri);
    }
    
    private void loadSortMode(){
    	// Copies the navigator's sort mode so release() can write it back later.
    	sortMode = activity.getNavigator().getSortMode();
    }

    private void init() {
        Log.v(TAG, "initializing...");
        initFailedView();

        resultText = (TextView) findViewById(R.id.bookonline_result);
        totalLoading = (ProgressBar) findViewById(R.id.total_loading);

        Button closeBtn = (Button) findViewById(R.id.title_return_btn);
        closeBtn.setOnClickListener(new TopChannelCloseClickListener(this));
    }

    private void initFailedView() {
        failedLayout = (LinearLayout) findViewById(R.id.ll_loading_data_failed);
        failedMessage = (TextView) failedLayout.findViewById(R.id.load_data_failed_msg);
        failedAction = (TextView) failedLayout.findViewById(R.id.load_data_failed_action);
        // Wraps the settings label in <u> so Html.fromHtml renders it underlined, like a link.
        failedAction.setText(Html.fromHtml("<u>"
                + activity.getString(R.string.setting_network) + "</u>"));
        failedAction.setOnClickListener(new OwnerActionClickListener(this));
    }
    
    // callback functions
    @Override
    public void bindActivity(BookOnlineActivity activity) {
        this.activity = activity;
        // bookList is only updated when it is non-null.
        if (bookList != null) {
            bookList.setActivity(activity);
        }
    }

    @Override
    public void bindView(MainViewBase parentPage) {
        Log.d(TAG, activity.getNavigator().getRoute() + " page add to main view!");
        // Stored so the load callback, openTopDetail and deactivate can reach the host page.
        this.parentPage = parentPage;
        LinearLayout mainView = (LinearLayout) parentPage.findViewById(R.id.ll_dynamic_view);
        ViewGroup viewGroup = (ViewGroup) getParent();
        // A view may have only one parent, and addView throws if this view is still attached
        // elsewhere, so it is detached first.
        if (null != viewGroup) {
            viewGroup.removeView(this);
        }
        mainView.addView(this);
    }

    @Override
    public void deactivate() {
        Log.d(TAG, "top channel page hide!");
        this.setVisibility(View.GONE);
        // Resets the activity's task runner, detaches from the dynamic container and clears
        // parentPage, so a later load skips its callback.
        activity.getTaskRunner().reset();
        LinearLayout dynamicView = (LinearLayout) parentPage
                .findViewById(R.id.ll_dynamic_view);
        dynamicView.removeView(this);
        this.parentPage = null;
    }

    @Override
    public void activate() {
        Log.v(TAG, "show Dynamic View");

        activity.getNavigator().setMoreAvailable(true);

        this.setVisibility(View.VISIBLE);
        // A load starts only when back navigation is allowed or the page was reached from search;
        // otherwise activate only shows the view and selects the tab.
        if (activity.getNavigator().isBackAllowed()
                || activity.getNavigator().isFromSearch()) {
            if (!activity.getNavigator().isRefreshing()) {
            }
            // The sort mode is captured only for a search entry without back navigation; otherwise
            // sortMode keeps its previous value.
            if(activity.getNavigator().isFromSearch() && !activity.getNavigator().isBackAllowed()){
            	loadSortMode();
            }
            // Shows the loading indicators before the task starts.
            onLoadFailed();

            LoadTopTask loadAsync = new LoadTopTask();
            loadAsync.start();
        }
        
        CategoryTabHelper.selectTab(activity, R.id.toptab);
    }

    @Override
    public void onLoaded() {
        // The failure message comes with the retry link; on success the list is shown with no
        // message.
        if (loadFailed) {
            showLoadResult(false, true, activity.getString(R.string.get_data_error));
        } else {
            showLoadResult(true, false, null);
        }

        Log.d(TAG, activity.getNavigator().getRoute() + " page load finished!");
        this.setVisibility(View.VISIBLE);
        resultText.setVisibility(loadFailed ? View.GONE : View.VISIBLE);
        totalLoading.setVisibility(View.GONE);
        activity.getNavigator().setRefreshing(false);

        // set channel list
        topAdapter.setItems(items);

        // The header count is topAdapter.getCount() passed through ThousandsFormatter; after a
        // failed load items still holds the previous list, but the header is hidden.
        resultText.setText(activity.getString(R.string.bookonline_tops,
                ThousandsFormatter.format(topAdapter.getCount())));
        channelList.setVisibility(loadFailed ? View.GONE : View.VISIBLE);
        channelList.setAdapter(topAdapter);
        
    }

    @Override
    public void onLoadFailed() {
        // Puts the page into its loading state: the result text, failure panel and list are
        // hidden, and both progress bars are shown.
        Log.v(TAG, "setting loading UI");
        resultText.setVisibility(View.GONE);
        totalLoading.setVisibility(View.VISIBLE);
        failedLayout.setVisibility(View.GONE);
        channelList.setVisibility(View.GONE);
        activity.getTaskRunner().reset();
        
        loadingBar.setVisibility(View.VISIBLE);
        
        Log.d(TAG, activity.getNavigator().getRoute() + " page loading...");
    }

    @Override
    public MainViewBase getView2() {
        return this.parentPage;
    }

    @Override
    public void release() {
    	// Writes back the sort mode, which is 1 unless loadSortMode ran during an activate.
    	activity.getNavigator().setSortMode(sortMode);
    }

    private TopChannelAdapter topAdapter;
    private LinearLayout failedLayout;
    private ProgressBar totalLoading;
    private TextView failedMessage;
    private TextView failedAction;
    private TextView resultText;

    private MainViewBase parentPage;
    private ListView channelList;

    BookOnlineActivity activity;

    private BaseBookAdapter bookList;
    private List items;
    private TopChannelListData topChannelData;
    /**
     * Written by LoadTopTask and read by onLoaded to choose the success or failure layout.
     */
    private boolean loadFailed;
    private int sortMode = 1;
    private ProgressBar loadingBar;

    private static final int TOP_CHANNEL_LOAD_FINISH = 1;
    Handler mHandler = new TopChannelOpenHandler(this);
    private static final String TAG = "TopChannelPageView";

}
