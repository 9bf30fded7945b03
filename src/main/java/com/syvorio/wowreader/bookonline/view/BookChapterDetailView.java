/*
 * Shows a book's chapter list and opens a tapped chapter in the FBReader reader. activate reads
 * the current book from the activity's navigator, switches the page to its loading state and runs
 * ChapterLoadTask, which loads the chapters in the background and hands this view to
 * dynamicPage.postCallback; onLoaded then fills ChapterAdapter and picks the list or a failure
 * panel. A tap sets chapterOpening and currentChapter, and ChapterOpenHandler either launches the
 * reader on the local file or asks the book source to download that chapter. onStatusChanged,
 * called as a download status observer, later queues the message that opens it.
 */
package com.syvorio.wowreader.bookonline.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.syvorio.wowreader.bookonline.NavigationState;
import com.syvorio.wowreader.bookonline.observer.DownloadStatusObserver;
import com.syvorio.wowreader.bookonline.adapter.BookListItem;
import com.syvorio.wowreader.bookonline.data.BookItem;
import com.syvorio.wowreader.bookonline.data.DataManager;
import com.syvorio.wowreader.bookonline.online.NovelItem;
import com.syvorio.wowreader.bookonline.online.NovelItem.NovelChapter;
import com.syvorio.wowreader.bookonline.local.DownloadRecord;
import com.syvorio.wowreader.bookonline.local.LocalDataManager;
import com.syvorio.wowreader.bookonline.util.AppConfig;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;
import com.syvorio.wowreader.bookonline.ext.CategoryTabHelper;
import com.syvorio.wowreader.bookonline.common.ThousandsFormatter;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.geometerplus.android.fbreader.FBReader;

public class BookChapterDetailView extends LinearLayout implements DownloadStatusObserver, MainViewController, DataLoadCallback{

	/**
	 * Message codes for mHandler; ChapterOpenHandler switches on the literal values 1 and 2, so
	 * these must stay in step with that switch.
	 */
	private static final int MSG_OPEN_BOOK_BY_CHAPTER = 1;
	private static final int MSG_PRE_OPEN_ONLINE_BOOK_CHAPTER = 2;
	/**
	 * Action set on the reader launch intent in openBookInReader.
	 */
	private static final String WOWREADER_ACTION = "com.syvorio.action.OPEN_BOOK";
	private static final String TAG = "BookChapterDetailView";
	private MainViewBase dynamicPage;
	private String cacheKey;
	private String category;
	/**
	 * Last seen screen orientation; starting at 0, the undefined orientation value, makes the
	 * first checkNeedReload see a change.
	 */
	private int mOrientation = 0;
	/**
	 * Set by activate; deactivate stops star updates only when it is true.
	 */
	private boolean pageShown = false;
	/**
	 * currentPage and flag are loaded from the navigator's sort type and view mode by
	 * restoreCategoryState and written back by release; ChapterLoadTask also overwrites flag with
	 * the navigator's scroll offset.
	 */
	private int flag = 0;

	private int currentPage = 1;
	/**
	 * Checked by updateLoadState ahead of dataError, so it wins when both are set.
	 */
	private boolean scanLimitReached = false;
	/**
	 * Set on the loading thread when loadDetail returns null or an empty list.
	 */
	private boolean dataError = false;
	/**
	 * Category at the last deactivate; checkNeedReload compares the navigator's category against
	 * it.
	 */
	private String lastCategory = null;
	protected BookListItem bookItem = null;
	/**
	 * Raw list of NovelChapter, written by ChapterLoadTask on its worker thread and read in
	 * onLoaded.
	 */
	List chapters = null;
	/**
	 * True from a chapter tap until the reader is launched or the download state triggers an open;
	 * it blocks further taps and marks the row being opened.
	 */
	boolean chapterOpening = false;
	NovelChapter currentChapter = null;
    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs this
     * view, so messages run there.
     */
    Handler mHandler = new ChapterOpenHandler(this);
	BookOnlineActivity activity;
	private ListView chapterList;
	/**
	 * Built in the constructor but attached to chapterList only in onLoaded.
	 */
	ChapterAdapter adapter;
	private TextView resultText;
	private ProgressBar totalLoading;

