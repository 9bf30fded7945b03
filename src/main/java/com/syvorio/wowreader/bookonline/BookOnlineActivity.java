/*
 * Hosts a portrait-only screen whose content is a MainViewBase that renders "/"-rooted route
 * strings kept in a NavigationState, plus a bottom popup menu for favorites, downloads and
 * settings. onCreate measures the display, resolves the media root, binds DownloadService, builds
 * the view and the popup, and registers the media and network receivers; onDestroy undoes these
 * steps. navigateTo and onBackPressed change the route and ask pageView to render it, and onResume
 * renders whatever route is current. Listeners added through addLifecycleListener get each
 * lifecycle callback forwarded, and the flags resumed, needRefresh and firstNetworkEvent are
 * shared with NetworkStatusReceiver to decide when a page is refreshed.
 */
package com.syvorio.wowreader.bookonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.solvefen.ActivityStats;
import com.syvorio.sysprop.StorageUtils;
import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.api.ApiConfig;
import com.syvorio.wowreader.bookonline.api.BackgroundTask;
import com.syvorio.wowreader.bookonline.api.HttpUtil;
import com.syvorio.wowreader.bookonline.api.ThumbnailDownloader;
import com.syvorio.wowreader.bookonline.data.DataManager;
import com.syvorio.wowreader.bookonline.download.DownloadListener;
import com.syvorio.wowreader.bookonline.download.DownloadManager;
import com.syvorio.wowreader.bookonline.ext.CategoryTabHelper;
import com.syvorio.wowreader.bookonline.ext.TabBar;
import com.syvorio.wowreader.bookonline.local.LocalDataManager;
import com.syvorio.wowreader.bookonline.local.ResourceOperation;
import com.syvorio.wowreader.bookonline.media.MediaIntentFilters;
import com.syvorio.wowreader.bookonline.media.NetworkReceiverFilter;
import com.syvorio.wowreader.bookonline.observer.DownloadStatusObservable;
import com.syvorio.wowreader.bookonline.observer.ItemDelegate;
import com.syvorio.wowreader.bookonline.observer.ResourceStarObservable;
import com.syvorio.wowreader.bookonline.observer.UpdateObservable;
import com.syvorio.wowreader.bookonline.service.downloadservice.DownloadService;
import com.syvorio.wowreader.bookonline.util.AppConfig;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;
import com.syvorio.wowreader.bookonline.view.GridPopupWindow;
import com.syvorio.wowreader.ui.DensityHelper;
import com.syvorio.wowreader.ui.SettingActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.geometerplus.library.Library;
import org.geometerplus.zlibrary.ui.android.app.AndroidLibrary;

public class BookOnlineActivity extends Activity {
    /**
     * Holds the current route; onBackPressed, onPause, onResume and NetworkStatusReceiver read it,
     * and onCreate starts it at "/".
     */
    NavigationState navigator;
    private SharedPreferences settingsPrefs;
    GridPopupWindow tabMenuPopup;
    private DownloadStatusObservable bookStore = null;
    DownloadService downloadService = null;
    private ItemDelegate sourceHelper = null;
    /**
     * Points at portraitView once onCreate takes the portrait path; it stays null when the
     * activity quits early in landscape.
     */
    MainViewBase pageView = null;
    private PortraitMainView portraitView = null;
    private ThumbnailDownloader taskRunner = null;
    /**
     * Both lists are created on the first add and stay null until then, which is why every loop
     * over them checks for null first.
     */
    List lifecycleListeners = null;
    List menuListeners = null;
    private BackgroundTask backgroundTask = null;
    private ResourceStarObservable cacheHelper = null;
    private UpdateObservable eventNotifier = null;
    DownloadListener downloadCallback = null;
    private ResourceOperation bookSource = null;
    /**
     * True from onResume until onPause; NetworkStatusReceiver refreshes the page at once only
     * while this is set, and otherwise defers through needRefresh.
     */
    boolean resumed = false;
    /**
     * Set by NetworkStatusReceiver when the network comes back while paused; onResume clears it
     * and marks the navigator to refresh.
     */
    boolean needRefresh = false;
    /**
     * When set, onResume clears it, reattaches pageView as the content view and renders the
     * current route.
     */
    private boolean configChanged = false;
    /**
     * Lets NetworkStatusReceiver ignore the first broadcast it gets after registration; onDestroy
     * sets it back to true.
     */
    boolean firstNetworkEvent = true;
    private boolean landscape = false;
    /**
     * Every entry must be a ContextCallback, because onResume casts each one and calls
     * handleContext with this activity.
     */
    List resumeCallbacks = new ArrayList();
    /**
     * Single slot holding the adapter that onCreate builds and hands to the popup menu.
     */
    GridPopupWindow.MenuItemAdapter[] tabItems = new GridPopupWindow.MenuItemAdapter[1];
    private static final String TAG = "BookOnlineActivity";
    private BroadcastReceiver networkReceiver = new NetworkStatusReceiver(this);
    private BroadcastReceiver mediaReceiver = new SdCardStateReceiver(this);
    /**
     * Passed to bindService in onCreate and to unbindService in onDestroy.
     */
    private ServiceConnection downloadConnection = new DownloadServiceConnection(this);

