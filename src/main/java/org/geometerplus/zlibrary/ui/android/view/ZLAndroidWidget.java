/*
 * Hosts the reading page inside a RelativeLayout and drives everything around it. Taps, swipes and
 * keys reach turnPage, which either opens a neighbour chapter, runs an animated turn (startTurn,
 * then stepTurn every 20 ms on the widget's own handler, then finishTurn) or turns the engine at
 * once. Every finished turn ends in updateContent, which refreshes the positions, status line,
 * page number, slider and chapter buttons. The text comes from the TextSearchEngine reached
 * through the BookApp singleton. The package-visible flags are shared with WidgetMessageHandler,
 * and onDestroy must come last because it raises ignoreMessages and empties the handler queue.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.ui.ImageCache;

import java.util.List;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.app.core.BookApp;
import org.geometerplus.app.core.TextSearchEngine;
import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.library.Book;
import org.geometerplus.zlibrary.core.application.AppHolder;
import org.geometerplus.zlibrary.core.view.PageView.PageIndex;
import org.geometerplus.zlibrary.text.model.TextPosition;
import org.geometerplus.zlibrary.ui.android.app.AndroidLibrary;
import org.geometerplus.zlibrary.ui.android.app.ReaderActivity;

/**
 * The reading widget (R.id.main_view): holds the page view, turns pages on taps, flings and
 * keys, shows the status line (title, page number, clock, battery, pagination progress), the
 * tool menu, the table of contents, and moves between the chapters of a serial book. Its
 * handler (WidgetMessageHandler) carries the messages of the engine and of the tasks.
 */
