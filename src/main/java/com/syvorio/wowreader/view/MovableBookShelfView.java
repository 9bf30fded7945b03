/*
 * Hosts a bookshelf screen that shows the library either as a draggable grid of covers over shelf
 * artwork or as a sectioned list, picks the starting mode from a saved preference, and switches
 * modes with toggleViewMode while carrying each book's selection across. The nested BookAdapter
 * loads book lists from the library singleton in refresh and builds each grid cell in getView. It
 * looks for cover images on every mounted storage volume, which are held in a shared static list.
 * BookItemView is the grid cell and supplies the grow and shrink animations played while an item
 * is dragged. onBookClicked either toggles a book's selection in edit mode or opens the book in a
 * reader after a fly-out animation on the activity's shelves frame, so setActivity must be called
 * before any click reaches it. dispatchDraw paints a large letter chosen by setSectionIndex over
 * the children and recycles pooled bitmaps after a configuration change.
 */
package com.syvorio.wowreader.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvorio.paging.DragGridView;
import com.syvorio.paging.DrawableEdgeDrawer;
import com.syvorio.paging.ItemAdapter;
import com.syvorio.resource.ResourceManager;
import com.syvorio.sysprop.StorageUtils;
import com.syvorio.wowreader.R;
import com.syvorio.wowreader.adapter.BookshelfAdapter;
import com.syvorio.wowreader.animation.FlyBookAnimation;
import com.syvorio.wowreader.drawable.BookshelfDrawable;
import com.syvorio.wowreader.drawable.FastBitmapDrawable;
import com.syvorio.wowreader.ui.DensityHelper;
import com.syvorio.wowreader.ui.MovableBookShelvesActivity;
import com.syvorio.wowreader.ui.PageBackgroundDrawer;
import com.syvorio.wowreader.update.ExtStorageInfo;
import com.syvorio.wowreader.update.StorageManager;
import com.solvefen.ActivityStats;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.geometerplus.android.fbreader.FBReader;

public class MovableBookShelfView extends LinearLayout {
	private static final String TAG = "wowReader.MovableBookShelfView";
	/**
	 * Container inflated from the layout; both the shelf grid and the list are added to it and
	 * stacked, and only one is visible at a time.
	 */
	private RelativeLayout searchLayout;
	private DragGridView shelfView;

	private InputMethodManager inputMethod;

	private ListView listView;
	/**
	 * List-mode adapter; getBookList, scrollToSection and the selection hand-over in
	 * toggleViewMode all read from it.
	 */
	BookshelfAdapter listAdapter;

	public static final int TYPE_BOOKSHELF_MODEL = 0;
	public static final int TYPE_BOOKLIST_MODEL = 1;

	/**
	 * Mirrors which of the two views is shown, but toggleViewMode decides direction from
	 * listView.isShown() rather than from this field.
	 */
	private int viewMode = TYPE_BOOKSHELF_MODEL;
	/**
	 * Set by onConfigurationChanged and consumed by the next dispatchDraw, which then recycles
	 * pooled bitmaps for the old orientation.
	 */
	private boolean configChanged = false;
	private int lastWidth = 0;
	private int lastHeight = 0;
	
	/**
	 * -1 means no letter overlay; valid values 0 to 26 index bigLetterIcons.
	 */
	private int sectionIndex = -1;
	private Bitmap letterBitmap = null;
	private Paint letterPaint = new Paint();
	/**
	 * Index 0 is the big_letter_all image and indexes 1 to 26 follow big_letter_a through
	 * big_letter_z in order, which gives 27 entries; setSectionIndex checks this range.
	 */
	private static final Integer[] bigLetterIcons = {
		R.drawable.big_letter_all,
		R.drawable.big_letter_a,
		R.drawable.big_letter_b,
		R.drawable.big_letter_c,
		R.drawable.big_letter_d,
		R.drawable.big_letter_e,
		R.drawable.big_letter_f,
		R.drawable.big_letter_g,
		R.drawable.big_letter_h,
		R.drawable.big_letter_i,
		R.drawable.big_letter_j,
		R.drawable.big_letter_k,
		R.drawable.big_letter_l,
		R.drawable.big_letter_m,
		R.drawable.big_letter_n,
		R.drawable.big_letter_o,
		R.drawable.big_letter_p,
		R.drawable.big_letter_q,
		R.drawable.big_letter_r,
		R.drawable.big_letter_s,
		R.drawable.big_letter_t,
		R.drawable.big_letter_u,
		R.drawable.big_letter_v,
		R.drawable.big_letter_w,
		R.drawable.big_letter_x,
		R.drawable.big_letter_y,
		R.drawable.big_letter_z
	};

	@SuppressWarnings("deprecation")
	public MovableBookShelfView(Context context) {
		// Both constructors repeat the same setup, so a change to one usually has to be copied
		// into the other.
		super(context);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot true makes the layout's views children of this LinearLayout,
		// so findViewById below can find the search layout and the switch button.
		inflater.inflate(R.layout.bookshelf_movable_shelves, this, true);

		searchLayout = (RelativeLayout) findViewById(R.id.bookshelf_search_layout);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		// The grid is added before the list, and both fill the search layout; visibility alone
		// decides which one the user sees.
		shelfView = createShelfView();
		searchLayout.addView(shelfView, lp);

		listView = createListView();
		listView.setVisibility(View.GONE);

		searchLayout.addView(listView, lp);

		SharedPreferences sp = mContext.getSharedPreferences(
				"wowReader", 0);
		// Reads the saved mode from the "wowReader" preferences. A value of 0, which is also the
		// default when nothing is saved, starts in shelf mode and any other value starts in list
		// mode. The switch button always shows the icon of the mode it would switch to.
		int ShelfModel = sp.getInt("shelfmodel", 0);
		if (ShelfModel == 0) {
			listView.setVisibility(View.GONE);
			shelfView.setVisibility(View.VISIBLE);
			ImageView share = (ImageView) this.findViewById(R.id.bookshelf_switch);
			share.setImageResource(R.drawable.bookshelf_list);
			viewMode = TYPE_BOOKSHELF_MODEL;
		} else {
			shelfView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			ImageView share = (ImageView) this.findViewById(R.id.bookshelf_switch);
			share.setImageResource(R.drawable.bookshelf_movableshelf);
			viewMode = TYPE_BOOKLIST_MODEL;
		}
	}