    /**
     * Finishes the reader through AndroidLibrary.getInstance() and the current activity of
     * Library.getInstance() (then clears it) before this one goes back and finishes.
     */
    private void doBackPressed() {
        if (AndroidLibrary.getInstance() != null)
            ((AndroidLibrary) AndroidLibrary.getInstance()).finish();
        if (Library.getInstance().getCurrentActivity() != null) {
            Library.getInstance().getCurrentActivity().finish();
            Library.getInstance().setCurrentActivity(null);
        }
        super.onBackPressed();
        finish();
    }

    protected static final int MSG_CLEAN_CACHE = 0;

    /**
     * Landscape means width strictly greater than height, so a square display counts as portrait;
     * 800 wide by 480 high gives true.
     */
    private void updateLandscapeFlag() {
        WindowManager wm = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        landscape = display.getHeight() < display.getWidth();
    }

    /**
     * Puts the larger side first so the string does not depend on orientation: 480 wide by 800
     * high and 800 wide by 480 high both give "800x480".
     */
    private void reportScreenSize() {
        WindowManager wm = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int height = display.getHeight();
        int width = display.getWidth();

        String reso;
        if (height > width)// larger dimension first
        {
            reso = "" + height + "x" + width;
        } else {
            reso = "" + width + "x" + height;
        }
        ApiConfig.setResolution(reso);
    }

    /**
     * An empty root gets the default from ResourceHelper; otherwise the colon-separated volume
     * list is checked. If its first entry is empty the root is cleared, which onResume reports
     * with a no-media toast; if the root equals the path of some volume it is kept; else the first
     * volume's path replaces it. With volumes "a:b" and a root equal to the path of b, the root
     * stays.
     */
    private void initMediaPath() {
        if ("".equals(AppConfig.getRootPath())) {
            AppConfig.setRootPath(ResourceHelper.getDefaultRootPath());
        } else {
            String paths_str = StorageUtils.getVolumeList();
            String[] paths = paths_str.split(":");
            if ("".equals(paths[0])) {
                AppConfig.setRootPath("");
            } else {
                boolean inVolume = false;
                for (String volume : paths) {
                    String path = StorageUtils.getPathOf(volume);
                    if (AppConfig.getRootPath().equals(path)) {
                        inVolume = true;
                        break;
                    }
                }
                if (!inVolume) {
                    AppConfig.setRootPath(StorageUtils.getPathOf(paths[0]));
                }
            }
        }
    }

    /**
     * Does nothing until onCreate has built the popup; after that each call flips it between
     * dismissed and shown at the bottom, lifted by 48 dp converted to pixels.
     */
    private void toggleTabMenu() {
        if (tabMenuPopup != null)
            if (tabMenuPopup.isShowing()) {
                tabMenuPopup.dismiss();
            } else {
                tabMenuPopup
                        .showAtLocation(tabMenuPopup.getContentView(),
                                Gravity.BOTTOM, 0, DensityHelper.getInstance()
                                        .dpToPx(48));
            }
    }

