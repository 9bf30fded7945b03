/*
 * Shows the user's favourite books as a list inside a host page and reacts to download, star and
 * item events for them. bindView places the view into the page's dynamic container, and activate
 * then chooses between keeping the current list, refreshing, or resetting and starting a fresh
 * FavoritesLoadTask. That task reads the FavoritesStore on a background thread into the shared
 * favorites field, then hands this view to page.postCallback. When onLoaded runs, fillAdapter
 * turns each stored entry's cover-url string into a parsed item for FavoritesAdapter, which
 * renders the rows. Download and item events are passed through handlers or update the adapter and
 * may trigger a full reload.
 */
package com.syvorio.wowreader.bookonline.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.BookOnlineActivity;
import com.syvorio.wowreader.bookonline.DataLoadCallback;
import com.syvorio.wowreader.bookonline.MainViewBase;
import com.syvorio.wowreader.bookonline.MainViewController;
import com.syvorio.wowreader.bookonline.NavigationState;
import com.syvorio.wowreader.bookonline.adapter.BaseBookAdapter;
import com.syvorio.wowreader.bookonline.adapter.BookListItem;
import com.syvorio.wowreader.bookonline.data.BookItem;
import com.syvorio.wowreader.bookonline.online.DataItemBase;
import com.syvorio.wowreader.bookonline.online.ItemFactory;
import com.syvorio.wowreader.bookonline.online.NovelItem;
import com.syvorio.wowreader.bookonline.online.NovelItem.NovelChapter;
import com.syvorio.wowreader.bookonline.common.ThousandsFormatter;
import com.syvorio.wowreader.bookonline.observer.DownloadStatusObserver;
import com.syvorio.wowreader.bookonline.observer.ItemListener;
import com.syvorio.wowreader.bookonline.observer.StarObserver;
import com.syvorio.wowreader.bookonline.observer.UpdateListener;
import com.syvorio.wowreader.bookonline.util.AppConfig;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.geometerplus.android.fbreader.FBReader;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesPageView extends LinearLayout implements DownloadStatusObserver, StarObserver, 
		ItemListener, MainViewController, DataLoadCallback {
	/**
	 * Action set on the reader intent in openBook.
	 */
	private static final String WOWREADER_ACTION = "com.syvorio.action.OPEN_BOOK";
	private static final String TAG = "MyFavoritesPageView";
	/**
	 * Message codes for mHandler: notifyItem sends DELETE with the matching list item as obj, and
	 * addItem sends ADD.
	 */
	private static final int MSG_RESOURCE_DELETE = 1;
	private static final int MSG_RESOURCE_ADD = 2;
	
	/**
	 * Last orientation recorded by checkOrientationChanged; starting at UNDEFINED makes the first
	 * check report a change.
	 */
	int mOrientation = Configuration.ORIENTATION_UNDEFINED;
	/**
	 * Reset to 1 by resetPaging; refresh steps pageNumber back by one when on the last page with
	 * an empty adapter, e.g. pageNumber = pageCount = 3 becomes 2.
	 */
	int pageNumber = 1;
	int pageCount = 1;
	/**
	 * Category saved by deactivate; checkOrientationChanged also reports a change when the
	 * navigator's category differs from it.
	 */
	private String lastCategory;
	private TextView countText;
	/**
	 * One-shot background load of the favourites. AsyncTask can execute only once, so activate and
	 * refresh create a new task for each load.
	 */
	class FavoritesLoadTask extends AsyncTask implements UpdateListener {

		/**
		 * Category captured in start and compared with the view's category when loading ends, so a
		 * result for a stale category is not posted.
		 */
		String category;
		
		/**
		 * Runs on the background thread; the Integer argument is not read, and the method always
		 * returns 0.
		 */
		protected Integer loadFavorites(Integer... prm) {
			Log.d(TAG, "---------------favorites page loading thread begin---------------" 
					+ FavoritesPageView.this.category + "&" + pageNumber);
        	
        	long timeStart = System.currentTimeMillis();
        	
    		com.syvorio.wowreader.bookonline.local.FavoritesStore store = new com.syvorio.wowreader.bookonline.local.FavoritesStore();
    		// Written on the background thread and read later by fillAdapter through postCallback;
    		// null leaves the adapter empty and the page shows the no-records text.
    		favorites = store.list();
        	if (favorites == null) {
        		Log.d(TAG, "favorites page data error!");
        	} else {
        		Log.d(TAG, "favorites Count is " + favorites.size());
        	}

		    Log.d(TAG, "---------------favorites page loading thread end --------------- passed " + 
		        (System.currentTimeMillis() - timeStart) + " ms");
		    
		    // The listener is removed here only on the normal path; onCancelled removes it when
		    // loading is stopped from outside.
		    if (!isCancelled()) {
				if (page != null) {
					// TextUtils.equals treats two nulls as equal, so a load started with a null
					// category still posts when the view's category is also null.
					if (TextUtils.equals(FavoritesPageView.this.category, this.category)) {
						page.postCallback(FavoritesPageView.this);
					} else {
						Log.d(TAG, "category changed, mCategoryThread = " 
								+ this.category + ", current = " + FavoritesPageView.this.category);
					}
				}
				activity.getEventNotifier().removeObserver(this);
		    }

			return 0;
		}
		
		public void onCancelled() {
			activity.getEventNotifier().removeObserver(this);
			super.onCancelled();
		}
		
		/**
		 * Registers for notifier events before executing, so any event during the load cancels it;
		 * execute must be called on the UI thread, as AsyncTask requires.
		 */
		public void start(String category) {
			activity.getEventNotifier().addObserver(this);
			this.category = category;
			execute(new Integer[]{0});
		}

		/**
		 * Any event from the activity's notifier cancels this load; a cancelled task never calls
		 * postCallback.
		 */
		@Override
		public void update() {
			cancel(true);
		}

		@Override
		protected Object doInBackground(Object... prm) {
			// execute received an Integer[] as its whole varargs array, so the runtime type of prm
			// is Integer[] and the cast holds.
			return loadFavorites((Integer[])prm);
		}
		
	}

   	/**
   	 * Renders one favourite per row, reusing inflated rows through ViewHolder tags.
   	 */
   	class FavoritesAdapter extends BaseBookAdapter  {
    	private static final String TAG = "wowSearch:FavoritesViewAdapter";
    	final FavoritesPageView pageView = FavoritesPageView.this;
    	class ViewHolder {
    		ImageView coverView;
    		TextView titleView;
    		TextView sizeView;
    		TextView authorView;
    		Button downloadButton;
    		Button readOnlineButton;
    	}
    	
    	public FavoritesAdapter(Context context) {
    		super(context);
    	}
    	
    	@Override
    	public View getView(final int position, View convertView, ViewGroup parent) {
    		View rowView = convertView;
    		
    		try{
    			ViewHolder holder;
    			// A row is inflated only when none is recycled; its holder is stored as the tag so
    			// later binds skip findViewById.
    			if (rowView == null) {
    			    LayoutInflater inflater = LayoutInflater.from(activity);
    			    rowView = inflater.inflate(R.layout.bookonline_my_favorites_book_list_item, null);
    			    
    			    holder = new ViewHolder();
    				holder.coverView = (ImageView)rowView.findViewById(R.id.book_cover);
    				holder.titleView = (TextView)rowView.findViewById(R.id.book_title);
    				holder.sizeView = (TextView)rowView.findViewById(R.id.book_size);
    				holder.authorView = (TextView)rowView.findViewById(R.id.book_author);
    				holder.downloadButton = (Button)rowView.findViewById(R.id.fav_download);
    				holder.readOnlineButton = (Button)rowView.findViewById(R.id.fav_read_online);
    				
    				// Button labels are fixed, so they are set once at inflation rather than on
    				// every bind.
    				holder.downloadButton.setText(activity.getString(R.string.btn_download));
    				holder.readOnlineButton.setText(activity.getString(R.string.read_online));
    				
    			    rowView.setTag(holder);
    			} else {
    			    holder = (ViewHolder)rowView.getTag();
    			}
    			
    			BookListItem item = (BookListItem)getItem(position);

    			// An author that is null or only whitespace counts as missing and shows the
    			// anonymous label.
    			boolean authorIsNull = false;
    			if (((NovelItem)item.getBook()).getAuthor2() == null
    					|| "".equals(((NovelItem)item.getBook()).getAuthor2().trim())) {
    				authorIsNull = true;
    			}
    			boolean isBookComplete = false;
    			// A chapter count of exactly 2 marks the book as complete; this flag drives the
    			// author text, the size text and which button is visible.
    			if (((NovelItem)item.getBook()).getChapterCount() == 2) {
    				isBookComplete = true;
    			}
    			
    			// Books without their own icon fall back to the category cover for "book".
    			if (item.getIcon() == null) {
    				holder.coverView.setImageDrawable(NavigationState.getCategoryCover("book"));
    			} else {
    				holder.coverView.setImageDrawable(item.getIcon());
    			}
    			holder.titleView.setText(item.getBook().getName());
    			if (item.getBook().getLastUpdate() != null 
    					&& !"".equals(item.getBook().getLastUpdate())) {
    				
    				holder.sizeView.setText(item.getBook().getLastUpdate());
    			} else {
    				holder.sizeView.setText(activity.getString(R.string.unknow_size));
    			}
    			if (!authorIsNull) {
    				holder.authorView.setText(((NovelItem)item.getBook()).getAuthor2());
				} else {
					holder.authorView.setText(R.string.book_author_anonymous);
				}
    			// For complete books the author line gets the formatted word count in parentheses,
    			// and the size line shows the last chapter title instead of the update text.
    			if (isBookComplete) {
    				if (!authorIsNull) {
    					holder.authorView.setText(((NovelItem)item.getBook()).getAuthor2() 
    							+ "(" + activity.getString(R.string.bookonline_words, ThousandsFormatter.format(((NovelItem)item.getBook()).getWordCount2())) + ")");
    				} else {
    					holder.authorView.setText(activity.getString(R.string.book_author_anonymous)
    							+ "(" + activity.getString(R.string.bookonline_words, ThousandsFormatter.format(((NovelItem)item.getBook()).getWordCount2())) + ")");
    				}
    				holder.sizeView.setText(((NovelItem)item.getBook()).getLastChapterTitle());
	    		} else {
	    			if (item.getBook().getLastUpdate() != null && !"".equals(item.getBook().getLastUpdate())) {
	    				holder.sizeView.setText(item.getBook().getLastUpdate());
	    			} else {
	    				holder.sizeView.setText(R.string.book_size_unknow);
	    			}
	    		}

    			//init button
    			if (((NovelItem)item.getBook()).getChapterCount() == 2) {
    				holder.readOnlineButton.setVisibility(View.VISIBLE);
    				holder.downloadButton.setVisibility(View.GONE);
    			} else {
    				holder.downloadButton.setVisibility(View.VISIBLE);
    				holder.readOnlineButton.setVisibility(View.GONE);
    			}
    			//add-on listener
    			holder.downloadButton.setOnClickListener(new FavoriteDownloadListener(this,item,holder));
    			holder.readOnlineButton.setOnClickListener(new FavoriteOpenListener(this,item));
    			
    		} catch(Exception e) {
    			e.printStackTrace();
    			rowView = null;//set null view, if exception occured
    		}
    		return rowView;
    	}
   	}
   	
	/**
	 * The context must be a BookOnlineActivity, because it is cast directly.
	 */
	public FavoritesPageView(Context context) {
		super(context);				
	    activity = (BookOnlineActivity)context;
    	LayoutInflater inflate = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflate.inflate(R.layout.bookonline_favorites, this, true);
        
        noFavoritesText = (TextView)findViewById(R.id.alert_no_favorites);
        
        // init runs after inflation because it looks up views from the inflated layout.
        init();
	}

    private ListView favoritesList;
	MainViewBase page;
	/**
	 * Written by the load task on a background thread and read by fillAdapter; every element is
	 * cast to BookItem there.
	 */
	private List favorites = null;
    BaseBookAdapter adapter;
    int mItemCount;
    private String category;
	/**
	 * When true, deactivate also stops the star updates that fillAdapter starts.
	 */
	private boolean pendingRelease = false;
	/**
	 * Checked in onStatusChanged: while set, the selected complete book reaching progress 2 sends
	 * message 3 to refreshHandler.
	 */
	boolean waitingForDownload = false;
	private Handler mHandler = new FavoritesUpdateHandler(this);
	/**
	 * Chapter to open; openBook passes its sequence number as the "chapter" extra.
	 */
	NovelItem.NovelChapter chapter = null;
	Handler refreshHandler = new FavoriteBookOpenHandler(this);
	BookOnlineActivity activity;
	private TextView noFavoritesText;
	private NovelItem.NovelChapter getChapter() {
		return chapter;
	}
	void setChapter(NovelChapter chapter) {
		this.chapter = chapter;
	}
	
	/**
	 * Builds the book file path from description and id, e.g. description "abc" and id "7" give
	 * "abc_7/abc.ltb" under the "book" resource path. It returns false only when that file is
	 * missing and true whenever it exists, whether or not startActivity succeeds.
	 */
	boolean openBook(BookListItem book) {
		boolean openStatus = true;
        Intent intent = new Intent(activity, FBReader.class);

        BookItem bookItem = book.getBook();
		String bookFullPath = AppConfig.getResourceFilePath("book", bookItem.getDescription() + "_" + bookItem.getId() + "/" + bookItem.getDescription() + ".ltb");
        File f = new File(bookFullPath);
        
        if (!f.exists()) {
            openStatus = false;
        } else {
            Uri data = Uri.fromFile(f);
            // CLEAR_TOP reuses a running reader instance by clearing the activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction(WOWREADER_ACTION);
            intent.setData(data);

            NovelItem.NovelChapter chapter = getChapter();
            if (chapter != null) {
            	Log.e(TAG, "[chapter]" + chapter.getTitle());
                intent.putExtra("chapter", chapter.getSeq());
            }
              
    		org.geometerplus.library.Library library = org.geometerplus.library.Library.getInstance();
    		library.setOpenMode(2);
    		
    		try {
    			activity.startActivity(intent);
    		} catch (Exception e) {
    		}
        }
        
        return openStatus;
	}
	
	/**
	 * Does nothing unless the list is on screen; the confirmation message is filled in with the
	 * current adapter count.
	 */
	final synchronized void showDeleteAllConfirm() {
		if (!favoritesList.isShown()) {
			return;
		}
		
		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle(activity.getString(R.string.dialog_title))
			.setPositiveButton(activity.getString(R.string.dialog_button_ok), new DeleteConfirmListener(this))
			.setNegativeButton(activity.getString(R.string.dialog_button_cancel), new CancelDialogListener(this))
			.create();

		dialog.setMessage(String.format(activity.getString(R.string.msg_delFav_book_confirm), adapter.getCount()));
		dialog.show();
	}
   
	/**
	 * Reports a change when either the orientation or the navigator category differs from the last
	 * seen values. Only the orientation is stored here; lastCategory is updated in deactivate.
	 * Example: same orientation, category "book" and lastCategory null gives true.
	 */
	private boolean checkOrientationChanged() {
		int orientation =  activity.getResources().getConfiguration().orientation;
		boolean result = mOrientation != orientation;
		result = result || !activity.getNavigator().getCategory().equals(lastCategory);

		if (result) {
			mOrientation = orientation;
		}

		return result;
	}
	
	private void notifyAdapterChanged() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	private void init() {
		bindHeaderViews();

		favoritesList = (ListView)findViewById(R.id.favorites_list);
		favoritesList.setDividerHeight(0);
		favoritesList.setDivider(null);
		
		// Avoid cache
		favoritesList.setScrollingCacheEnabled(false);

		favoritesList.setOnItemClickListener(new FavoritesItemClickListener(this));
	}
	
	Button deleteAllButton;
	
	private void showDeleteAllButton() {
		deleteAllButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Only the "book" category creates an adapter and sets this.category; the adapter is kept
	 * across activations. For any other category both stay as they were.
	 */
	private void setupAdapter() {
		String category = activity.getNavigator().getCategory();
		
		if ("book".equals(category)) { // Book
			if (adapter == null) {
				adapter = new FavoritesAdapter(activity);
			}
			this.category = category;
		}
		
		checkOrientationChanged();
		
		favoritesList.setAdapter(adapter);
	}

	/**
	 * Clears category to null, so setupAdapter must run before a load starts; activate keeps that
	 * order.
	 */
	private void resetPaging() {
		pageNumber = 1;
		pageCount = 1;
		category = null;
	}
	
	/**
	 * Holds the adapter's lock while rebuilding it: each favourite's cover-url string is parsed as
	 * JSON into a fresh item from ItemFactory. Thumbnail loading is skipped when the disable
	 * setting is on, and star updates report back to this view.
	 */
	private void fillAdapter() {
		synchronized (adapter){
			adapter.clear();
			if (favorites != null){
				List<BookItem> list = new ArrayList<BookItem>();
	    		int size =  favorites.size();
	    		for (int i = 0 ; i < size; i++) {
	    			DataItemBase item = null;
	    			try {
						item = ItemFactory.getInstance().createItem();
						item.parseJson(new JSONObject(((BookItem)favorites.get(i)).getCoverUrl()));
					} catch (JSONException e) {
						e.printStackTrace();
					}
	    			Log.v(TAG, "add item[" + item + "]");
	    			list.add((BookItem)item);
	    		}

	    		for (BookItem item : list) {
					adapter.add(new BookListItem(item));
	    		}

	    		adapter.notifyDataSetChanged();
	    		
	    		if (!activity.getSettingsPrefs().getBoolean("settings_disable_load_thumbnail", false)) {
	    			activity.getTaskRunner().startLoadItems(adapter);
	    		}
	    		
	    		activity.getCacheHelper().startStarUpdate(this);
			}
		}
	}
	
	/**
	 * Wires the title bar, count text and delete-all button, and shows that button from the start.
	 */
	private void bindHeaderViews() {
		((TextView)findViewById(R.id.title_text)).setText(R.string.title_myfavorites);
		((Button)findViewById(R.id.title_return_btn)).setOnClickListener(new FavoritesFinishClickListener(this));
		
		countText = (TextView)findViewById(R.id.my_favorites);
		deleteAllButton = (Button)findViewById(R.id.favorites_delete_all);
		deleteAllButton.setOnClickListener(new ReloadClickListener(this));
		deleteAllButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Marking back as allowed makes activate take the refresh or reload branch instead of keeping
	 * the current list.
	 */
	final void reloadPage() {
		activity.getNavigator().setBackAllowed(true);
		activate();
	}

	@Override
	public void onStatusChanged(String type, String id, int progress) {
		Log.v(TAG,"updateDownloadStatus!!![" + progress + "]");
		BookListItem item = activity.getNavigator().getCurrentList();
		// Only events about the selected favourite apply to it.
		if (item == null || !item.getId().equals(id)) {
			return;
		}
		item.setProgress(progress);
		Log.v(TAG,"updateDownloadStatus[" + item.getProgress() + "]");
		NovelItem novelItem = (NovelItem)item.getBook();
		// Progress 2 with chapter count 2 ends the wait and triggers the open handler.
		if (waitingForDownload && item.getProgress() == 2 && novelItem.getChapterCount() == 2) {
			Log.v(TAG,"updateDownloadStatus[" + item.getProgress() + "]");
			waitingForDownload = false;
			// Removing pending messages first leaves at most one message 3 queued.
			refreshHandler.removeMessages(3);
			refreshHandler.sendEmptyMessage(3);
		}
		
		// A finished download of a book whose chapter count is not 2 is removed from the list,
		// passed by id to doo.remove and followed by a full reload.
		if (item.getProgress() == 2 && novelItem.getChapterCount() != 2) {
			Log.v(TAG,"updateDownloadStatus[" + item.getProgress() + "]");
			ResourceHelper.showToastText(activity, activity.getString((R.string.update_download_new_version_completed)));
			adapter.remove(item);
			Long id2 = Long.valueOf(item.getId());
			com.syvorio.wowreader.bookonline.local.FavoritesStore doo = new com.syvorio.wowreader.bookonline.local.FavoritesStore();
			doo.remove(id2);
			reloadPage();
		}
	}

	@Override
	public void addItem() {
		// Only posts ADD; the handler does the work on its own thread.
		Message msg = mHandler.obtainMessage(MSG_RESOURCE_ADD);
	    mHandler.sendMessage(msg);
	}

	@Override
	public void deactivate() {
		Log.d(TAG, activity.getNavigator().getRoute() + " page hide!");
		this.setVisibility(View.GONE);
		LinearLayout ll_dynamic_view = (LinearLayout)page.findViewById(R.id.ll_dynamic_view);
		ll_dynamic_view.removeView(this);
		page = null;
		
		lastCategory = category;
		
		if (pendingRelease) {
			activity.getCacheHelper().stopStarUpdate();
		}
	}
	
	@Override
	public MainViewBase getView2() {
		return page;
	}

	/**
	 * With back not allowed, the shown list is kept and only thumbnails restart. A refreshing
	 * navigator reloads through refresh. Otherwise paging resets and, when more is available, the
	 * adapter is set up and a new load begins.
	 */
	@Override
	public void activate() {
		if (!activity.getNavigator().isBackAllowed()) {
			checkOrientationChanged();
			
			if (!activity.getSettingsPrefs().getBoolean("settings_disable_load_thumbnail", false)) {
				activity.getTaskRunner().startLoadItems(adapter);
			}
		} else if (activity.getNavigator().isRefreshing()) {
			refresh();
			this.setVisibility(View.VISIBLE);
			return;
		} else {
			resetPaging();

			if (activity.getNavigator().isMoreAvailable()) {
				setupAdapter();
				// Used before each load to clear the adapter and hide the list and count while
				// loading.
				onLoadFailed();
				new FavoritesLoadTask().start(this.category);
			}
		}
		
		this.setVisibility(View.VISIBLE);
		Log.d(TAG, activity.getNavigator().getRoute() + "page show!");
	}

	@Override
	public void release() {
	}

	/**
	 * Only the first item matching both type and id is posted for deletion; the removal itself
	 * happens in the handler.
	 */
	@Override
	public void notifyItem(String type, String id) {
		if (adapter != null) {
			int size = adapter.getCount();
			for (int i=0; i<size;i++) {
				BookListItem item = (BookListItem) adapter.getItem(i);
				String type2 = item.getBook().getType();
				String id2 = item.getBook().getId();
				if (type.equals(type2) && id.equals(id2)) {
					Message msg = mHandler.obtainMessage(MSG_RESOURCE_DELETE);
					msg.obj = item;
					mHandler.sendMessage(msg);
					break;
				}
			}
		}
	}
	
	/**
	 * Shows either the no-records text or the list, then updates the count line with the formatted
	 * adapter size.
	 */
	@Override
	public void onLoaded() {
		fillAdapter();
		
		if (adapter.getCount() == 0) {
			noFavoritesText.setVisibility(View.VISIBLE);
			noFavoritesText.setText(activity.getString(R.string.bookonline_alert_no_records));
		} else {
			favoritesList.setVisibility(View.VISIBLE);
		}
		
		String countArgs = ThousandsFormatter.format(adapter.getCount());
		String str = activity.getString(R.string.bookonline_favorites, countArgs);
		countText.setText(str);
		
		countText.setVisibility(View.VISIBLE);
		
		// Clearing the flag stops the next activate from taking the refresh branch again.
		activity.getNavigator().setRefreshing(false);
		
		Log.d(TAG, activity.getNavigator().getRoute() + " page load finished!");
	}

	@Override
	public boolean isValid() {
		return true;
	}

	/**
	 * Reloads with the current category; unlike activate, it does not reset paging or set up the
	 * adapter, so an adapter must already exist.
	 */
	public void refresh() {
		if (pageNumber == pageCount) {
			if (adapter.getCount() == 0 && pageNumber > 1) {
				pageNumber -= 1;
			}
		}
		
		onLoadFailed();
		new FavoritesLoadTask().start(this.category);
	}

	@Override
	public void onLoadFailed() {
		activity.getTaskRunner().reset();
		adapter.clear();
		if(noFavoritesText!=null){
			noFavoritesText.setVisibility(View.GONE);
		}
		countText.setVisibility(View.GONE);
		favoritesList.setVisibility(View.GONE);
		showDeleteAllButton();
		
		Log.d(TAG, activity.getNavigator().getRoute() + " page loading...");
	}
	
	@Override
	public void bindActivity(BookOnlineActivity activity) {
		this.activity = activity;
		if (adapter != null) {
			adapter.setActivity(activity);
		}
	}

	/**
	 * Hands the item and its chapters to the activity's book source for download.
	 */
	protected synchronized void openItem(BookListItem item, List chapters, boolean hasUnDownChapter) {
		activity.getBookSource().download(item, activity, chapters, hasUnDownChapter);
	}

	@Override
	public void onStarUpdate() {
		notifyAdapterChanged();
	}
	
	@Override
	public Object getData() {
		return adapter;
	}
	
	/**
	 * Registers with the book store, then detaches the view from any earlier parent before adding
	 * it, because a view can have only one parent.
	 */
	@Override
	public void bindView(MainViewBase page) {
		Log.d(TAG, activity.getNavigator().getRoute() + " local page add to main view!");
		this.page = page;
		
		activity.getBookStore().addObserver(this);
		
		LinearLayout ll_dynamic_view = (LinearLayout)page.findViewById(R.id.ll_dynamic_view);
		ViewGroup vg = (ViewGroup)getParent();
		if (vg != null) {
			vg.removeView(this);
		}
		ll_dynamic_view.addView(this);
	}
}