	private ProgressBar resourceLoading;
	private LinearLayout loadFailedLayout;
	private TextView loadFailedMsg;
	private TextView loadFailedAction;

	public BookChapterDetailView(Context context) {
		super(context);
		// The context must be a BookOnlineActivity, or this cast throws ClassCastException.
		activity = (BookOnlineActivity)context;
		LayoutInflater inflater = (LayoutInflater) (activity).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true makes this LinearLayout the parent of the inflated layout, so the
		// findViewById calls below search it.
		inflater.inflate(R.layout.bookonline_book_chapter_detail_page, this, true);

		Button backButton = (Button) findViewById(R.id.title_return_btn);
		backButton.setOnClickListener(new BackButtonClickListener(this));

		chapterList = (ListView) this.findViewById(R.id.book_chapter_detail_list);
		chapterList.setScrollingCacheEnabled(false);
		chapterList.setDividerHeight(0);
		chapterList.setDivider(null);
		adapter = new ChapterAdapter(context, activity);
		chapterList.setOnItemClickListener(new ChapterItemClickListener(this));

		resultText = (TextView) findViewById(R.id.bookonline_result);

		totalLoading = (ProgressBar) findViewById(R.id.total_loading);
		resourceLoading = (ProgressBar) findViewById(R.id.pb_resource_loading);

		loadFailedLayout = (LinearLayout) findViewById(R.id.ll_loading_data_failed);
		loadFailedMsg = (TextView) loadFailedLayout.findViewById(R.id.load_data_failed_msg);
		loadFailedAction = (TextView) loadFailedLayout.findViewById(R.id.load_data_failed_action);
		// Wraps the settings text in an HTML u tag so the link shows underlined.
		loadFailedAction.setText(Html.fromHtml("<u>" + activity.getString(R.string.setting_network) + "</u>"));
		loadFailedAction.setOnClickListener(new LoadFailedSettingsClickListener(this));

		// Starts observing download status at construction; activate registers again and
		// deactivate unregisters.
		init();
	}

	void setCurrentChapter(NovelChapter currentChapter) {
		Log.v(TAG, "setCurrentChapter[" + currentChapter + "]");
		this.currentChapter = currentChapter;
	}

	/**
	 * loading true shows the chapter list and hides the failure panel, ignoring actionStr, so null
	 * is fine there; false hides the list and shows actionStr in the failure panel, with the
	 * network settings link visible only when hasAction is true.
	 */
	private void showLoadState(boolean loading, boolean hasAction, String actionStr) {
		if (loading) {
			loadFailedLayout.setVisibility(View.GONE);
			chapterList.setVisibility(View.VISIBLE);
		} else {
			chapterList.setVisibility(View.GONE);
			loadFailedLayout.setVisibility(View.VISIBLE);
			loadFailedMsg.setText(actionStr);
			if (hasAction) {
				loadFailedAction.setVisibility(View.VISIBLE);
			} else {
				loadFailedAction.setVisibility(View.GONE);
			}
		}
	}

	private void resetOnOrientationChange() {
		// do nothing
	}

	private void onBeforeShow() {
		// do nothing
	}


	/**
	 * After a load, an empty or null chapter list sets dataError, so the list is replaced by the
	 * get_data_error text plus the settings link; the scan limit message shows without a link, and
	 * otherwise the list is shown.
	 */
	private void updateLoadState() {

		if (scanLimitReached) {
			showLoadState(false, false, activity.getString(R.string.scan_max_count));
		} else if (dataError) {
			showLoadState(false, true, activity.getString(R.string.get_data_error));
		} else {
			showLoadState(true, false, null);
		}
	}

	/**
	 * Reports a reload when the orientation changed or the navigator's category differs from
	 * lastCategory, and records the new orientation. Because lastCategory stays null until the
	 * first deactivate, equals returns false and the first call reports true.
	 */
	private boolean checkNeedReload(){
		// check screen orientation change
		int orientation = activity.getResources().getConfiguration().orientation;
		boolean needReload = false;
		if ((mOrientation == orientation) && activity.getNavigator().getCategory()
				.equals(lastCategory)) {
			needReload = false;
		} else {
			resetOnOrientationChange();
			mOrientation = orientation;
			needReload = true;
		}

		return needReload;
	}