    /**
     * Null is ignored, while a listener added twice is stored twice; synchronized on the activity,
     * as addLifecycleListener is.
     */
    public synchronized void addMenuListener(Refreshable menuListener) {
        if (menuListener != null) {
            if (menuListeners == null) {
                menuListeners = new ArrayList();
            }
            menuListeners.add(menuListener);
        }
    }

    /**
     * Listeners are called in the order added; one added after onCreate's loop has run misses
     * onCreate but still gets the later callbacks.
     */
    public synchronized void addLifecycleListener(ActivityLifecycle cycle) {
        if (cycle != null) {
            if (lifecycleListeners == null)
                lifecycleListeners = new ArrayList();
            lifecycleListeners.add(cycle);
        }
    }

    /**
     * "more" only toggles the popup; any other destination allows back navigation and is rendered
     * by pageView.
     */
    public void navigateTo(String destination) {
        if (destination == "more" || "more".equals(destination)) {
            toggleTabMenu();
        } else {
            Log.v(TAG, "[destination]" + destination);
            navigator.setBackAllowed(true);
            pageView.navigateTo(destination);
        }
    }

    public boolean isLandscape() {
        return landscape;
    }

    /**
     * Only asks for confirmation: OK deletes the caches and ends the process, Cancel does nothing.
     * An exception while building or showing the dialog is only logged.
     */
    public synchronized void clearCache() {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.tip)
                    .setMessage(R.string.clear_cache_confirm)
                    .setPositiveButton(R.string.dialog_button_ok,
                            new ClearCacheConfirmListener(BookOnlineActivity.this))
                    .setNegativeButton(R.string.btn_cancel,
                            new CancelClearCacheListener(BookOnlineActivity.this)).show();
        } catch (Exception e) {
            Log.d("BookOnlineActivity", "wowSearchClearCache ============ error");
        }

    }

    /**
     * Does nothing if the activity is already finishing. If a DownloadManager instance exists and
     * has active tasks, the user confirms first; otherwise the activity finishes at once.
     */
    public synchronized void exit() {
        if (this.isFinishing()) {
            return;
        }
        DownloadManager client = DownloadManager.peekInstance();
        if (client != null && client.hasActiveTasks()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    BookOnlineActivity.this);
            builder.setTitle(R.string.tip);
            builder.setMessage(R.string.sure_threadsisruning_exit);
            builder.setNegativeButton(R.string.btn_cancel, new CancelListener(BookOnlineActivity.this));
            builder.setPositiveButton(R.string.dialog_button_ok,
                    new ClearAndExitListener(BookOnlineActivity.this));
            builder.show();
        } else {
            finish();
        }
    }

    public SharedPreferences getSettingsPrefs() {
        return settingsPrefs;
    }

    public DownloadService getDownloadService() {
        return downloadService;
    }

    public NavigationState getNavigator() {
        return navigator;
    }

    /**
     * Null between onStop and the next onStart, since onStop quits it and drops the reference.
     */
    public ThumbnailDownloader getTaskRunner() {
        return taskRunner;
    }

    /**
     * Like the other lazily created helpers below, the object is made on the first call and the
     * same one is returned afterwards.
     */
    public ResourceOperation getBookSource() {
        if (bookSource == null)
            bookSource = new ResourceOperation();
        return bookSource;
    }

    public DownloadStatusObservable getBookStore() {
        if (bookStore == null)
            bookStore = new DownloadStatusObservable();
        return bookStore;
    }

    public ResourceStarObservable getCacheHelper() {
        if (cacheHelper == null)
            cacheHelper = new ResourceStarObservable(this);
        return cacheHelper;
    }

    public UpdateObservable getEventNotifier() {
        if (eventNotifier == null)
            eventNotifier = new UpdateObservable();
        return eventNotifier;
    }

    public BackgroundTask getBackgroundTask() {
        return backgroundTask;
    }

    public ItemDelegate getSourceHelper() {
        if (sourceHelper == null)
            sourceHelper = new ItemDelegate();
        return sourceHelper;
    }

    /**
     * Needs pageView, so it only works after onCreate has taken the portrait path.
     */
    public MainViewController getPageState() {
        return this.pageView.getCurrentController();
    }

    /**
     * Only the result code is checked: any launched activity returning 100 closes this one. The
     * 100 used as request code for settings is a separate value. RESULT_OK is what the settings'
     * clear-cache button leaves: the store then offers to clear its own cache.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case 100:
                this.finish();
                break;
            case RESULT_OK:
                clearCache();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The route is read before navigator.onBackPressed runs, so the parent is taken from the
        // route as it was on entry.
        String path = navigator.route;
        Log.v(TAG, "onBackPressed!![" + path + "]");
        // Any route longer than "/" goes up one level: "/a/b" renders "/a", and "/a" cuts to ""
        // which becomes "/". At the root, exit decides whether the activity finishes.
        if (path.length() > 1) {
            navigator.onBackPressed();
            String parentPath = path.substring(0, path.lastIndexOf('/'));
            String msg = "/" + path;
            if (!"FAVORITES_BOOK".equals(msg)) {
                Log.v(TAG, "onBackPressed!![" + parentPath + "]");
                navigator.setBackAllowed(true);
            }
            if (parentPath == null || "".equals(parentPath)) {
                parentPath = "/";
            }
            pageView.navigateTo(parentPath);
        } else {
            exit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        reportScreenSize();
        HttpUtil.checkNetworkOrPrompt(this);
        // LocalDataManager is called back with this activity on every resume.
        resumeCallbacks.add(LocalDataManager.getInstance());
        initMediaPath();
        // Bound before the orientation check so the unconditional unbindService in onDestroy has a
        // matching bind on every path, including the landscape exit.
        bindService(new Intent(this,
                DownloadService.class), this.downloadConnection,
                Activity.BIND_AUTO_CREATE);
        navigator = new NavigationState(this);
        updateLandscapeFlag();
        // A landscape start finishes at once and nothing below runs, so pageView, settingsPrefs
        // and the popup stay null.
        if (isLandscape()) {
            Log.d(TAG, "************only support portrait mode mode! quit **********");
            finish();
            // Receivers are never registered on this path, so onDestroy must not unregister them.
            mediaReceiver = null;
            networkReceiver = null;
            return;
        } else {
            portraitView = new PortraitMainView(this);
            Log.d(TAG, "************port mode**********");
            pageView = portraitView;
        }
        settingsPrefs = getSharedPreferences("settings",
                Context.MODE_PRIVATE);
        // The content must be set before views are looked up by id, as onPrepareOptionsMenu does
        // for the tab bar.
        setContentView(pageView);

        registerReceiver(mediaReceiver,MediaIntentFilters.getFilter());
        registerReceiver(networkReceiver, NetworkReceiverFilter.getFilter());
        taskRunner = new ThumbnailDownloader();
        navigator.route = "/";
        // Only listeners added by this point receive onCreate; the call sits in the loop's update
        // clause, so each listener is called once per pass.
        if (lifecycleListeners != null) {
            for (Iterator iterator = lifecycleListeners.iterator(); iterator.hasNext(); ((ActivityLifecycle) iterator.next()).onCreate(savedInstanceState))
                ;
        }
        // Labels and icons pair by index, and that index is the position TabItemClickListener
        // switches on: 0 favorites, 1 downloads, 2 settings.
        final String[] bookMenuItems = new String[]
                {
                        getResources().getString(R.string.my_favorites), getResources().getString(R.string.navi_text_download), getResources().getString(R.string.bookonline_setting)
                };
        final int[] bookMenuIcons = new int[]
                {
                        R.drawable.bookonline_favorites, R.drawable.bookonline_download, R.drawable.bookonline_settings
                };
        CategoryTabHelper.setupTabs(this, R.id.recommtab);
        tabItems[0] = new GridPopupWindow.MenuItemAdapter(this,
                bookMenuItems, bookMenuIcons, 13, -1);
        // The popup gets the item click listener and the MENU key listener; its item adapter is
        // set right after construction.
        tabMenuPopup = new GridPopupWindow(this, null, new TabItemClickListener(), new KeyMenuListener(), null, null,
                1427256406, R.style.TabMenuPopupAnimation, 3, 0, 5);
        tabMenuPopup.update();
        tabMenuPopup.setItemAdapter(tabItems[0]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        if (mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
        }
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            Log.d(TAG,"unregist net work ==================== current flag = "+firstNetworkEvent);
        }
        // Cleared so a refresh deferred by the receiver is dropped along with the activity.
        needRefresh = false;
        firstNetworkEvent = true;
        Log.d(TAG,"current flag =========================== "+firstNetworkEvent);
        unbindService(downloadConnection);
        Log.d(TAG, "---------------on destory---------------");
        if (lifecycleListeners != null) {
            for (Iterator iterator = lifecycleListeners.iterator(); iterator.hasNext(); ((ActivityLifecycle) iterator.next()).onDestroy()) {
            }
        }
        // Observers are notified before the view factory and the data manager are cleared.
        getEventNotifier().notifyObservers();
        DynamicViewFactory.getInstance().clear();
        DataManager.getInstance().clear();
        super.onDestroy();
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        Log.e("BookOnlineActivity", "onMenuOpened");
        toggleTabMenu();
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "---------------on new intent---------------");
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.e("BookOnlineActivity", "onOptionsItemSelected");
        // Every options item leads to the favorites route.
        this.navigateTo("/FAVORITES_BOOK");
        return true;
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "---------------on pause---------------");
        resumed = false;
        if (lifecycleListeners != null) {
            for (Iterator iterator = lifecycleListeners.iterator(); iterator.hasNext(); ((ActivityLifecycle) iterator.next()).onPause()) {
            }
        }
        // The route is handed to DynamicViewFactory before pausing; onResume later consults the
        // factory through setActivity.
        DynamicViewFactory.getInstance().routePath(navigator.route);
        Library.getInstance().setOtherDir("bookonline");
        super.onPause();
        ActivityStats.onPause(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "onPrepareOptionsMenu");
        // Toggles the popup, sets the category to "book" and walks the tab bar, making each index
        // current while clearing the selected state of each tab view below getTabCount; returning
        // true lets the menu go on to onMenuOpened.
        toggleTabMenu();
        getNavigator().setCategory("book");
        TabBar mTabbar = (TabBar) findViewById(R.id.navibar);
        if (mTabbar.getChildCount() >= 1) {
            for (int i = 0; i < mTabbar.getChildCount(); i++) {
                mTabbar.setCurrentTab(i);
                if (i < mTabbar.getTabCount()) {
                    mTabbar.getChildTabViewAt(i).setSelected(false);
                }
            }
        }

        return true;
    }

    /**
     * When Library.getInstance().isForceQuit() is true, the activity leaves through doBackPressed and nothing else in the
     * resume runs.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "-------------on resume---------------");
        super.onResume();
        ActivityStats.onResume(this);
        if (Library.getInstance().isForceQuit()) {
            Log.w(TAG, "QUIT!!!");
            doBackPressed();
        } else {
            resumed = true;
            Log.d(TAG, "-------------on resume---------------");
            resumed = true;
            // An empty root comes from initMediaPath when the first volume entry is empty.
            if ("".equals(AppConfig.getRootPath())) {
                ResourceHelper.showToastRes(this, R.string.no_media);
            }
            HttpUtil.checkNetworkOrPrompt(this);
            ApiConfig.reload();
            if (lifecycleListeners != null) {
                for (Iterator iterator = lifecycleListeners.iterator(); iterator.hasNext(); ((ActivityLifecycle) iterator.next()).onResume()) {
                }
            }
            // Runs every ContextCallback in resumeCallbacks with this activity; the loop breaks
            // once the iterator is exhausted.
            Iterator callbackIterator = resumeCallbacks.iterator();
            do {
                if (!callbackIterator.hasNext()) {
                    break;
                }
                ContextCallback cb = (ContextCallback) callbackIterator.next();
                cb.handleContext(this);
            } while (true);
            // A refresh deferred by NetworkStatusReceiver while paused is applied here.
            if (needRefresh) {
                Log.d(TAG, "==============on resume fresh====================");
                needRefresh = false;
                navigator.setBackAllowed(true);
                navigator.setRefreshing(true);
            }
            if (configChanged) {
                Log.d(TAG, "==============on misConfigRefreshFlag fresh====================");
                configChanged = false;
                navigator.setBackAllowed(false);
                setContentView(pageView);
                pageView.navigateTo(navigator.route);
            }
            if (DynamicViewFactory.getInstance().setActivity(this)) {
                navigator.setFromSearch(true);
            }
            // Runs on every resume, so the current route is rendered again even when neither flag
            // above was set.
            navigator.setBackAllowed(false);
            pageView.navigateTo(navigator.route);
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "---------------on start---------------");
        if (lifecycleListeners != null) {
            for (Iterator iterator = lifecycleListeners.iterator(); iterator.hasNext(); ((ActivityLifecycle) iterator.next()).onStart())
                ;
        }
        // The callback is created once and reused, so the same object is registered here and
        // unregistered in onStop; when downloadService is still null only an error is logged.
        if (downloadService != null) {
            if (downloadCallback == null)
                downloadCallback = new ClientDownloadHandler(BookOnlineActivity.this);
            downloadService.registerClientHandler(downloadCallback);
        } else {
            Log.e(TAG, "Download service init failed");
        }
        // Recreated here because onStop quits it and clears the field.
        if (taskRunner == null)
            taskRunner = new ThumbnailDownloader();
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (lifecycleListeners != null) {
            for (Iterator iterator = lifecycleListeners.iterator(); iterator.hasNext(); ((ActivityLifecycle) iterator.next()).onStop())
                ;
        }
        // Removes the same callback object that onStart registered.
        if (downloadService != null)
            downloadService.unregisterClientHandler(downloadCallback);
        taskRunner.quit();
        taskRunner = null;
        if (backgroundTask != null) {
            backgroundTask.quit();
            backgroundTask = null;
        }
        super.onStop();
        Log.d(TAG, "---------------on stop---------------");
    }

    @Override
    public void openOptionsMenu() {
        Log.e(TAG, "openOptionMenu");
        // Toggles the popup before the default options menu handling runs.
        toggleTabMenu();
        super.openOptionsMenu();
    }

    /**
     * Only a MENU key press toggles the popup and is consumed; key releases and other keys return
     * false so they pass on.
     */
    class KeyMenuListener implements View.OnKeyListener {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MENU:
                        Log.e(TAG, "KEY_MENU");
                        toggleTabMenu();
                        handled = true;
                        break;
                }
            }
            return handled;
        }
    }

    /**
     * Acts on the tapped position, then dismisses the popup after any tap.
     */
    class TabItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position,
                                long id) {
            switch (position) {
                case 0:// favorites
                    // Favorites and downloads are opened through CategoryTabHelper, keyed by the
                    // same drawable used as the item's icon.
                    CategoryTabHelper.openTab(BookOnlineActivity.this, R.drawable.bookonline_favorites);
                    break;
                case 1:// downloads
                    CategoryTabHelper.openTab(BookOnlineActivity.this, R.drawable.bookonline_download);
                    break;
                case 2://setting
                    Intent intent = new Intent(BookOnlineActivity.this, SettingActivity.class);
                    // The INTENT_KEY extra tells the settings screen it was opened from here.
                    intent.putExtra("INTENT_KEY", "FROM_ONLINE");
                    BookOnlineActivity.this.startActivityForResult(intent, 100);
                    break;
            }

            if (tabMenuPopup.isShowing()) {
                tabMenuPopup.dismiss();
            }
        }
    }
}