	public MovableBookShelfView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.bookshelf_movable_shelves, this, true);

		searchLayout = (RelativeLayout) findViewById(R.id.bookshelf_search_layout);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		shelfView = createShelfView();
		searchLayout.addView(shelfView, lp);

		listView = createListView();
		listView.setVisibility(View.GONE);
		searchLayout.addView(listView, lp);

		SharedPreferences sp = mContext.getSharedPreferences(
				"wowReader", 0);
		int shelfmodel = sp.getInt("shelfmodel", 0);
		if (shelfmodel == 0) {
			listView.setVisibility(View.GONE);
			shelfView.setVisibility(View.VISIBLE);
			ImageView share = (ImageView) this.findViewById(R.id.bookshelf_switch);
			share.setImageResource(R.drawable.bookshelf_list);
			viewMode = TYPE_BOOKSHELF_MODEL;
		} else {
			shelfView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			ImageView share = (ImageView) this.findViewById(R.id.bookshelf_switch);
			share.setImageResource(R.drawable.bookshelf_movableshelf);
			viewMode = TYPE_BOOKLIST_MODEL;
		}
	}

	Context mContext;

	private Drawable createShelfBackground() {
		// The 144 dp height is the same value createShelfView uses for grid rows.
		Drawable d = new BookshelfDrawable(mContext, DensityHelper.getInstance().dpToPx(144),this);
		return d;
	}

	private ListView createListView() {
		ListView lv = new ListView(mContext);
		// The adapter starts with no data; it is given the host view so list rows can call back
		// into this class.
		listAdapter = new BookshelfAdapter(mContext,
				android.R.layout.simple_list_item_1, null);
		listAdapter.setHostView(this);
		// Removing the divider and the fading edge keeps list rows flush against each other.
		lv.setDivider(null);
		lv.setAdapter(listAdapter);
		lv.setVerticalFadingEdgeEnabled(false);
		lv.setOnItemClickListener(new BookItemClickListener(this));
		return lv;
	}

	/**
	 * Edit mode has to be set on both adapters, since either view may be shown after a toggle; the
	 * grid's books can be dragged to a new place only in edit mode.
	 */
	public void setEditMode(boolean editable) {
		BookAdapter ba = (BookAdapter) shelfView.getAdapter();
		ba.setSelectMode(editable);
		shelfView.setDragEnabled(editable);

		listAdapter.setEditMode(editable);
		listAdapter.notifyDataSetInvalidated();
	}

	public void setFadingEdgeEnabled(boolean enable) {
		// Only affects the grid; the list's fading edge is turned off once in createListView.
		shelfView.setVerticalFadingEdgeEnabled(enable);
	}

	protected void onBookClicked(DragGridView gv, View v, int index) {
		// Ignores taps while a fly-out animation is running. Every early return below resets the
		// animating flag, because it is set to true before the checks and would otherwise block
		// all later taps.
		if(activity.isAnimating()){
			Log.v(TAG, "onBookClicked:Animation is activated! ignore this action!");
			return;
		}
		android.graphics.Rect rect = new android.graphics.Rect();
		// Captures the tapped cell's on-screen rectangle before anything changes, so the fly-out
		// animation can start from where the cover is drawn.
		v.getGlobalVisibleRect(rect);
		// The input method manager is looked up once, on the first tap, and then reused; an open
		// soft keyboard is hidden before the animation starts.
		if (inputMethod == null)
			inputMethod = (InputMethodManager) mContext
					.getApplicationContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
		if (inputMethod.isActive()) {
			inputMethod.hideSoftInputFromWindow(getWindowToken(), 0);
		}
		activity.setAnimating(true);
		BookAdapter adapter = (BookAdapter) shelfView.getAdapter();
		LinkedList items = adapter.getBooks();
		// Hands the grid's current list to the activity even when the index check below fails.
		activity.setBookList(items);
		// Guards against a stale index, for example a tap on a cell whose position is past the end
		// of a list that was shrunk by a refresh.
		if (items == null || index >= items.size()) {
			activity.setAnimating(false);			
			return;
		}
		org.geometerplus.library.Book bookObj = (org.geometerplus.library.Book) items.get(index);
		org.geometerplus.zlibrary.core.filesystem.BaseFile bookData = bookObj.file;
		// Only books backed by a DiskFile can be opened; any other file type ends the tap
		// silently.
		if (!(bookData instanceof org.geometerplus.zlibrary.core.filesystem.DiskFile))
		{
			activity.setAnimating(false);			
			return;
		}
		// In edit mode a tap only flips the book's selected flag and redraws the grid, so the
		// check icons chosen in getView follow the new state.
		if (adapter.selectMode) {
			bookObj.setSelected(!bookObj.isSelected());
			adapter.notifyDataSetInvalidated();
			activity.setAnimating(false);			
			return;
		} else {
			org.geometerplus.zlibrary.core.filesystem.DiskFile bookItem = bookData.getPhysicalFile();
			String fullPath = bookItem.getPath();
			if (fullPath == null)
			{
				activity.setAnimating(false);			
				return;
			}
			Intent intent = new Intent();
			// Both the PDF path and the other-format path go through open mode 1.
			org.geometerplus.library.Library.getInstance().setOpenMode(1);
			if (bookItem.getExtension().equalsIgnoreCase("pdf"))// pdf
			{
				org.geometerplus.library.Library.getInstance().setCurrentBook(bookObj);
				org.geometerplus.library.Library.addToRecentList(bookObj);
				intent.setAction(Intent.ACTION_VIEW);
				Uri uri = Uri.fromFile(bookItem.javaFile());
				intent.setData(uri);
				intent.setClass(mContext,com.googlecode.ixmedor.PDFViewerActivity.class);
				ActivityStats.onEvent(mContext, "WR_pdf_read");
			} else {
				intent.setData(Uri.parse("file://" + fullPath));
				intent.setAction(Intent.ACTION_VIEW);
				intent.setClass(mContext, FBReader.class);
			}
			activity.getShelvesFrame().setMode(1);
			// Marking the tapped index as highlighted makes getView hide that cell, so only the
			// animated copy is visible while it flies.
			getBookAdapter().setHighlight(true, index);
			getBookAdapter().notifyDataSetChanged();
			
			PageBackgroundDrawer.getInstance(mContext).drawBackground(null);
			FlyBookAnimation animation = new FlyBookAnimation(mContext, v,false, activity.getShelvesFrame(), rect);
			animation.setDuration(600);
			// The reader intent is not started here; the animation listener is given it and runs
			// it once the 600 ms animation has played.
			animation.setAnimationListener(new AnimationStartActivityListener(this,intent));
			activity.getShelvesFrame().setOverlay(animation);

			activity.getShelvesFrame().startAnimation(animation);
		}

	}
	
	/**
	 * Shared by every BookAdapter; it holds ExtStorageInfo entries for the mounted volumes and is
	 * filled by loadStorageVolumes under its own lock.
	 */
	private static ArrayList storageList = new ArrayList();

	/**
	 * Grid adapter that owns the book list shown on the shelf. It also keeps a weak map from
	 * position to cell view, and a set of prebuilt placeholder drawables used when no cover image
	 * is found.
	 */
	public static final class BookAdapter extends ItemAdapter {
		private Context mContext;
		private org.geometerplus.library.BookList rootFolder;

		private String currentPath;

		private int viewModeValue;

		private LinkedList books;

		/**
		 * Value returned by getCount; refresh sets it to the size of the list it finally keeps.
		 */
		private int bookCount;

		/**
		 * When true, every cover gets a selected or unselected check icon; setSelectMode changes
		 * it and redraws.
		 */
		private boolean selectMode = false;

		private final Bitmap unknownCover;
		private final Bitmap bookBackground;
		private final Bitmap coverOverlay;
		private final Bitmap unselectedIcon;
		private final Bitmap selectedIcon;
		private final Bitmap newIcon;
		private final Bitmap onlineIcon;

		private final FastBitmapDrawable defaultItem;
		private final FastBitmapDrawable plainItem;
		private final FastBitmapDrawable unselectedItem;
		private final FastBitmapDrawable selectedItem;
		private final FastBitmapDrawable unselectedItemNoBadge;
		private final FastBitmapDrawable selectedItemNoBadge;
		private final FastBitmapDrawable newItem;
		private final FastBitmapDrawable newPlainItem;
		private final FastBitmapDrawable newSelectedItem;
		private final FastBitmapDrawable newSelectedPlainItem;
		private final FastBitmapDrawable newUnselectedItem;
		private final FastBitmapDrawable newUnselectedPlainItem;

		private final FastBitmapDrawable onlineItem;
		private final FastBitmapDrawable onlinePlainItem;
		private final FastBitmapDrawable onlineSelectedItem;
		private final FastBitmapDrawable onlineSelectedPlainItem;
		private final FastBitmapDrawable onlineUnselectedItem;
		private final FastBitmapDrawable onlineUnselectedPlainItem;	
		
		/**
		 * All placeholder drawables share one unknown-cover bitmap and one background, and differ
		 * only in the badge (new, online or none) and the check icon they carry. coverOverlay is
		 * null for every one of them.
		 */
		public BookAdapter(int count, Context context) {
			mContext = context;
			bookCount = count;

			unknownCover = BitmapFactory.decodeResource(mContext
					.getResources(), R.drawable.unknown_cover_130x164);
			bookBackground = BitmapFactory.decodeResource(mContext
					.getResources(), R.drawable.book_bg);
			coverOverlay = null;
			unselectedIcon = BitmapFactory.decodeResource(mContext
					.getResources(), R.drawable.book_unselected);
			selectedIcon = BitmapFactory.decodeResource(mContext
					.getResources(), R.drawable.book_selected);
			newIcon = BitmapFactory.decodeResource(mContext
					.getResources(), R.drawable.bookshelf_new);
			onlineIcon = BitmapFactory.decodeResource(mContext
					.getResources(), R.drawable.bookshelf_online);
			
			
			defaultItem = new FastBitmapDrawable(unknownCover, bookBackground,
					coverOverlay, null, null, null);
			plainItem = new FastBitmapDrawable(unknownCover, bookBackground,
					coverOverlay, null, null, null);
			unselectedItem = new FastBitmapDrawable(unknownCover,
					bookBackground, coverOverlay, null, unselectedIcon, null);
			selectedItem = new FastBitmapDrawable(unknownCover, bookBackground,
					coverOverlay, null, selectedIcon, null);
			unselectedItemNoBadge = new FastBitmapDrawable(unknownCover, bookBackground,
					coverOverlay, null, unselectedIcon, null);
			selectedItemNoBadge = new FastBitmapDrawable(unknownCover, bookBackground,
					coverOverlay, null, selectedIcon, null);			
			
			newItem = new FastBitmapDrawable(unknownCover, bookBackground,
					coverOverlay, newIcon, null, null);

			newPlainItem = new FastBitmapDrawable(unknownCover, bookBackground,
					coverOverlay, newIcon, null, null);
			

			newSelectedItem = new FastBitmapDrawable(unknownCover, bookBackground,
					coverOverlay, newIcon, selectedIcon, null);
			
			newSelectedPlainItem = new FastBitmapDrawable(unknownCover, bookBackground,
					coverOverlay, newIcon, selectedIcon, null);
			
			newUnselectedItem = new FastBitmapDrawable(unknownCover, bookBackground,
					coverOverlay, newIcon, unselectedIcon, null);
			
			newUnselectedPlainItem = new FastBitmapDrawable(unknownCover, bookBackground,
					coverOverlay, newIcon, unselectedIcon, null);
			
			onlineItem = new FastBitmapDrawable(unknownCover, bookBackground,
					coverOverlay, onlineIcon, null, null);
			
			onlinePlainItem = new FastBitmapDrawable(unknownCover, bookBackground,
					coverOverlay, onlineIcon, null, null);
			
			onlineSelectedItem = new FastBitmapDrawable(unknownCover, bookBackground,
					coverOverlay, onlineIcon, selectedIcon, null);
			
			onlineSelectedPlainItem = new FastBitmapDrawable(unknownCover, bookBackground,
					coverOverlay, onlineIcon, selectedIcon, null);
			
			onlineUnselectedItem = new FastBitmapDrawable(unknownCover, bookBackground,
					coverOverlay, onlineIcon, unselectedIcon, null);
			
			onlineUnselectedPlainItem = new FastBitmapDrawable(unknownCover, bookBackground,
					coverOverlay, onlineIcon, unselectedIcon, null);
	

			storageManager = StorageManager.getInstance(mContext, mContext
					.getContentResolver());
			selectMode = false;
		}

		private StorageManager storageManager = null;

		/**
		 * Set by getView when it first sees a position past the end of the list, so later calls do
		 * not start another loading thread while it stays true.
		 */
		boolean loadingStarted = false;

		private boolean isBookSelected(org.geometerplus.library.Book bookObj) {
			if (bookObj != null) {
				return bookObj.isSelected();
			} else {
				return false;
			}
		}
		
		/**
		 * A book is treated as first when it equals the book of item 0 in the recent-books folder;
		 * an empty or null folder means no book is first.
		 */
		private boolean isFirstBook(org.geometerplus.library.Book bookObj)
		{
			if (rootFolder == null || !rootFolder.hasChildren())
			{
				return false;
			}
			List rootFolderChildren = rootFolder.items();
			if (rootFolderChildren.size() > 0) {
				org.geometerplus.library.BookListItem item = (org.geometerplus.library.BookListItem) rootFolderChildren.get(0);
				return item.book.equals(bookObj);
			}
			return false;
		}

		/**
		 * Returns a drawable built from the book's cover image, or null when no cover file is
		 * found or memory runs out, in which case getView falls back to a placeholder.
		 */
		private FastBitmapDrawable createCoverDrawable(String coverPath,
				boolean supportLtb, boolean isNewBook, boolean isBookSelected,
				boolean isFirstBook) {
			Bitmap cover = null;
			FastBitmapDrawable fbd = null;
			try {
				// Only the last extension is removed, so a short name of "Moby.Dick.epub" becomes
				// "Moby.Dick" and the candidate file is "Moby.Dick.jpg".
				int dotIndex = coverPath.lastIndexOf('.');
				if (dotIndex != -1) {
					coverPath = coverPath.substring(0, dotIndex);
				}

				ArrayList<String> fullCoverPathList = new ArrayList<String>();
				if (storageList != null) {
					// The volume list is reloaded when it holds zero or one entry, so a card that
					// was mounted after the last load can be found.
					if (storageList.size() == 0 || storageList.size() == 1) {
						loadStorageVolumes();
					}
					if (storageList.size() > 0) {
						for (int i = 0; i < storageList.size(); i++) {
							// One candidate path is built per mounted volume, of the form "<volume
							// path>/wowResource/book/.cover/<name>.jpg". The volumes are tried in
							// list order, and the first existing file is decoded.
							fullCoverPathList
									.add(((ExtStorageInfo) storageList.get(i)).path
											+ "/wowResource/book/.cover/" + coverPath + ".jpg");
						}
					}
				}

				if (fullCoverPathList.size() > 0) {
					for (int i = 0; i < fullCoverPathList.size(); i++) {
						if (new File((String) fullCoverPathList.get(i))
								.exists()) {
							cover = BitmapFactory
									.decodeFile((String) fullCoverPathList
											.get(i));
							break;
						}
					}
				}

				// A book with a cover and both flags set shows the new badge; the online badge
				// appears only on books that are not new. In select mode the selected or
				// unselected icon is also added.
				if (cover != null) {
					if (selectMode) {
						if (isBookSelected) {
							if (isFirstBook) {
								if (isNewBook) {
									fbd = new FastBitmapDrawable(cover,
											bookBackground, coverOverlay,
											newIcon, selectedIcon, null);
								} else if (supportLtb) {
									fbd = new FastBitmapDrawable(cover,
											bookBackground, coverOverlay,
											onlineIcon, selectedIcon, null);
								} else {
									fbd = new FastBitmapDrawable(cover,
											bookBackground, coverOverlay, null,
											selectedIcon, null);
								}
							} else {
								if (isNewBook) {
									fbd = new FastBitmapDrawable(cover,
											bookBackground, coverOverlay,
											newIcon, selectedIcon, null);
								} else if (supportLtb) {
									fbd = new FastBitmapDrawable(cover,
											bookBackground, coverOverlay,
											onlineIcon, selectedIcon, null);
								} else {
									fbd = new FastBitmapDrawable(cover,
											bookBackground, coverOverlay, null,
											selectedIcon, null);
								}
							}
						} else {
							if (isFirstBook) {
								if (isNewBook) {
									fbd = new FastBitmapDrawable(cover,
											bookBackground, coverOverlay,
											newIcon, unselectedIcon, null);
								} else if (supportLtb) {
									fbd = new FastBitmapDrawable(cover,
											bookBackground, coverOverlay,
											onlineIcon, unselectedIcon, null);
								} else {
									fbd = new FastBitmapDrawable(cover,
											bookBackground, coverOverlay, null,
											unselectedIcon, null);
								}
							} else {
								if (isNewBook) {
									fbd = new FastBitmapDrawable(cover,
											bookBackground, coverOverlay,
											newIcon, unselectedIcon, null);
								} else if (supportLtb) {
									fbd = new FastBitmapDrawable(cover,
											bookBackground, coverOverlay,
											onlineIcon, unselectedIcon, null);
								} else {
									fbd = new FastBitmapDrawable(cover,
											bookBackground, coverOverlay, null,
											unselectedIcon, null);
								}
							}
						}
					} else {
						if (isFirstBook) {
							if (isNewBook) {
								fbd = new FastBitmapDrawable(cover,
										bookBackground, coverOverlay, newIcon,
										null, null);
							} else if (supportLtb) {
								fbd = new FastBitmapDrawable(cover,
										bookBackground, coverOverlay,
										onlineIcon, null, null);
							} else {
								fbd = new FastBitmapDrawable(cover,
										bookBackground, coverOverlay, null,
										null, null);
							}
						} else {
							if (isNewBook) {
								fbd = new FastBitmapDrawable(cover,
										bookBackground, coverOverlay, newIcon,
										null, null);
							} else if (supportLtb) {
								fbd = new FastBitmapDrawable(cover,
										bookBackground, coverOverlay,
										onlineIcon, null, null);
							} else {
								fbd = new FastBitmapDrawable(cover,
										bookBackground, coverOverlay, null,
										null, null);
							}
						}
					}
				}
			} catch (OutOfMemoryError e) {
				// After an out-of-memory error the bitmap pool is emptied and the garbage
				// collector is asked to run. Whatever fbd held at the time is returned, which is
				// usually null, so getView falls back to a placeholder.
				Log.e(TAG, "createCoverDrawable:" + e);
				try {
					org.geometerplus.zlibrary.ui.android.app.BitmapPool.getInstance().clearAll();
				} catch (Exception e2) {
					Log.e(TAG,
							"Exception happens when try to free all bitmaps");
				}
				System.gc();
				System.gc();
				System.gc();
				return fbd;
			}
			return fbd;
		}

		private void loadStorageVolumes() {
			// Locking the shared static list keeps two adapters from clearing and filling it at
			// the same time.
			synchronized (storageList) {
				storageList.clear();
				if (storageManager.isMultiCards()) {
					String list = StorageUtils.getVolumeList();
					// The volume list is a colon-separated string of names. Each name is asked for
					// its path, state and type; only volumes whose state reads "mounted" are kept,
					// and a "udisk" type is stored as type 1.
					String volumes[] = list.split(":");
					try {
						for (String v : volumes) {
							ExtStorageInfo item = new ExtStorageInfo();
							item.name = v;
							item.path = StorageUtils.getPathOf(v);
							item.label = StorageUtils.getStateOf(v);
							if("udisk".equalsIgnoreCase(StorageUtils.getTypeOf(v)))
							{
								item.type = 1;
							}
							else
							{
								item.type = 0;							
							}
							String binded = StorageUtils.getBindPath();
							// A volume whose path equals the bind path, compared without regard to
							// case, is flagged primary.
							if (item.path.equalsIgnoreCase(binded)) {
								item.primary = 1;
							} else {
								item.primary = 0;
							}
							if ("mounted".equalsIgnoreCase(item.label)) {
								storageList.add(item);
							}
						}
					} catch (Exception ex) {
						Log.e(TAG, "Exception happens:" + ex);
						// Any exception while reading volumes empties the list, so the next cover
						// lookup sees zero entries and tries again.
						storageList.clear();
					}
				} else {
					Log.v(TAG, "setupExternalStorageInfo: single cards!");
					// single card: add the default storage unless the device status is 4
					if (storageManager.getStorageDevStatus() != 4) 
					{
						ExtStorageInfo item = new ExtStorageInfo();
						item.name = "C";
						// The single-card entry uses the application's SD card path and is assumed
						// mounted without checking.
						item.path = org.geometerplus.app.AppPaths.getSdcardPath();
						item.label = "mounted";
						item.type = 0;
						storageList.add(item);
					}
				}
			}
		}

		public void setSelectMode(boolean select) {
			// Redraws only when the mode actually changes, so repeated calls with the same value
			// cost nothing.
			if (select != selectMode) {
				selectMode = select;
				notifyDataSetInvalidated();
			}
		}

		@SuppressWarnings("unchecked")
		public void putItemView(int index, BookItemView view) {
			// Views are held through weak references, so the map does not keep recycled cells
			// alive; getItemView returns null for a position that was never recorded or whose view
			// has been collected.
			itemViews.put(new Integer(index), new WeakReference(view));
		}

		public void setHighlight(boolean hasHighLight, int highLightIndex) {
			// Only records the state; callers must notify the adapter for getView to hide the
			// highlighted cell.
			this.highlightEnabled = hasHighLight;
			this.highlightPosition = highLightIndex;
		}

		public synchronized void refresh(String currentPathValue,int viewModeValue) {
			Log.v(TAG, "refresh[" + currentPathValue + "]");
			setCurrentPath(currentPathValue);
			setViewModeValue(viewModeValue);

			// Both lists are reloaded from the library on every refresh, and the synchronized
			// method keeps path, mode and list consistent with each other.
			rootFolder = org.geometerplus.library.Library.getInstance().getRecentBooks(false);
			books = org.geometerplus.library.Library.getInstance().getAllBooks(false);

			// A null path or "0" means the whole library. Any other path filters by category in
			// list mode or by letter in shelf mode, and the count methods replace books with the
			// filtered list.
			if (currentPathValue != null
					&& !currentPathValue.equals("0")) {
				if (viewModeValue != TYPE_BOOKSHELF_MODEL) {
					bookCount = countBooksInCategory(currentPathValue);
				} else {
					bookCount = countBooksInPath(currentPathValue);
				}
			} else {
				bookCount = countBooksInPath(null);
			}

			Log.d(TAG, "check latest books.");
			// Marks each book whose id is in the library's new-book ids, which makes getView show
			// the new badge on it.
			for (org.geometerplus.library.Book bookObj : (LinkedList<org.geometerplus.library.Book>) books) {
				if (org.geometerplus.library.Library.getInstance().getNewBookIds()
						.contains(bookObj.getId())) { // latest list
					bookObj.setNew(true);
				}
			}

			// The count is taken from the final list, so for a path of "B" it equals the number of
			// books the library returns for that letter.
			bookCount = books.size();

			Log.d(TAG, "allBooks[" + bookCount + "]");

		}

		@SuppressWarnings("unchecked")
		public BookItemView getItemView(int index) {
			WeakReference ref = (WeakReference) itemViews
					.get(new Integer(index));
			if (ref != null) {
				return (BookItemView) ref.get();
			} else
				return null;
		}

		/**
		 * A blank path keeps the current list and counts it; otherwise books is replaced by the
		 * library's list for that letter, and a null list counts as zero.
		 */
		public int countBooksInPath(String path) {
			int result = 0;
			if (path == null || path.trim().equals("")) {
				result = books.size();
			} else {
				books = org.geometerplus.library.Library.getInstance().getBooksForLetter(path);
				if (books == null)
					result = 0;
				else
					result = books.size();
			}
			return result;
		}

		/**
		 * Same pattern as countBooksInPath, but the replacement list comes from the library's tag
		 * match.
		 */
		public int countBooksInCategory(String tag) {
			int result = 0;
			if (tag == null || tag.trim().equals("")) {
				result = books.size();
			} else {
				books = org.geometerplus.library.Library.getInstance().getBooksMatching(tag);
				if (books == null)
					result = 0;
				else
					result = books.size();
			}
			return result;
		}

		@Override
		public int getCount() {
			// Comes from refresh, not from books.size() at call time, so a list changed elsewhere
			// is not reflected until the next refresh.
			return bookCount;
		}

		@Override
		public Object getItem(int position) {
			return getItemView(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		private final HashMap itemViews = new HashMap();

		private boolean highlightEnabled = false;
		private int highlightPosition = 0;
		private BookItemView highlightedView = null;

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			BookItemView itemView = (BookItemView) convertView;

			// A convertView from the grid is reused as is; the branches below set cover,
			// visibility and name again for the new position.
			if (itemView == null) {
				itemView = new BookItemView(mContext);
				itemView.setPadding(0, 0, 0, 0);
			}
			// A position beyond the loaded list starts one background load of all books, and the
			// cell is returned unfilled with an error logged.
			if (position >= books.size()) {
				if (!loadingStarted) {
					loadingStarted = true;
					new InitAllBooksThread(this).start();
				}
			}
			if (position >= books.size()) {
				Log.e(TAG,
						"ERROR getView: out of index IndexOutOfBoundsException!!");
			} else {
				org.geometerplus.library.Book bookObj = (org.geometerplus.library.Book) books.get(position);
				boolean isBookSelected = isBookSelected(bookObj);
				// Books with the "ltb" extension get the online badge when they are not new.
				boolean supportLtb = bookObj.file.getExtension().equalsIgnoreCase(
						"ltb");
				// The highlighted cell is made invisible while the fly-out animation from
				// onBookClicked plays in its place.
				if (highlightEnabled && highlightPosition == position) {
					itemView.setVisibility(View.INVISIBLE);
				} else {
					itemView.setVisibility(View.VISIBLE);
					boolean isFirstBook = isFirstBook(bookObj);
					boolean isNewBook = bookObj.isNew();
					FastBitmapDrawable drawable = createCoverDrawable(bookObj.file
							.getShortName(), supportLtb, isNewBook, isBookSelected,isFirstBook);
					itemView.setCover(drawable, false);
					// With no cover image, a prebuilt placeholder is picked by select mode,
					// selection, new flag and ltb extension. For the first book, setCover also
					// restyles the name label. Other books use setImageDrawable, which leaves the
					// name label as it was when the cell was reused.
					if (drawable != null) {
						itemView.setCover(drawable, isFirstBook);
					} else {
						if (selectMode) {
							if (isBookSelected) {
								if (isFirstBook) {
									if (isNewBook) {
										itemView.setCover(newSelectedItem,
												isFirstBook);
									} else if (supportLtb) {
										itemView.setCover(onlineSelectedItem,
												isFirstBook);
									} else {
										itemView.setCover(selectedItem,
												isFirstBook);
									}
								} else {
									if (isNewBook) {
										itemView.setImageDrawable(newSelectedPlainItem);
									} else if (supportLtb) {
										itemView.setImageDrawable(onlineSelectedPlainItem);
									} else {
										itemView.setImageDrawable(selectedItemNoBadge);
									}
								}
							} else {
								if (isFirstBook) {
									if (isNewBook) {
										itemView.setCover(
												newUnselectedItem,
												isFirstBook);
									} else if (supportLtb) {
										itemView.setCover(
												onlineUnselectedItem,
												isFirstBook);
									} else {
										itemView.setCover(
												unselectedItem,
												isFirstBook);
									}
								} else {
									if (isNewBook) {
										itemView.setImageDrawable(newUnselectedPlainItem);
									} else if (supportLtb) {
										itemView.setImageDrawable(onlineUnselectedPlainItem);
									} else {
										itemView.setImageDrawable(unselectedItemNoBadge);
									}
								}								
							}
						} else {
							if (isFirstBook) {
								if (isNewBook) {
									itemView.setCover(newItem, isFirstBook);
								} else if (supportLtb) {
									itemView.setCover(onlineItem, isFirstBook);
								} else {
									itemView.setCover(plainItem, isFirstBook);
								}
							} else {
								if (isNewBook) {
									itemView.setImageDrawable(newPlainItem);
								} else if (supportLtb) {
									itemView.setImageDrawable(onlinePlainItem);
								} else {
									itemView.setImageDrawable(defaultItem);
								}
							}
						}
					}
				}

				itemView.setName(bookObj.file.getNameWithoutExtension());
				// Keeps a reference to the cell at the highlight index, whether or not
				// highlighting is on, so getHighlightedView can return it.
				if (highlightPosition == position) {
					highlightedView = itemView;
				}
				putItemView(position, itemView);
			}
			return itemView;
		}

		public FastBitmapDrawable getDefaultItem()
		{
			return defaultItem;
		}

		public LinkedList getBooks() {
			return books;
		}

		public int getBookCount() {
			return bookCount;
		}

		public String getCurrentPath() {
			return currentPath;
		}

		private synchronized void setCurrentPath(String currentPath) {
			this.currentPath = currentPath;
		}

		public int getViewModeValue() {
			return viewModeValue;
		}

		private synchronized void setViewModeValue(int viewModeValue) {
			this.viewModeValue = viewModeValue;
		}

		public BookItemView getHighlightedView() {
			return highlightedView;
		}

		public org.geometerplus.library.BookList getRootFolder() {
			return rootFolder;
		}

		public void reloadRootFolder() {
			rootFolder = org.geometerplus.library.Library.getInstance().refreshRecentBooks();
		}

		@Override
		public void itemMoved(int from, int to) {
			Log.i(TAG, String.format("itemMoved: %d -> %d", from, to));

			// For a move down, the item is inserted one past the target before the old copy is
			// removed, so it ends up at the target index. For example, from 1 to 3 inserts at 4,
			// removes index 1, and lands at 3. For a move up, the old copy has shifted right by
			// one, so from 3 to 1 inserts at 1 and removes index 4.
			org.geometerplus.library.Book moveItem = (org.geometerplus.library.Book) books.get(from);
			if (to > from) {
				books.add(to + 1, moveItem);
				books.remove(from);
			} else {
				books.add(to, moveItem);
				books.remove(from + 1);
			}
			// The new order is saved to the library before the grid redraws, so it survives a
			// later refresh.
			org.geometerplus.library.Library.getInstance().saveBookOrder(books);
			notifyDataSetInvalidated();
		}
	}

	public static final class BookItemView extends LinearLayout implements
			DragGridView.ItemDragCallback {
		public ImageView coverView;
		private TextView nameView;

		/**
		 * Half-transparent black drawn over the source pixels, which darkens an image while
		 * keeping its shape.
		 */
		static ColorFilter grayFilter = new PorterDuffColorFilter(0x80000000,
				PorterDuff.Mode.SRC_ATOP);

		public BookItemView(Context context) {
			super(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.movable_book_item, this, true);
			setGravity(Gravity.CENTER);
			coverView = (ImageView) findViewById(R.id.movable_book_thumb);
			nameView = (TextView) findViewById(R.id.movable_book_name);
		}

		/**
		 * The first book's name label uses a different background with white text; every other
		 * book gets the normal background with black text.
		 */
		public void setCover(Drawable drawable, boolean firstBook) {
			coverView.setImageDrawable(drawable);
			coverView.setScaleType(ScaleType.FIT_CENTER);
			if (firstBook) {
				nameView.setBackgroundResource(R.drawable.book_item_name_last_bg);
				nameView.setTextColor(Color.WHITE);
			} else {
				nameView.setBackgroundResource(R.drawable.book_item_name_bg);
				nameView.setTextColor(Color.BLACK);
			}
		}

		public void setName(String text) {
			nameView.setText(text);
		}

		@Override
		protected void drawableStateChanged() {
			super.drawableStateChanged();
		}

		@Override
		public int onDragStart(View item) {
			// Scales the picked-up cell from 1.0 to 1.5 around its center over 250 ms. The
			// overshoot makes it grow past 1.5 before settling, and fill-after keeps it enlarged
			// while it is dragged.
			AnimationSet set = new AnimationSet(true);
			set.addAnimation(new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f));
			set.setDuration(250);
			set.setFillAfter(true);
			set.setInterpolator(new OvershootInterpolator(4));
			item.startAnimation(set);
			// Returns 250, which the drag grid receives as the length of the pick-up animation.
			return (int) set.getDuration();
		}

		@Override
		public int getReorderDelay(View item) {
			// Shrinks the cell back from 1.5 to normal size over 250 ms and returns that duration
			// as the delay before items are reordered.
			Animation a = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			a.setDuration(250);
			a.setFillAfter(true);
			item.startAnimation(a);
			return (int) a.getDuration();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		public void setImageDrawable(Drawable drawable) {
			coverView.setImageDrawable(drawable);
			coverView.setScaleType(ScaleType.FIT_CENTER);
		}
	}

	MovableBookShelvesActivity activity;

	/**
	 * Required before any tap: onBookClicked reads the activity's animating flag and shelves frame
	 * without a null check.
	 */
	public void setActivity(MovableBookShelvesActivity activity) {
		this.activity = activity;
	}

	public void setSectionIndex(int index) {
		// The range 0 to 26 matches the 27 entries of bigLetterIcons. Anything else clears the
		// overlay and frees its bitmap, for example -1 or 27.
		if(index < 0 || index >= 27)
		{
			sectionIndex = -1;
			if(this.letterBitmap != null)
			{
				this.letterBitmap.recycle();
				this.letterBitmap = null;
			}			
			return ;
		}
		// Repeating the current index keeps the decoded bitmap and skips another decode and
		// redraw.
		if(this.sectionIndex == index)
		{
			return ;
		}
		this.sectionIndex = index;
		// The old bitmap is recycled before the new one is decoded. If decoding runs out of
		// memory, letterBitmap stays null and no letter is drawn.
		if(this.letterBitmap != null)
		{
			this.letterBitmap.recycle();
			this.letterBitmap = null;
		}
		
		try
		{
			int resID = bigLetterIcons[this.sectionIndex];
			this.letterBitmap = BitmapFactory.decodeResource(this.getResources(), resID);
			// postInvalidate lets this run from any thread; the letter appears on the next
			// dispatchDraw.
			this.postInvalidate();
		}
		catch(OutOfMemoryError e)
		{
			System.gc();System.gc();System.gc();				
		}
	}
	
	
	public MovableBookShelvesActivity attachActivity(MovableBookShelvesActivity attachedActivity) {
		return this.activity;
	}

	public void scrollToSection(String CharSq) {
		if(CharSq == null)
		{
			return ;
		}
		// "0" jumps to the top of the first section. Any other text must equal a section name
		// exactly, and a string that matches no section leaves the list where it is.
		if("0".equals(CharSq))
		{
			listView.setSelectionFromTop(listAdapter.getPositionForSection(0), 0);
			return ;
		}
		Object[] array = listAdapter.getSections();
		
		for (int i = 0; i < array.length; i++) {
			String name = (String) array[i];
			if (CharSq.equals(name)) {
				listView.setSelectionFromTop(listAdapter.getPositionForSection(i), 0);
				break;
			}
		}
	}

	protected DragGridView createShelfView() {
		DragGridView gv = new DragGridView(mContext);
		// The adapter starts with a count of zero, so the grid shows nothing until refresh loads
		// the books.
		gv.setAdapter(new BookAdapter(0, mContext));
		// Uses the same 144 dp value passed to the shelf background drawable.
		gv.setRowHeight(DensityHelper.getInstance().dpToPx(144));
		gv.setVerticalScrollBarEnabled(true);
		// The column count is fixed from the display width here; refreshTableView and
		// updateColumns recompute it later.
		gv.setNumColumns(computeColumnCount());
		gv.setContentBackgroundDrawable(createShelfBackground());
		Drawable topEdge = ResourceManager
				.getDrawableOrThrow("bookshelf_top_edge");
		Drawable bottomEdge = ResourceManager
				.getDrawableOrThrow("bookshelf_bottom_edge");
		gv.setEdgeDrawer(new DrawableEdgeDrawer(null, topEdge,bottomEdge));
		gv.setOnItemClickListener(new BookClickListener(this));
		gv.setLongPressEnabled(true);
		gv.setHapticFeedbackEnabled(false);
		return gv;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// Size changes only record the new width and height. Pooled bitmaps are recycled only when
		// onConfigurationChanged set the flag, and the orientation is judged from the size at the
		// first draw after it.
		if(this.configChanged || this.lastWidth != width || this.lastHeight != height)
		{
			boolean landscape = width > height;
			this.lastWidth = width;
			this.lastHeight = height;
			if(this.configChanged)
			{
				this.configChanged = false;
				org.geometerplus.zlibrary.ui.android.app.BitmapPool.getInstance().recycleByOrientation(TAG, !landscape);
			}
		}
		
		// The children are always drawn first, so the letter bitmap, when present, is painted on
		// top of the shelf or the list.
		if(width <= 0 || height <= 0)
		{
			super.dispatchDraw(canvas);			
		}
		else if(sectionIndex < 0 || sectionIndex > 26 || letterBitmap == null)
		{
			super.dispatchDraw(canvas);			
			if(letterBitmap != null)
			{
				canvas.drawRect(this.getWidth()/2 - letterBitmap.getWidth()/2, this.getHeight()/2 - letterBitmap.getHeight()/2, letterBitmap.getWidth(), letterBitmap.getHeight(), letterPaint);
			}
		}
		else
		{
			super.dispatchDraw(canvas);			
			// Centers the letter. For example, a 720 px wide view and a 200 px wide bitmap give a
			// left edge of 360 - 100 = 260.
			canvas.drawBitmap(letterBitmap, this.getWidth()/2 - letterBitmap.getWidth()/2, this.getHeight()/2 - letterBitmap.getHeight()/2, null);
		}
	}

	public int getViewMode() {
		return viewMode;
	}

	@SuppressWarnings("unchecked")
	public void toggleViewMode() {
		// The selection snapshot is keyed by Book objects, so the lookup after the switch depends
		// on the books of the two lists being equal under equals and hashCode.
		Map oldData = new HashMap<org.geometerplus.library.Book,Boolean>();
		// Direction is chosen from what is visible, not from viewMode. List to shelf reloads the
		// shelf adapter with "0", which means all books, and then copies the list's selections
		// onto it.
		if (listView.isShown()) {// list to table
			ActivityStats.onEvent(mContext, "WR_switch_Model", "LIST_VIEW");
			listView.setVisibility(View.GONE);
			shelfView.setVisibility(View.VISIBLE);
			for (org.geometerplus.library.Book bookObj : (LinkedList<org.geometerplus.library.Book>)getBookList())
			{
				oldData.put(bookObj, bookObj.isSelected());
			}
			BookAdapter adapter = getBookAdapter();
			adapter.refresh("0", TYPE_BOOKSHELF_MODEL);
			LinkedList books = (LinkedList<org.geometerplus.library.Book>) adapter.getBooks();
			for (org.geometerplus.library.Book bookObj : (LinkedList<org.geometerplus.library.Book>)books) {
				// Books missing from the snapshot keep whatever selection they already had.
				if (oldData.get(bookObj) != null) {
					Boolean i = (Boolean) oldData.get(bookObj);
					bookObj.setSelected(i);
				}
			}
			getBookAdapter().notifyDataSetChanged();
			ImageView share = (ImageView) this.findViewById(R.id.bookshelf_switch);
			share.setImageResource(R.drawable.bookshelf_list);
			viewMode = TYPE_BOOKSHELF_MODEL;
		} else {
			// Shelf to list does not reload the list adapter; it only copies the grid's selections
			// onto the list's books and notifies the list.
			ActivityStats.onEvent(mContext, "WR_switch_Model", "TABLE_VIEW");
			shelfView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			for (org.geometerplus.library.Book bookObj : (LinkedList<org.geometerplus.library.Book>)getBookAdapter().getBooks())
			{
				oldData.put(bookObj, bookObj.isSelected());
			}
			LinkedList books = (LinkedList<org.geometerplus.library.Book>) getBookList();
			for (org.geometerplus.library.Book bookObj : (LinkedList<org.geometerplus.library.Book>)books) {
				if (oldData.get(bookObj) != null) {
					Boolean i = (Boolean) oldData.get(bookObj);
					bookObj.setSelected(i);
				}
			}
			notifyDataSetChanged();
			ImageView share = (ImageView) this.findViewById(R.id.bookshelf_switch);
			share.setImageResource(R.drawable.bookshelf_movableshelf);
			viewMode = TYPE_BOOKLIST_MODEL;
		}
		oldData.clear();
	}

	protected int computeColumnCount() {
		// Columns are the display width minus 9 dp padding on each side, divided by a 100 dp cell.
		// For example, if those come to 18 px and 200 px on a 1080 px display, (1080 - 36) / 200
		// gives 5 columns. At least one column is always returned.
		int itemWidth = DensityHelper.getInstance().dpToPx(100);
		int padding = DensityHelper.getInstance().dpToPx(9);
		Display disp = ((WindowManager) mContext.getSystemService("window")).getDefaultDisplay();
		int boardWidth = disp.getWidth() - padding * 2;
		int count = boardWidth / itemWidth;
		if (count <= 0)
			count = 1;
		return count;
	}

	public BookAdapter getBookAdapter() {
		return (BookAdapter) shelfView.getAdapter();
	}

	public MovableBookShelvesActivity getActivity() {
		return activity;
	}

	public void refreshTableView() {
		// Recomputes columns before reloading, so a width change such as a rotation is applied to
		// the same redraw.
		Log.v(TAG, "refreshTableView!!!");
		shelfView.setNumColumns(computeColumnCount());
		// Reloads the grid from the library's book directory; the list adapter is left as it was.
		refreshBookList();
		((BookAdapter) shelfView.getAdapter()).notifyDataSetInvalidated();
	}

	public void updateColumns() {
		shelfView.setNumColumns(computeColumnCount());
	}

	public void refreshBookList() {
		// The book directory is handed to refresh as the path, so a null or "0" value loads every
		// book.
		String path = org.geometerplus.library.Library.getInstance().getBookDir();
		((BookAdapter) shelfView.getAdapter()).refresh(path,
				TYPE_BOOKSHELF_MODEL);
	}

	public LinkedList getBookList() {
		// Returns the list adapter's books, not the grid's; toggleViewMode relies on this
		// difference when it copies selections.
		return listAdapter.getBooks();
	}

	public void notifyDataSetChanged() {
		listAdapter.notifyDataSetChanged();
	}

	public final void onConfigurationChanged() {
		// Only sets a flag; the recycling work waits for the next draw, when the new size is
		// known.
		configChanged = true;
	}

	public final void onStart() {

	}

	public final void onStop() {
		// Frees every pooled bitmap whose key starts with this class's log tag.
		org.geometerplus.zlibrary.ui.android.app.BitmapPool.getInstance().recycleByKeyPrefix(TAG);
	}

	public void smoothScrollToPosition(int index) {
		// Scrolls only the grid, even while the list is the view being shown.
		if (shelfView != null)
			shelfView.smoothScrollToPosition(index);
	}
}
