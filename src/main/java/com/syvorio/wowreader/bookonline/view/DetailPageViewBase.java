/*
 * An abstract detail page for one book, shown inside a host view and driven by route strings that
 * use '/' as a separator. bindView attaches the page to the host's dynamic container and calls the
 * subclass's initLayout. activate picks the book from the navigator, calls refreshContent and
 * starts a background load of ratings and comments. deactivate clears the rating widgets and
 * detaches the page. Download progress events from the book store arrive through onStatusChanged
 * and drive the download and favorite buttons. Subclasses must set detailLayout, the buttons and
 * the other widgets, and call bindViews, before activate or a progress event uses them.
 */
package com.syvorio.wowreader.bookonline.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.BookOnlineActivity;
import com.syvorio.wowreader.bookonline.MainViewBase;
import com.syvorio.wowreader.bookonline.MainViewController;
import com.syvorio.wowreader.bookonline.NavigationState;
import com.syvorio.wowreader.bookonline.local.LocalDataManager;
import com.syvorio.wowreader.bookonline.observer.DownloadStatusObserver;
import com.syvorio.wowreader.bookonline.data.BookItem;
import com.syvorio.wowreader.bookonline.data.DataManager;
import com.syvorio.wowreader.bookonline.data.MyComment;
import com.syvorio.wowreader.bookonline.data.StarDistribution;
import com.syvorio.wowreader.bookonline.online.DataItemBase;
import com.syvorio.wowreader.bookonline.adapter.BookListItem;
import com.syvorio.wowreader.bookonline.adapter.ListLoader;
import com.syvorio.wowreader.bookonline.adapter.MyCommentAdapter;
import com.syvorio.wowreader.bookonline.download.DownloadTaskInfo;
import com.syvorio.wowreader.bookonline.util.AppConfig;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

import java.util.List;
import java.util.Map;

public abstract class DetailPageViewBase extends LinearLayout implements DownloadStatusObserver, MainViewController {
	private static final String TAG = "DetailPageViewBase";

	protected BookOnlineActivity activity;
	
	protected View rootView;
	protected TextView titleText;
	protected Button returnButton;

	protected MainViewBase pageHost;
	protected BookListItem detailItem = null;

	public static final int MSG_UPDATE_THUMBNAIL = 1;
	public static final int MSG_OPEN_ONLINE_BOOK = 2;
	public static final int MSG_OPEN_ONLINE_BOOK_CHAPTER = 3;
	public static final int MSG_PRE_OPEN_ONLINE_BOOK_CHAPTER = 4;
	
	protected LinearLayout detailLayout;
	protected Button actionButton;
	protected Button downloadButton;
	protected LevelView userStarView;
	protected TextView userStarText;
	protected GridView userCommentsGrid;
	protected RatingBar myStarBar;
	protected GridView myCommentsGrid;
	protected Button submitCommentButton;
	protected TextView statusText;
	protected Button addFavoriteButton;
	protected Button removeFavoriteButton;

	/**
	 * Fetches the star distribution, the user's own comment and the star count off the UI thread
	 * and stores them in the outer fields. It then posts UPDATE_COMMENTS to mHandler with arg1 set
	 * to success or failure and obj set to the book id, so the widgets are updated on the UI
	 * thread. An AsyncTask can execute only once, so each activation creates a new task.
	 */
	class LoadStateTask extends AsyncTask<Integer, Object, Integer> {
		private BookItem bookKey;
		
		protected Integer loadInBackground(Integer... params)
        {
            try {
            	userComments = DataManager.getInstance().getStarDistribution(bookKey.getType(), bookKey.getId());
            	myComments = DataManager.getInstance().getMyComment(bookKey.getType(), bookKey.getId());
            	commentCount = DataManager.getInstance().getStarCount(bookKey.getType(), bookKey.getId());
            	
        		// The result counts as a failure when either the distribution or the own comment
        		// is null; commentCount is not checked.
        		if (userComments == null || myComments == null) {
        			Message message = mHandler.obtainMessage(UPDATE_COMMENTS);
        			message.arg1 = GET_COMMENTS_FAIL;
        			message.obj = bookKey.getId();
        			mHandler.sendMessage(message);
        			return GET_COMMENTS_FAIL;
        		} else {
        			Message message = mHandler.obtainMessage(UPDATE_COMMENTS);
        			message.arg1 = GET_COMMENTS_SUCCESS;
        			message.obj = bookKey.getId();
        			mHandler.sendMessage(message);
        		}
            } catch (Exception e) {
            }
            // Returns 0 on success and also when an exception is swallowed; GET_COMMENTS_FAIL is
            // returned only for null results.
            return 0;
        }
		