	/**
	 * Loads currentPage and flag from the navigator; release stores them back.
	 */
	private void restoreCategoryState(){
		currentPage = activity.getNavigator().getSortType();
		flag = activity.getNavigator().getViewMode();
	}

	/**
	 * Launches FBReader on the book's local file and returns true, or returns false when there is
	 * no download record or the file is missing, the latter with a toast. ChapterOpenHandler
	 * treats false as the cue to download the current chapter.
	 */
	final boolean openBookInReader(){
		Intent intent = new Intent(getContext(), FBReader.class);
		DownloadRecord record = LocalDataManager.getInstance().getRecord(
				"book", bookItem.getBook().getId());
		if(record == null){
			Log.d(TAG, "open novel error ============ file not exist!");
			return false;
		}
		BookItem book = bookItem.getBook();
		String filePath;
		// With a chapter count of 0 the record's file name is used; otherwise the path is built
		// from description and id, for example description "abc" and id "42" give
		// "abc_42/abc.ltb".
		if(book.getChapterCount() == 0){
			filePath = AppConfig.getResourceFilePath("book", record.getFileName());
		} else {
			filePath = AppConfig.getResourceFilePath("book",
					book.getDescription() + "_" + book.getId() + "/" + book.getDescription() + ".ltb");
		}
		File bookFile = new File(filePath);
		if (!bookFile.exists()) {
			ResourceHelper.showToastRes(activity, R.string.resource_has_been_deleted);
			return false;
		}

		Uri uri = Uri.fromFile(bookFile);

		// If a reader activity is already in the task, CLEAR_TOP closes the activities above it so
		// that one receives this intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction(WOWREADER_ACTION);
		intent.setData(uri);
		NovelChapter chapter = getCurrentChapter();
		// The reader gets the chapter seq under "chapter" only when a chapter has been chosen.
		if(chapter != null){
			intent.putExtra("chapter", chapter.getSeq());
		}

		org.geometerplus.library.Library.getInstance().setOpenMode(2);
		try{
			activity.startActivity(intent);
		}catch(Exception e){

		}
		// Redraws the rows so their downloaded hints and opening indicators are recomputed.
		adapter.notifyDataSetChanged();
		return true;
	}

	final NovelChapter getCurrentChapter(){
		Log.v(TAG, "getCurrentChapter[" + currentChapter +"]");
		return currentChapter;
	}

	private void init() {
		activity.getBookStore().addObserver(this);
	}

	@Override
	public void bindActivity(BookOnlineActivity activity) {
		this.activity = activity;
	}