public class ZLAndroidWidget extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Used to register the battery receiver, to build the fallback status views and to get the
	 * PageFlipper instance.
	 */
	final Context mContext;
	/**
	 * Made in the constructor, so it exists before inflation. getHandler, getMessageHandler and
	 * getUiHandler all return it, and turn frames, clock updates and battery readings all run
	 * through it.
	 */
	final WidgetMessageHandler handler;

	// views
	private BookPageWidget bookPage;
	/**
	 * Null until the layout holds a CategoryPageWidget or showToc inflates one.
	 */
	private CategoryPageWidget categoryPage;
	TextView titleView;
	TextView landscapeTitleView;
	TextView timeView;
	ProgressBar batteryView;
	/**
	 * When made here, it measures pagination progress on a 0..10000 scale.
	 */
	ProgressBar progressBar;
	/**
	 * Set only when R.id.page_slide_view is a SeekBar; its 0..10000 range maps linearly onto the
	 * pages.
	 */
	SeekBar scrollBar;
	private TextView pageNumberView;
	private View nextChapterButton;
	private View previousChapterButton;
	/**
	 * Looked up from the root view on attach and may stay null, so every use checks for null.
	 */
	TopToolMenuControlPanel controlPanel;
	final PageIndicator pageIndicator = new PageIndicator();
	/**
	 * Created together with scrollBar, so PageTable can use scrollBar without a null check; null
	 * when there is no slider.
	 */
	PageTable pageTableView;

	// state read and written by the message handler and the updaters
	volatile boolean ignoreMessages;
	int formatProgress;
	boolean pagesReady;
	boolean lastPage;
	boolean hasNextChapter;
	boolean hasPreviousChapter;
	boolean controlPanelShown;
	boolean panelDirty;
	boolean progressDirty;
	boolean progressBarHidden;
	boolean contentLoading;
	/**
	 * True while the slider thumb is held; updatePageNumber then leaves the slider alone so it
	 * does not jump under the finger.
	 */
	boolean scrolling;
	boolean animating;
	/**
	 * Set only by a user drag of the slider, and cleared by gotoPosition.
	 */
	boolean scrollBarMoved;
	/**
	 * Raised wherever the text shown changes, and cleared at the start of updateContent.
	 */
	boolean needsContentUpdate;
	boolean redrawCurrentPage;
	boolean redrawNextPage;
	boolean redrawPreviousPage;
	boolean redrawHeader;
	boolean redrawFooter;
	/**
	 * Snapshots of the page bounds, taken in updateContent.
	 */
	TextPosition startPosition;
	TextPosition endPosition;

	private boolean restoreNeeded;
	/**
	 * False while a chapter switch runs; onTouchEvent then swallows every event.
	 */
	private boolean touchEnabled = true;
	private boolean menuShown;
	/**
	 * When true, a page turn closes an open control panel.
	 */
	private boolean autoHideMenu = true;
	private boolean loadingShown;
	/**
	 * False makes taps and swipes turn the page at once, as keys do.
	 */
	private boolean animated = true;
	private boolean scrollingEnabled = true;
	/**
	 * setScrollingEnabled stores here the value it replaces.
	 */
	private boolean lastScrollingState = true;
	/**
	 * Held until showNextChapterButton applies it, then dropped.
	 */
	private Bookmark bookmark;
	/**
	 * Direction of the turn in progress, or current when no turn runs; getBackBitmap and
	 * prepareBitmaps pick the neighbour page from it.
	 */
	private PageIndex pageType = PageIndex.current;

	/**
	 * Where the last ACTION_DOWN landed; ACTION_UP measures the swipe and picks the tap zone from
	 * these values.
	 */
	private float downX, downY;

	/**
	 * Turns the battery level into a percentage and hands it to the handler as message 20. A
	 * missing scale counts as 100, and a zero or negative scale passes the raw level through;
	 * level 45 with scale 50 gives 90.
	 */
	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			handler.sendMessage(handler.obtainMessage(20, Integer.valueOf(scale > 0 ? level * 100 / scale : level)));
		}
	};

	public ZLAndroidWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		handler = new WidgetMessageHandler(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
		// imageCallback is declared further down, but instance field initializers run before the
		// constructor body, so it is already set here; onDestroy removes it again.
		ImageCache.getInstance().addCallback(imageCallback);
	}

	private final ImageCache.ImageCacheCallback imageCallback = new WidgetCallback(this);

	/**
	 * Runs once the children exist: looks up the page, the contents view and the status views,
	 * then builds the views the layout lacks and wires the slider and the chapter buttons.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bookPage = (BookPageWidget)findViewById(R.id.book_page_view);
		if (bookPage != null) {
			bookPage.setWidget(this);
		}
		// the OpenGL page view (3D mode) takes its page bitmaps from this widget
		PageGLRender.getInstance().setWidget(this);
		final View category = findViewById(R.id.category_page);
		if (category instanceof CategoryPageWidget) {
			categoryPage = (CategoryPageWidget)category;
			categoryPage.setAndroidWidget(this);
		}
		titleView = (TextView)findViewById(R.id.title_text);
		timeView = (TextView)findViewById(R.id.time_info);
		batteryView = (ProgressBar)findViewById(R.id.battery_bar);
		progressBar = (ProgressBar)findViewById(R.id.reading_progressbar);
		pageNumberView = (TextView)findViewById(R.id.main_page_num_view);
		nextChapterButton = findViewById(R.id.next_page);
		previousChapterButton = findViewById(R.id.prev_page);
		// Must follow the lookups above, so that only the views still null get made.
		createMissingStatusViews();
		final View slider = findViewById(R.id.page_slide_view);
		if (slider instanceof SeekBar) {
			scrollBar = (SeekBar)slider;
			// The slider works in ten-thousandths of the text, matching
			// PageTable.updateCurrentPage.
			scrollBar.setMax(10000);
			scrollBar.setOnSeekBarChangeListener(this);
			pageTableView = new PageTable();
		}
		if (nextChapterButton != null) {
			nextChapterButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					openNeighbourChapter(true);
				}
			});
		}
		if (previousChapterButton != null) {
			previousChapterButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					openNeighbourChapter(false);
				}
			});
		}
	}

	/**
	 * The status line over and under the page: title, clock and battery at the top, pagination
	 * progress at the bottom (the page number is drawn with the page). Views the layout does not
	 * hold are made here.
	 */
	private void createMissingStatusViews() {
		// Sizes are in dp scaled by density: at density 2, small is 8 px and the title gets 32 px
		// of side padding.
		final float density = getResources().getDisplayMetrics().density;
		final int small = (int)(4 * density);
		if (titleView == null) {
			titleView = new TextView(mContext);
			titleView.setTextSize(12);
			titleView.setSingleLine(true);
			titleView.setPadding(small * 4, small, small * 4, 0);
			final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(ALIGN_PARENT_TOP);
			params.addRule(ALIGN_PARENT_LEFT);
			addView(titleView, params);
		}
		if (batteryView == null) {
			batteryView = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
			batteryView.setMax(100);
			// The id lets timeView, added after it, sit LEFT_OF the battery, so this block must
			// come before the clock block.
			batteryView.setId(R.id.battery_bar);
			final LayoutParams params = new LayoutParams((int)(24 * density), (int)(10 * density));
			params.addRule(ALIGN_PARENT_TOP);
			params.addRule(ALIGN_PARENT_RIGHT);
			params.setMargins(0, small, small * 4, 0);
			addView(batteryView, params);
		}
		if (timeView == null) {
			timeView = new TextView(mContext);
			timeView.setTextSize(12);
			timeView.setPadding(0, small, small, 0);
			final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(ALIGN_PARENT_TOP);
			params.addRule(LEFT_OF, R.id.battery_bar);
			addView(timeView, params);
		}
		if (progressBar == null) {
			progressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
			progressBar.setMax(10000);
			final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, (int)(3 * density));
			params.addRule(ALIGN_PARENT_BOTTOM);
			addView(progressBar, params);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The menu is not inside this widget, so it is searched for from the root view.
		final View menu = getRootView().findViewById(R.id.top_tool_menu);
		if (menu instanceof TopToolMenuControlPanel) {
			controlPanel = (TopToolMenuControlPanel)menu;
		}
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the current level arrives right after
		// registration; message 19 is also sent at once.
		mContext.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		handler.sendEmptyMessage(19);
	}

	@Override
	protected void onDetachedFromWindow() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that case is ignored here.
		try {
			mContext.unregisterReceiver(batteryReceiver);
		} catch (IllegalArgumentException e) {
		}
		// Drops a pending message 19 so that nothing stays scheduled for a detached view.
		handler.removeMessages(19);
		super.onDetachedFromWindow();
	}

	private static BookApp app() {
		return (BookApp)AppHolder.getInstance();
	}

	private static TextSearchEngine engine() {
		return app().getTextView();
	}

	// ---------------------------------------------------------------- lifecycle

	public void onStop() {
		// Pagination is stopped before the state is saved.
		PageFormattingTask.quit();
		app().saveState();
	}

	public void onDestroy() {
		// The flag is raised first; then every queued message and runnable is removed, a pending
		// turnStep included.
		ignoreMessages = true;
		handler.removeCallbacksAndMessages(null);
		ImageCache.getInstance().removeCallback(imageCallback);
		if (bookPage != null) {
			bookPage.unregisterListener();
		}
	}

	public boolean isRestoreNeeded() {
		return restoreNeeded;
	}

	public void setRestoreNeeded(boolean restoreNeeded) {
		this.restoreNeeded = restoreNeeded;
	}

	/** After a configuration change: the text is paginated again at the position shown. */
	public void restoreState() {
		// Resets before starting, so the new pass begins with an empty page table.
		setPagesReset(true);
		setFormatPending(true);
	}

	// ---------------------------------------------------------------- messages

	public Handler getMessageHandler() {
		return handler;
	}

	/** The tasks post to this handler, not to the view's UI handler. */
	@Override
	public Handler getHandler() {
		return handler;
	}

	public Handler getUiHandler() {
		return handler;
	}

	// ---------------------------------------------------------------- drawing

	public void repaint(boolean all) {
		// Puts the page view back on the current page and invalidates both it and this widget;
		// with all true it also refreshes the page number and the slider. The repaint aliases
		// below all lead here.
		if (bookPage != null) {
			bookPage.setCurrentPage(PageIndex.current);
			bookPage.postInvalidate();
		}
		if (all) {
			updatePageNumber(true);
		}
		postInvalidate();
	}

	public void repaintPages(boolean all) {
		repaint(all);
	}

	public void requestRepaint(boolean all) {
		repaint(all);
	}

	public void refreshContent() {
		repaint(false);
	}

	/**
	 * False does nothing; true repaints and updates the page number.
	 */
	public void setRedrawNeeded(boolean redraw) {
		if (redraw) {
			repaint(true);
		}
	}

	public void setRepaintNeeded(boolean repaint) {
		if (repaint) {
			repaint(true);
		}
	}

	/** Ends any turn in progress and shows the current page. */
	public void reset() {
		// Removing turnStep first keeps a queued frame from running after the reset; the page view
		// then goes back to direct drawing.
		handler.removeCallbacks(turnStep);
		pageType = PageIndex.current;
		animating = false;
		if (bookPage != null) {
			bookPage.setAnimating(false);
			bookPage.setDirectDraw(true);
		}
		repaint(true);
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	/** The bitmap of the page on screen, for a page-turn effect. */
	public Bitmap getSnapshotBitmap() {
		return ImageCache.getInstance().getCurrentBitmap();
	}

	public Bitmap getFrontBitmap() {
		return ImageCache.getInstance().getCurrentBitmap();
	}

	public Bitmap getBackBitmap() {
		// Gives the previous page's bitmap while turning back, and the next page's otherwise,
		// including when no turn runs.
		return pageType == PageIndex.previous ? ImageCache.getInstance().getPreviousBitmap() : ImageCache.getInstance().getNextBitmap();
	}

	public Bitmap getFooterBitmap() {
		return ImageCache.getInstance().getCurrentBitmap();
	}

	/** Draws the current and the neighbour page into the page bitmaps. */
	public void prepareBitmaps() {
		if (bookPage != null) {
			bookPage.drawOnBitmap(PageIndex.current);
			// The neighbour page is drawn only while pageType names one.
			if (pageType != PageIndex.current) {
				bookPage.drawOnBitmap(pageType);
			}
		}
	}

	public void updateBitmaps() {
		prepareBitmaps();
		postInvalidate();
	}

	/** The direction of the turn in progress. */
	public PageIndex getPageType() {
		return pageType;
	}

	// ---------------------------------------------------------------- content and positions

	public boolean needsContentUpdate() {
		return needsContentUpdate;
	}

	public void updateContent() {
		// The flag is cleared first. The page number and chapter buttons are refreshed here, so
		// the final repaint passes false.
		needsContentUpdate = false;
		startPosition = getStartPosition();
		endPosition = getEndPosition();
		updateStatusBar(true);
		updatePageNumber(true);
		updateChapterButtons(true);
		repaint(false);
	}

	public TextPosition getStartPosition() {
		// The start cursor's paragraph, element and character indexes are copied into a new
		// TextPosition.
		final org.geometerplus.zlibrary.text.view.TextCursor cursor = engine().getStartCursor();
		return new TextPosition(cursor.getParagraphIndex(), cursor.getElementIndex(), cursor.getCharIndex());
	}

	public TextPosition getEndPosition() {
		return engine().getEndPosition();
	}

	/** Moves to a fraction (0..1) of the text. */
	public void gotoPosition(float fraction, boolean repaint) {
		engine().gotoPosition(fraction);
		// Cleared because the slider and the text agree again.
		scrollBarMoved = false;
		needsContentUpdate = true;
		if (repaint) {
			repaint(true);
		}
	}

	public void setScrollPending(boolean pending) {
	}

	public boolean getLastScrollingState() {
		return lastScrollingState;
	}

	public void setScrollingEnabled(boolean enabled) {
		lastScrollingState = scrollingEnabled;
		scrollingEnabled = enabled;
	}

	public void setJumping(boolean jumping) {
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only drags by the user mark the slider; setProgress from updateCurrentPage leaves the
		// flag alone.
		if (fromUser) {
			scrollBarMoved = true;
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		scrolling = true;
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		scrolling = false;
		// Releasing the thumb asks for a content update and sends message 12 to the handler.
		needsContentUpdate = true;
		handler.sendEmptyMessage(12);
	}

	// ---------------------------------------------------------------- pagination

	/** Called by the pagination task (not on the UI thread). */
	public void setFormattingDone(boolean done) {
		// Posts to the handler so the views change on its thread; false does nothing.
		if (done) {
			handler.post(new Runnable() {
				public void run() {
					updatePageNumber(true);
					updateChapterButtons(true);
				}
			});
		}
	}

	/** Starts (or queues) a pagination pass. */
	public void setFormatPending(boolean pending) {
		// False does nothing; no pass is ever cancelled here.
		if (pending) {
			PageFormattingTask.start();
		}
	}

	public void setPagesReady(boolean ready) {
		pagesReady = ready;
	}

	/** Throws the page table away; the next pass paginates from the start. */
	public void setPagesReset(boolean reset) {
		if (reset) {
			engine().setFormatFinished(false);
			pagesReady = false;
		}
	}

	public void resetPages(boolean all) {
		reset();
	}

	public boolean isLastPage() {
		return engine().isLastPage();
	}

	/** Number (from 1) of the page shown. */
	public int getCurrentPage() {
		return engine().getCurrentPage();
	}

	/** Two pages side by side in landscape. */
	public boolean isTwoPageMode() {
		// A landscape screen turns two pages per step in turnPage.
		return isLandscape();
	}

	public boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public boolean isFullScreen() {
		// Full screen means only that the control panel is not shown.
		return !controlPanelShown;
	}

	/** Rebuilds the page slider from the page table. */
	public void buildPageTable() {
		if (pageTableView != null) {
			pageTableView.updatePages();
		}
	}

	/** Shows the page count known so far. */
	final class PageIndicator {
		/**
		 * The count argument is not used; the number shown comes from the engine.
		 */
		void setPageCount(int count) {
			updatePageNumber(true);
		}
	}

	/** The page slider: its position follows the page shown. */
	final class PageTable {
		boolean isShown() {
			return scrollBar.isShown();
		}

		void updatePages() {
			scrollBar.setMax(10000);
		}

		void updateCurrentPage() {
			// Maps page numbers counted from 1 onto 0..10000: with 5 pages, page 3 gives 2 * 10000
			// / 4 = 5000. One page, or a count of 0, gives 0, and Math.max keeps the divisor
			// positive.
			final int pages = Math.max(1, engine().getPageCount());
			scrollBar.setProgress(pages > 1 ? (engine().getCurrentPage() - 1) * 10000 / (pages - 1) : 0);
		}

		void refresh() {
			scrollBar.invalidate();
		}
	}

	// ---------------------------------------------------------------- page turns

	/**
	 * Turns one page (two in the two-page mode); at the ends moves to the next chapter. Taps and
	 * swipes animate the turn, keys turn at once.
	 */
	private void turnPage(PageIndex direction, boolean animate) {
		// A running animation is completed first, so a quick second tap turns from the page the
		// first turn already reached.
		finishTurn();
		final TextSearchEngine engine = engine();
		final int step = isTwoPageMode() ? 2 : 1;
		if (direction == PageIndex.next) {
			// Since && binds tighter than ||, the end is reached when the engine reports the last
			// page, or when a paged text has no room for the step. In two-page mode, page 9 of 10
			// counts as the end because 9 + 2 > 10.
			if (engine.isLastPage() || engine.getCurrentPage() + step > engine.getPageCount() && engine.isPaged()) {
				if (hasNextChapter) {
					openNeighbourChapter(true);
				} else {
					// Without a next chapter, message 25 goes to the handler instead.
					handler.sendEmptyMessage(25);
				}
				return;
			}
		} else if (engine.getCurrentPage() <= 1) {
			// On the first page, a backward turn only opens the previous chapter if one exists.
			if (hasPreviousChapter) {
				openNeighbourChapter(false);
			}
			return;
		}
		if (autoHideMenu && controlPanelShown) {
			hideMenu();
		}
		// Animation needs a request, the animated setting, a page view and a laid-out widget; at
		// width 0 the page turns at once.
		if (animate && animated && bookPage != null && getWidth() > 0) {
			startTurn(direction);
			return;
		}
		// pageType names the direction while the engine turns step times, then falls back to
		// current.
		pageType = direction;
		for (int i = 0; i < step; ++i) {
			engine.onPageTurned(direction);
		}
		pageType = PageIndex.current;
		needsContentUpdate = true;
		updateContent();
	}

	/** Frames of an animated turn, one every 20 ms. */
	private static final int TURN_FRAMES = 10;
	/**
	 * Counts the frames of the running turn; stepTurn ends the turn after TURN_FRAMES.
	 */
	private int turnFrame;
	/** The GL view running the 3D turn; null for the 2D turn. */
	private GLSurfaceView glView;
	private final Runnable turnStep = new Runnable() {
		public void run() {
			stepTurn();
		}
	};

	/**
	 * Draws the page bitmaps, stops the page view's own drawing and runs the curl: PageGLRender on
	 * the GL view when the config chose 3D, PageFlipper on this widget's canvas otherwise. A GL
	 * view that got no surface is dropped (ReaderActivity.switchTo2D) and the 2D turn runs.
	 */
	private void startTurn(PageIndex direction) {
		// pageType must be set before prepareBitmaps so that the neighbour page gets drawn.
		pageType = direction;
		bookPage.turnToPage(direction);
		prepareBitmaps();
		bookPage.beginTurn(direction);
		animating = true;
		final ReaderActivity activity = ((AndroidLibrary)AndroidLibrary.getInstance()).getActivity();
		// isSurfaceLost() turns true once the GL thread has sized its surface (onSurfaceChanged)
		if (activity.getGlView() != null && !PageGLRender.getInstance().isSurfaceLost()) {
			activity.switchTo2D();
		}
		// Read after the possible switch; null selects the 2D PageFlipper path.
		glView = activity.getGlView();
		if (glView != null) {
			PageGLRender.getInstance().markFrontDirty();
			PageGLRender.getInstance().markBackDirty();
			PageGLRender.getInstance().markFooterDirty();
		} else {
			PageFlipper.getInstance(mContext).setWidget(this);
			// The fold works over the whole widget.
			PageFlipper.getInstance(mContext).setPageBounds(0, 0, getWidth(), getHeight(), getWidth(), getHeight());
		}
		turnFrame = 0;
		// The first frame runs on a later pass of the handler, not inside this call.
		handler.post(turnStep);
	}

	/**
	 * One frame: the fold moves from the page's edge across it (a spread folds one half; for the
	 * previous page the fold runs back), then the turn ends.
	 */
	private void stepTurn() {
		// Post-increment means the drawing calls see 0..9 and draw t = 0.1..1.0, ten frames in
		// all. The eleventh call ends the turn, so a turn takes about 200 ms.
		if (turnFrame++ == TURN_FRAMES) {
			finishTurn();
			return;
		}
		final float t = turnFrame / (float)TURN_FRAMES;
		final int w = getWidth(), h = getHeight();
		final boolean next = pageType == PageIndex.next;
		// In landscape with w 800, a next turn starts at x 800 and moves 80 px a frame down to 0,
		// and a previous turn starts at 0 and moves up to 800. Portrait turns always start at the
		// right edge and travel twice the width: next from 0.8w to -w, previous from -0.8w to w.
		final float startX = next || w <= h ? w : 0;
		final float x = w > h ? (next ? w - w * t : w * t) : (next ? w - 2 * w * t : 2 * w * t - w);
		if (glView != null) {
			PageGLRender.getInstance().updateCurl(x, h, startX, h, 0, 0, w, h, null, false);
			glView.requestRender();
		} else {
			PageFlipper.getInstance(mContext).computeFlip(x, h, startX, h, 0, 0, w, h, null);
			invalidate();
		}
		// The next frame comes 20 ms later; finishTurn or reset removes it.
		handler.postDelayed(turnStep, 20);
	}

	/** Ends the turn in progress: the page view turns the text and draws the new page. */
	private void finishTurn() {
		// With no turn running this does nothing, so turnPage can call it every time.
		if (!animating) {
			return;
		}
		handler.removeCallbacks(turnStep);
		animating = false;
		// endTurn receives the direction before pageType is cleared.
		bookPage.endTurn(pageType);
		pageType = PageIndex.current;
		needsContentUpdate = true;
		updateContent();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The 2D fold is drawn before the children, so the status views stay above it.
		if (animating && glView == null) {
			final ImageCache cache = ImageCache.getInstance();
			PageFlipper.getInstance(mContext).drawPage(canvas, cache.getCurrentBitmap(), cache.getPreviousBitmap(), cache.getNextBitmap());
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While touch is disabled, every event is consumed and nothing happens.
		if (!touchEnabled) {
			return true;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				return true;
			case MotionEvent.ACTION_UP: {
				final float dx = event.getX() - downX;
				// A swipe must cover a tenth of the width and be more horizontal than vertical. On
				// a 600 px widget, dx -80 with dy 20 turns to the next page, while dx 50 counts as
				// a tap.
				final float slop = getWidth() / 10f;
				if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
					turnPage(dx < 0 ? PageIndex.next : PageIndex.previous, true);
				} else if (controlPanelShown || menuShown) {
					// With the menu up, a tap only closes it.
					hideMenu();
				} else if (downX < getWidth() / 3f) {
					// Taps are split into thirds: on 600 px, x 150 turns back, x 450 turns forward
					// and x 300 opens the menu.
					turnPage(PageIndex.previous, true);
				} else if (downX > getWidth() * 2 / 3f) {
					turnPage(PageIndex.next, true);
				} else {
					showMenu();
				}
				return true;
			}
			// MOVE and all other actions are consumed too, which keeps the gesture with this view
			// until UP.
			default:
				return true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Key turns skip the animation.
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				turnPage(PageIndex.next, false);
				return true;
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_UP:
				turnPage(PageIndex.previous, false);
				return true;
			case KeyEvent.KEYCODE_MENU:
				if (controlPanelShown) {
					hideMenu();
				} else {
					showMenu();
				}
				return true;
			case KeyEvent.KEYCODE_BACK:
				// Back closes the contents first, then the menu; returning false leaves the key to
				// the activity.
				if (categoryPage != null && categoryPage.getVisibility() == View.VISIBLE) {
					hideCategory();
					return true;
				}
				if (controlPanelShown) {
					hideMenu();
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Volume key releases are reported as handled, like their presses in onKeyDown.
		return keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP;
	}

	public void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	// ---------------------------------------------------------------- chapters

	private void openNeighbourChapter(boolean next) {
		final BookModel model = app().Model;
		// Only a chapter book has neighbours; otherwise nothing changes.
		if (model == null || !model.isChapterBook()) {
			return;
		}
		// Touch stays off until the chapter is shown; from chapter 7 this opens "8" or "6".
		setChapterSwitching(true);
		app().setChapterMode(next ? AppHolder.ChapterMode.nextChapter : AppHolder.ChapterMode.previousChapter);
		if (!openChapter(String.valueOf(model.getChapter() + (next ? 1 : -1)))) {
			// If the chapter neither opened nor started downloading, the mode and touch are
			// restored.
			app().setChapterMode(AppHolder.ChapterMode.normalChapter);
			setChapterSwitching(false);
		}
	}

	/**
	 * Opens a chapter of the serial book by its number or its file name ("12" or "12.lts"); one
	 * not on storage is asked from the download service and opens when it arrives. False when
	 * neither can be done.
	 */
	public boolean openChapter(String chapter) {
		try {
			// The part before the first dot is the number, so "12.lts" and "12" both open chapter
			// 12; anything that is not a number returns false.
			final int dot = chapter.indexOf('.');
			final int number = Integer.parseInt(dot >= 0 ? chapter.substring(0, dot) : chapter);
			// Storage is tried first, and only when that fails is the download service asked.
			return app().openChapter(number) || FBReader.instance.downloadChapter(number);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** The bookmark to show once the chapter being opened is loaded. */
	public void setBookmark(Bookmark bookmark) {
		this.bookmark = bookmark;
	}

	public void setReloading(boolean reloading) {
	}

	public void setChapterSwitching(boolean switching) {
		// Switching and touch are opposites: a switch in progress blocks all touches.
		touchEnabled = !switching;
	}

	public void showNextChapterButton(boolean show) {
		// the chapter is loaded: a previous one waits for its page count (message 0)
		if (app().getChapterMode() == AppHolder.ChapterMode.normalChapter) {
			setChapterSwitching(false);
		}
		updateChapterButtons(show);
		// The stored bookmark is applied once, then dropped.
		if (bookmark != null) {
			app().gotoBookmark(bookmark);
			bookmark = null;
		}
	}

	public void updateNextChapterMark(boolean update) {
		if (nextChapterButton != null) {
			// Shown only on the last page, and only when a next chapter exists.
			nextChapterButton.setVisibility(hasNextChapter && isLastPage() ? View.VISIBLE : View.GONE);
		}
	}

	public void updateChapterButtons(boolean update) {
		updateNextChapterMark(update);
		if (previousChapterButton != null) {
			// Shown only on the first page, and only when a previous chapter exists.
			previousChapterButton.setVisibility(hasPreviousChapter && getCurrentPage() <= 1 ? View.VISIBLE : View.GONE);
		}
	}

	// ---------------------------------------------------------------- menu, contents, bookmarks

	private void showMenu() {
		// menuShown is set at once; then the panel is made visible and messages 3 and 5 are sent.
		menuShown = true;
		if (controlPanel != null) {
			controlPanel.setVisibility(View.VISIBLE);
		}
		handler.sendEmptyMessage(3);
		handler.sendEmptyMessage(5);
	}

	/**
	 * Only messages 4 and 6 are sent here; onMenuHidden hides the panel later.
	 */
	private void hideMenu() {
		handler.sendEmptyMessage(4);
		handler.sendEmptyMessage(6);
	}

	public boolean isControlPanelShown() {
		return controlPanelShown;
	}

	public void setMenuShown(boolean shown) {
		menuShown = shown;
	}

	public void setAutoHideMenu(boolean autoHide) {
		autoHideMenu = autoHide;
	}

	/** The tool menu finished sliding out. */
	public void onMenuHidden() {
		menuShown = false;
		if (controlPanel != null) {
			controlPanel.setVisibility(View.GONE);
		}
	}

	/** Shows the table of contents and bookmarks over the page. */
	public void showToc() {
		if (categoryPage == null) {
			// Inflated without attaching, then added as the last child so that it lies over the
			// page.
			categoryPage = (CategoryPageWidget)LayoutInflater.from(mContext).inflate(R.layout.categorypage_layout, this, false);
			categoryPage.setAndroidWidget(this);
			addView(categoryPage);
		}
		if (categoryPage != null) {
			categoryPage.applyColors();
			categoryPage.refresh();
			categoryPage.setVisibility(View.VISIBLE);
			if (controlPanel != null) {
				controlPanel.hideForToc();
			}
		}
	}

	public void hideCategory() {
		if (categoryPage != null) {
			categoryPage.setVisibility(View.GONE);
			if (controlPanel != null) {
				controlPanel.showAllAfterToc();
			}
		}
		// The page is repainted whether or not a contents view existed.
		repaint(true);
	}

	/** Back from the menu to the page. */
	public void resumeReading() {
		hideCategory();
		hideMenu();
	}

	public List getBookmarks() {
		return app().getBookmarks();
	}

	// ---------------------------------------------------------------- status line

	public void updateStatusBar(boolean update) {
		// Only one message 19 stays queued: the pending one is removed before a new one goes out.
		final Book book = app().getCurrentBook();
		if (book != null && titleView != null) {
			titleView.setText(book.getTitle());
		}
		handler.removeMessages(19);
		handler.sendEmptyMessage(19);
	}

	public void updatePageNumber(boolean update) {
		if (pageNumberView != null) {
			final TextSearchEngine engine = engine();
			// Paged text shows "12/340"; otherwise just "12".
			pageNumberView.setText(engine.isPaged()
				? engine.getCurrentPage() + "/" + engine.getPageCount()
				: String.valueOf(engine.getCurrentPage()));
		}
		if (pageTableView != null && !scrolling) {
			pageTableView.updateCurrentPage();
		}
	}

	/** Updates the clock at the start of the next minute. */
	public void scheduleTimeUpdate() {
		handler.removeMessages(19);
		// At 45 s past the minute, the delay is 60000 - 45000 = 15000 ms.
		handler.sendEmptyMessageDelayed(19, 60000 - System.currentTimeMillis() % 60000);
	}

	public boolean isProgressBarHidden() {
		return progressBarHidden;
	}

	public void setProgressBarVisibility(int visibility) {
		// The reading progress bar and the slider are shown or hidden together.
		if (progressBar != null) {
			progressBar.setVisibility(visibility);
		}
		if (scrollBar != null) {
			scrollBar.setVisibility(visibility);
		}
	}

	public boolean isLoadingShown() {
		return loadingShown;
	}

	public void setLoadingShown(boolean shown) {
		loadingShown = shown;
	}
}