		/**
		 * bookKey is assigned before execute so that doInBackground sees it; the book must not be
		 * null.
		 */
		public void load(BookItem book)
        {
			bookKey = book;
            execute(0);
        }
		
		@Override
		protected Integer doInBackground(Integer... params) {
			return loadInBackground(params);
		}
	}
	
	/**
	 * Static, so it keeps its value across page instances; deactivate stores the shown book's id
	 * here and activate compares against it.
	 */
	private static String lastBookId = "";
	String currentBookId;
	MyCommentAdapter commentLoader;
	protected StarDistribution userComments;
	protected MyComment myComments;
	ListLoader listLoader;

	protected Map extras;
	int commentCount = 0;
	protected int userLevel;
	protected int myLevel;
	
	
	private static final int HEIGHT_USER = 35;
	private static final int HEIGHT_MY = 50;
	
	/**
	 * The context must be a BookOnlineActivity, otherwise the cast throws. Inflating with
	 * attachToRoot true puts the layout's children into this view and returns this view, so
	 * rootView is the page itself.
	 */
	public DetailPageViewBase(Context context) {
		super(context);
		
		activity = (BookOnlineActivity) context;
		rootView = ((LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.bookonline_detail_page_base, this, true);
		
		titleText = (TextView)rootView.findViewById(R.id.title_text);
		returnButton = (Button)findViewById(R.id.title_return_btn);

		// return
		returnButton.setOnClickListener(new CloseClickListener(this));
	}

	protected abstract void initLayout();
	protected abstract void refreshContent();
	
	/**
	 * Relies on bindViews having run, because userStarView and myStarBar are dereferenced without
	 * null checks.
	 */
	private void clear() {
		// rating
		this.userStarView.setValue(0);
		this.myStarBar.setProgress(0);
		
		if (listLoader != null)
			listLoader.clear();
		if (commentLoader != null)
			commentLoader.clear();
	}

	@Override
	public void bindActivity(BookOnlineActivity activity)
	{
		this.activity = activity;
	}
	@Override
	public void bindView(MainViewBase pageHost) {
		Log.d(TAG, activity.getNavigator().getCategory() + " detail page add to main view!");
		
		this.pageHost = pageHost;
		
		activity.getBookStore().addObserver(this);
		
		LinearLayout mainWindow = (LinearLayout) pageHost.findViewById(R.id.ll_dynamic_view);
		Log.d(TAG, "[debug] setting false");
		activity.getNavigator().setMoreAvailable(false);
		// A view can have only one parent, and addView throws if the page is still attached
		// elsewhere, so it is detached first.
		ViewGroup parent = (ViewGroup) this.getParent();
		if (parent != null)
			parent.removeView(this);
		mainWindow.addView(this);
		// initLayout runs only after the page is in the container, so subclasses can inflate into
		// an attached view.
		initLayout();
	}
	
	@Override
	public void deactivate() {
		Log.d(TAG, activity.getNavigator().getCategory() + " detail page hide!");
	
		// Needs pageHost from bindView to find the container; pageHost is nulled afterwards, so a
		// second deactivate without bindView would fail.
		clear();
		setVisibility(View.GONE);
		LinearLayout mainWindow = (LinearLayout) pageHost.findViewById(R.id.ll_dynamic_view);
		mainWindow.removeView(this);
		
		pageHost = null;
		lastBookId = currentBookId;
	}

	@Override
	public void activate() {
		Log.d(TAG, activity.getNavigator().getCategory() + " detail page show!");

		setVisibility(View.VISIBLE);
		
		activity.getNavigator().setRefreshing(false);
		String route = activity.getNavigator().getRoute();
		// Looks only at the last route segment. For example "/HOME/SEARCH_1" gives "SEARCH_1", so
		// the pending list is used. A route without '/' gives lastIndexOf -1, and +1 makes the
		// whole route the segment.
		if (route.substring(route.lastIndexOf('/') + 1).startsWith("SEARCH")) {
			Log.v(TAG,"ROUTE_SEARCH_PREFIX!!!");
			this.detailItem = activity.getNavigator().getPendingList();
		} else {
			// get data.
			this.detailItem = activity.getNavigator().getCurrentList();
			if (!activity.getNavigator().isBackAllowed()) {
			}
		}
		// When no book is available the page leaves by moving one route level up instead of
		// showing empty content.
		if (this.detailItem == null || this.detailItem.getBook() == null) {
			Log.d(TAG, activity.getNavigator().getCategory() + " detail page show error!");
			this.navigateUp();
		} else {
			Log.v(TAG, "mDetailItem[" + detailItem.getBook().getName() + "]");
			currentBookId = detailItem.getBook().getId();
			// Showing a different book from the last deactivated one marks the DataManager data as
			// stale before content is refreshed.
			if (!lastBookId.equals(currentBookId)) {
				DataManager.getInstance().setStale(true);
			}

			refreshContent();
			new LoadStateTask().load(detailItem.getBook());

			// The submit button starts each activation disabled.
			submitCommentButton.setEnabled(false);
		}
	}

	@Override
	public MainViewBase getView2() {
		return pageHost;
	}
	@Override
	public void onStatusChanged(String category, String id, int progress) {
		Log.v(TAG, "updateDownloadStatus!!![" + progress + "]");
		if (detailItem != null && detailItem.getBook() != null) {
			if ( category.equals(detailItem.getBook().getType())
				&& id.equals(detailItem.getBook().getId())) {
				detailItem.setProgress(progress);
				notifyStatusChanged();
			}
		}
	}
	@Override
	public void release(){}

	/**
	 * Requires detailLayout to be set by the subclass. The user rating grid is display-only, and
	 * the user's own rating bar is capped at 5.
	 */
	protected void bindViews() {
		LevelView spv_user = (LevelView) detailLayout.findViewById(R.id.userStar);
		this.userStarView = spv_user;
		this.userStarText = (TextView) detailLayout.findViewById(R.id.tv_userStar);
		userCommentsGrid = (GridView) detailLayout.findViewById(R.id.user_comments);
		userCommentsGrid.setEnabled(false);
		this.myStarBar = (RatingBar) detailLayout.findViewById(R.id.myStar);
		this.myStarBar.setMax(5);
		this.myCommentsGrid = (GridView) detailLayout.findViewById(R.id.my_comments);
		
		this.submitCommentButton = (Button) detailLayout.findViewById(R.id.submit_comment);
		this.submitCommentButton.setText(activity.getString(R.string.submit_comment));
		this.submitCommentButton.setOnClickListener(new CommentSubmitClickListener(this));
	}
	
	/**
	 * Submits the user's rating, reads back the book's new star value, writes it into the shown
	 * book and asks the cache helper to refresh stars. The book must be a DataItemBase for the
	 * cast; any exception ends the work without a report.
	 */
	class SubmitStarTask extends AsyncTask<Integer, Object, Integer> {
		private String bookType, id;
		private int star;
		private int[] starValues;

		public void submit(String bookType, String id, int star, int[] starValues) {
			this.bookType = bookType;
			this.id = id;
			this.star = star;
			this.starValues = starValues;

			execute(0);
		}
		
		protected Integer submitInBackground(Integer... params) {
	        try {
	        	DataManager.getInstance().submitRating(bookType, id, star, starValues);
	        	// reload the updated star value
	        	int starNew = DataManager.getInstance().getStar(bookType, id);
	        	((DataItemBase) detailItem.getBook()).setStar(starNew);
	        	activity.getCacheHelper().requestStarRefresh();
	        } catch (Exception e) {
	        }
			return 0;
		}
		@Override
		protected Integer doInBackground(Integer... params) {
			return submitInBackground(params);
		}
	}
	
	private static final int GET_COMMENTS_FAIL = -1;
	private static final int GET_COMMENTS_SUCCESS = 0;
	private static final int UPDATE_COMMENTS = 1;
	/**
	 * Receives the UPDATE_COMMENTS messages posted by LoadStateTask on the thread that created
	 * this page.
	 */
	private Handler mHandler = new CommentsHandler(this);


	/**
	 * All three loaders pass detailItem to the book source; they differ only in the view list
	 * given and whether a refresh is forced. refreshComments always forces a refresh with no
	 * views.
	 */
	protected synchronized void loadComments(final List views) {
		activity.getBookSource().download(detailItem, activity, views, false);
	}

	protected synchronized void loadCommentsOption(final List views, boolean refresh) {
		activity.getBookSource().download(detailItem, activity, views, refresh);
	}

	protected synchronized void refreshComments() {
		activity.getBookSource().download(detailItem, activity, null, true);	
	}
	
	/**
	 * Returns quietly when there is no download service. With no tasks, it reports status 1 for
	 * category "book", which turns the button back to "download". Otherwise only the first task
	 * whose id matches the book is acted on.
	 */
	protected synchronized void cancelDownload() {
		if (activity.getDownloadService() == null) {
			return;
		}
		List taskList = activity.getDownloadService().getTasks();
		Log.v(TAG, "list[" + taskList.size() + "]id[" + detailItem.getBook().getId() + "]");
		if (taskList.size() == 0) {
			activity.getBookStore().notifyStatus(
					"book", 
					detailItem.getBook().getId(), 
					1);
		}
		else
		{
			try {
				for (int i = 0; i < taskList.size(); i++) {
					DownloadTaskInfo info = (DownloadTaskInfo) taskList.get(i);
					if (TextUtils.equals(info.getId(), detailItem.getBook().getId())) {
						if (null != activity.getDownloadService()) {
							// The task is deleted before its saved file and local record are
							// removed. Status 1 is then reported under the task's name as the
							// category.
							activity.getDownloadService().deleteTask(info);
							String category = info.getName();
							String id = info.getId();
							// 尝试删除已承载文件
							String fullName = AppConfig.getResourceFilePath(category, info.getSavePath());
							ResourceHelper.deleteFileOrDirectory(fullName);
							// 尝试删除信息库
							LocalDataManager.getInstance().removeRecord(category, id);
							ResourceHelper.showToastText(activity, String.format(
									activity.getString(R.string.download_book_canceled),
									detailItem.getBook().getName()));
							activity.getBookStore().notifyStatus(category, id, 1);
						}
						break;
					}
				}
			} catch (Exception e) {
			}
		}
	}

	protected synchronized void confirmDelete() {
		// The OK button goes to ConfirmDialogClickListener; Cancel only dismisses the dialog.
		AlertDialog window = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.dialog_title))
                .setPositiveButton(activity.getString(R.string.dialog_button_ok), new ConfirmDialogClickListener(this))
                .setNegativeButton(activity.getString(R.string.dialog_button_cancel), new DialogDismissListener(this))
                .create();
		window.setMessage(String.format(activity.getString(R.string.delete_confirm_msg), detailItem.getBook().getName()));
		window.show();
	}

	/**
	 * Takes the text between the leading character and the last '/'. For example
	 * "/LOCAL_BOOKS/detail" gives "LOCAL_BOOKS", which is true. "/detail" has its last '/' at
	 * index 0 and gives false, as does any route of length 1 or less. isFavoritesRoute applies the
	 * same rule to the "FAVORITES" prefix.
	 */
	protected boolean isLocalRoute() {
		boolean localNet = false;
		String route = activity.getNavigator().getRoute();
		if (route.length() > 1 && route.lastIndexOf('/') != 0) {
			String tag = route.substring(1, route.lastIndexOf('/'));
			localNet = tag.startsWith("LOCAL");						
		}
		return localNet;
	}
	protected boolean isFavoritesRoute() {
		boolean favoritesNet = false;
		String route = activity.getNavigator().getRoute();
		if (route.length() > 1 && route.lastIndexOf('/') != 0) {
			String tag = route.substring(1, route.lastIndexOf('/'));
			favoritesNet = tag.startsWith("FAVORITES");						
		}
		return favoritesNet;
	}
	
	protected synchronized void enterRelatedPage() {
		String type = detailItem.getBook().getType();
		String route = activity.getNavigator().getRoute();
		
		// Drops an existing RELATED segment and the separator before it, so related pages do not
		// nest. For example "/HOME/RELATED_A" becomes "/HOME".
		int index = route.indexOf("RELATED");
		if (index != -1) {
			route = route.substring(0, index - 1);
		}
		String userNavPage = (String) NavigationState.getRelatedRoutes().get(type);
		
		// The '/' is left out only for a short route that was not cut from index 1. For example,
		// with "/" and no RELATED the result is "/" + page. With "/RELATED_A", index is 1 and the
		// cut leaves "", so the '/' is kept and the result is "/" + page again.
		String userRoute = route + ((route.length() <= 1 && index != 1) ? "" : "/") + userNavPage;

		// The secondary list is set before navigating so the related page can read the book the
		// user came from.
		activity.getNavigator().setBackAllowed(true);
		
		activity.getNavigator().setSecondaryList(detailItem);
		this.pageHost.navigateTo(userRoute);	
	}

	/**
	 * Removes the last segment. For example "/HOME/detail" becomes "/HOME", and "/detail" becomes
	 * "" and then "/". Routes of length 1 or less stay put, and nothing navigates once deactivate
	 * has nulled pageHost.
	 */
	protected void navigateUp() {
		String route = activity.getNavigator().getRoute();
		if (route.length() > 1) {
			String newRoute = route.substring(0, route.lastIndexOf('/'));
			if (newRoute == null || "".equals(newRoute)) {
				newRoute = "/";
			}
			activity.getNavigator().setBackAllowed(true);
			if (this.pageHost != null) {
				this.pageHost.navigateTo(newRoute);
			}
		}
	}

	/**
	 * Progress 0 means downloading, 1 means available to download and 2 means downloaded; other
	 * values change nothing. The download and favorite buttons must already be set by the
	 * subclass.
	 */
	protected void notifyStatusChanged() {
		Log.v(TAG, "[notifyStatusChanged]" + detailItem.getProgress());
        switch (detailItem.getProgress()) {
        case 0:
        	downloadButton.setText(activity.getString(R.string.resource_downloading));
        	downloadButton.setEnabled(true);
        	break;
        case 1:
        	downloadButton.setText(activity.getString(R.string.btn_download));
        	downloadButton.setEnabled(true);
        	break;
        case 2:
        	downloadButton.setText(activity.getString(R.string.btn_downloaded));
        	downloadButton.setEnabled(true);
        	addFavoriteButton.setEnabled(true);
        	removeFavoriteButton.setEnabled(true);
            downloadButton.setVisibility(View.GONE);
            addFavoriteButton.setVisibility(View.GONE);
            removeFavoriteButton.setVisibility(View.GONE);
            // A downloaded book that was still marked selected is unmarked and dropped from the
            // favorites store. Long.valueOf requires a numeric book id, otherwise it throws
            // NumberFormatException.
            if (detailItem.isSelected()) {
            	detailItem.setSelected(false);
            	Long fileId = Long.valueOf(detailItem.getBook().getId());
            	// 移除收藏夹
            	com.syvorio.wowreader.bookonline.local.FavoritesStore mOptionsList = new com.syvorio.wowreader.bookonline.local.FavoritesStore(); 
            	mOptionsList.remove(fileId);
            	// 收藏夹删除
            	ResourceHelper.showToastText(activity, 
            			activity.getString(R.string.bookonline_favorites_del, detailItem.getBook().getName() + " "));
            }
        	break;
        default:
        	break;
        }
    }

}