	@Override
	public void bindView(MainViewBase dynamicPage) {
		Log.d(TAG, activity.getNavigator().getRoute() + " page add to main view!");
		this.dynamicPage = dynamicPage;
		LinearLayout container = (LinearLayout) dynamicPage.findViewById(R.id.ll_dynamic_view);
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			parent.removeView(this);
		}
		container.addView(this);
	}

	/**
	 * Loads bookItem's chapter list off the UI thread in doInBackground; its Integer parameters,
	 * progress and result carry no data.
	 */
	class ChapterLoadTask extends AsyncTask<Integer, Integer, Integer> {

		protected Integer loadChapters(Integer... params) {
			Log.d(TAG, activity.getNavigator().getRoute() + "--------------- page loading thread begin---------------");

			// category, flag, chapters and dataError are fields of the outer view, written here on
			// the worker thread and read later by onLoaded and release.
			category = activity.getNavigator().getCategory();
			flag = activity.getNavigator().getScrollOffset();
			Log.v(TAG, "mFlag[" + flag + "]category[" + category + "]");

			long start = System.currentTimeMillis();

			chapters = DataManager.getInstance().loadDetail(bookItem.getBook());

			Log.d(TAG, "mFlag ======== " + flag + ", current page ============== " + currentPage);
			if (chapters != null && chapters.size() != 0) {
				dataError = false;
			} else {
				Log.d(TAG, category + " page data error!");
				dataError = true;
			}

			long now = System.currentTimeMillis();
			Log.d(TAG, activity.getNavigator().getRoute() + "--------------- page loading thread end--------------- passed " + (now-start) + " ms");

			// dynamicPage is null after deactivate, so a load that ends after the page was hidden
			// posts no callback.
			if (dynamicPage != null) {
				dynamicPage.postCallback(BookChapterDetailView.this);
			}

			return 0;
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			return loadChapters(params);

		}

		public void start(String category) {
			this.execute(0);
		}

	}

	@Override
	public void onStatusChanged(String type, String id, int status){
		Log.v(TAG, "updateDownloadStatus!!![" + status + "]");
		NovelItem book = (NovelItem)bookItem.getBook();
		
		if(chapterOpening && bookItem.getProgress() == 2){
			if(book.getChapterCount() == 2){
				chapterOpening = false;
				// Removing any queued copy first leaves at most one pending open message.
				mHandler.removeMessages(MSG_OPEN_BOOK_BY_CHAPTER);
				mHandler.sendEmptyMessage(MSG_OPEN_BOOK_BY_CHAPTER);
			}
		}
	} 

	/**
	 * Asks the activity's book source to download the given chapter seqs for bookItem;
	 * ChapterOpenHandler passes a single seq here when the local file is missing.
	 */
	protected synchronized void openChapters(List chapters){
		activity.getBookSource().download(bookItem, activity, chapters, false);
	}

    @Override
	public void deactivate() {
		Log.d(TAG, category + " page hide!");

		// Stops observing before the view is removed. dynamicPage must still be set, so this must
		// follow bindView.
		activity.getBookStore().removeObserver(this);
		this.setVisibility(View.GONE);
		activity.getTaskRunner().reset();
		LinearLayout container = (LinearLayout) this.dynamicPage
				.findViewById(R.id.ll_dynamic_view);
		container.removeView(this);
		// Cleared so getView2 returns null and a running ChapterLoadTask skips postCallback.
		dynamicPage = null;
		// Saved so the next checkNeedReload can tell whether the category changed.
		lastCategory = category;
		if (pageShown) {
			activity.getCacheHelper().stopStarUpdate();
		}
	}

    @Override
	public void activate() {

		// Read before either branch because the title below and ChapterLoadTask both use bookItem.
		bookItem = activity.getNavigator().getCurrentList();
		if (!activity.getNavigator().isBackAllowed() && !activity.getNavigator().isFromSearch()) {
			checkNeedReload();
		} else {
			if (!activity.getNavigator().isRefreshing()) {
			}
			// Coming from search without back allowed loads the saved sort type and view mode
			// before the reload.
			if(activity.getNavigator().isFromSearch() && !activity.getNavigator().isBackAllowed()){
				restoreCategoryState();
			}
			category = activity.getNavigator().getCategory();
			cacheKey = NavigationState.getNaviTitle(category);
			// Puts the page into its loading state before the task starts.
			onLoadFailed();
			new ChapterLoadTask().start(cacheKey);
		}

		pageShown = true;
		onBeforeShow();
		this.setVisibility(View.VISIBLE);

		Log.d(TAG, activity.getNavigator().getRoute() + " page show!");
		
		TextView title = (TextView) findViewById(R.id.title_text);
		// The title is the chapters label, " - " and the book name.
		title.setText(activity.getResources().getString(R.string.onlinebook_chapters)+ " - " +
				bookItem.getBook().getName());
		CategoryTabHelper.selectTab(activity, R.id.categorytab);
		
		// Clears any chapter opening left unfinished from a previous showing, so taps are accepted
		// again.
		chapterOpening = false;
		activity.getBookStore().addObserver(this);
	}

	@Override
	public void onLoaded() {
		resourceLoading.setVisibility(View.GONE);
		if (resultText != null && chapters != null) {
			resultText.setText(activity.getString(R.string.bookonline_total_chapters, ThousandsFormatter.format(chapters.size())));
		}

		resultText.setVisibility(View.VISIBLE);
		totalLoading.setVisibility(View.GONE);
		chapterList.setVisibility(View.VISIBLE);
		updateLoadState();
		activity.getNavigator().setRefreshing(false);
		Log.d(TAG, activity.getNavigator().getRoute() + " page load finished!");
		if (chapters != null) {
			// Passes the list reference to the adapter; setAdapter below then binds the adapter to
			// chapterList.
			adapter.setChapters(chapters);
		}
		if (adapter != null) {
			chapterList.setAdapter(adapter);
		}
	}

	@Override
	public void onLoadFailed() {
		resultText.setVisibility(View.GONE);
		// show loading
		totalLoading.setVisibility(View.VISIBLE);
		loadFailedLayout.setVisibility(View.GONE);
		activity.getTaskRunner().reset();

		chapterList.setVisibility(View.GONE);
		resourceLoading.setVisibility(View.VISIBLE);
		Log.d(TAG, activity.getNavigator().getRoute() + " page loading...");
	}

	@Override
	public MainViewBase getView2() {
		return dynamicPage;
	}

	@Override
	public void release() {
		activity.getNavigator().setSortType(currentPage);
		activity.getNavigator().setViewMode(flag);
	}

	/* ------------------------------------------------------- *
	 * 		                Adapter and SubClass               *
	 * ------------------------------------------------------- */

	class ChapterAdapter extends BaseAdapter {
		private BookOnlineActivity activity = null;
		/**
		 * Starts as an empty LinkedList, so getCount is 0 until setChapters; setChapters keeps the
		 * caller's list reference rather than copying it.
		 */
		List chapters;
		ChapterAdapter(Context context, BookOnlineActivity activity) {
			this.activity = activity;
			chapters = new LinkedList();
		}
		@Override
		public int getCount() {
			return chapters.size();
		}

		@Override
		public NovelChapter getItem(int position) {
			return (NovelChapter)chapters.get(position);
		}

		public void setChapters(List chapters) {
			this.chapters = chapters;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				view = layoutInflater.inflate(R.layout.bookonline_book_chapter_detail_list_item, parent, false);
				holder = new ViewHolder();
				holder.title = (TextView) view.findViewById(R.id.book_category_title);
				holder.progressBar = (ProgressBar) view.findViewById(R.id.open_chapter_progressbar);
				holder.downloadedHint = (ImageView) view.findViewById(R.id.downloaded_hint_image);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			NovelChapter chapter = (NovelChapter) chapters.get(position);
			if (chapter != null) {
				// The downloaded hint checks "<filename>_<id>/<seq>.lts", e.g. filename "abc", id
				// "42" and seq 3 give "abc_42/3.lts".
				String filePath = AppConfig.getResourceFilePath("book",
						bookItem.getBook().getDescription() + "_" + bookItem.getBook().getId() + "/" + chapter.getSeq() + ".lts");
				File file = new File(filePath);
				if (file.exists()) {
					holder.downloadedHint.setVisibility(View.VISIBLE);
				} else {
					holder.downloadedHint.setVisibility(View.GONE);
				}
				holder.title.setText(chapter.getTitle());

				// The current chapter's row, matched by equal seq, shows a progress bar and the
				// opening hint in place of its title while chapterOpening is true; every other row
				// shows its title. INVISIBLE keeps the hidden views' space so rows do not change
				// height.
				NovelChapter chapterNow = getCurrentChapter();
				// The opening hint is not held in ViewHolder, so it is looked up on every bind.
				TextView openingHint = (TextView)view.findViewById(R.id.bookonline_chapter_opening);
				if (chapterNow != null && chapterNow.getSeq().equals(chapter.getSeq()) && chapterOpening) {
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.title.setVisibility(View.GONE);
					openingHint.setVisibility(View.VISIBLE);
				} else {
					holder.progressBar.setVisibility(View.INVISIBLE);
					holder.title.setVisibility(View.VISIBLE);
					openingHint.setVisibility(View.INVISIBLE);
				}
			}

			return view;

		}

		/**
		 * Holds a row's child views so rebinding a reused row skips those lookups.
		 */
		class ViewHolder {
			TextView title;
			ProgressBar progressBar;
			ImageView downloadedHint;
		}


	}


}
