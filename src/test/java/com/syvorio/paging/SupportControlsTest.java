/*
 * Drives the paging library's controls inside a Robolectric activity with native graphics. Each
 * test feeds the controls synthetic touch streams and checks the state, callbacks and pixels they
 * produce. The static helpers run, swipeLeft, drag, label and findText are shared by all tests. A
 * test builds a control, sets it as the activity's content and calls run so layout and drawing
 * happen; it then sends gestures and runs again so animations settle before asserting. The last
 * test leaves views aside: it calls the reflection, system property and resource helpers directly
 * and checks both found and missing lookups.
 */
package com.syvorio.paging;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.syvorio.resource.ResourceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The support library's controls placed in an activity as their callers place them. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SupportControlsTest {

	/**
	 * Advances the main looper in 16 ms steps and draws the whole decor view into a fresh bitmap
	 * after each step, so controls that animate or transform pages during their draw pass get
	 * frames as on screen. For example, run(a, 100) makes 7 steps (t = 0, 16, ..., 96). The decor
	 * view must already have a nonzero size, because Bitmap.createBitmap rejects a zero width or
	 * height.
	 */
	static void run(Activity a, int millis) {
		for (int t = 0; t < millis; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			final View root = a.getWindow().getDecorView();
			root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	/** A swipe to the left along the row y (on a page: the pager drags only what a page holds). */
	static void swipeLeft(View v, float y) {
		final long t = SystemClock.uptimeMillis();
		// Starts 20 px inside the right edge and ends 20 px from the left, so the finger covers
		// nearly the full width; on a 320 px wide view that is x = 300 to x = 20.
		final float from = v.getWidth() - 20, to = 20;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 5; i++) {
			// Five moves 20 ms apart, each a fifth of the way: with from = 300 and to = 20 the x
			// values are 244, 188, 132, 76 and 20, so the view sees a steady leftward velocity.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
		}
		// The UP comes 120 ms after the DOWN at the last move's position, so the release adds no
		// extra motion.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, to, y, 0));
	}

	/** A finger put down at (x0, y0) and moved to (x1, y1), still held. */
	static void drag(View v, float x0, float y0, float x1, float y1) {
		final long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Ten evenly spaced moves and no UP: the finger stays down so the test can inspect the
		// view mid-gesture, and a caller that needs a release sends its own UP later.
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
	}

	/**
	 * A plain TextView whose text lets findText and the page assertions identify it.
	 */
	static TextView label(Activity a, String s) {
		final TextView v = new TextView(a);
		v.setText(s);
		return v;
	}

	@Test
	public void pagedViewsTurnPagesBySwipe() {
		final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		final PagedView pager = new PagedView(a);
		// Three full-size pages; -1 is ViewGroup.LayoutParams.MATCH_PARENT for both width and
		// height.
		for (int i = 1; i <= 3; i++) pager.addPage(label(a, "page " + i), new android.view.ViewGroup.LayoutParams(-1, -1));
		a.setContentView(pager);
		// The first run lays the pager out so that swipeLeft reads a real width; the 1500 ms run
		// after the swipe lets the settling finish before the page is read.
		run(a, 100);
				swipeLeft(pager, 50);
		run(a, 1500);
		// Pages count from zero, so one left swipe from page 0 lands on index 1, whose view shows
		// "page 2".
		assertEquals(1, pager.getCurrentPage());
		assertEquals("page 2", ((TextView) pager.getCurrentPageView()).getText());

		final PagedGridView grid = new PagedGridView(a);
		final List<String> items = new ArrayList<String>();
		for (int i = 0; i < 20; i++) items.add("item " + i);
		// Three by two makes six items per page, so the 20 items fill four pages (6, 6, 6, 2).
		grid.setColumnsAndRows(3, 2);
		grid.setRowHeight(100);
		grid.setAdapter(new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, items));
		final int[] selected = { -1 };
		grid.setOnPageChangeListener(new PagedGridView.OnPageChangeListener() {
			public void onPageSelected(int page, int count) { selected[0] = page; }
		});
		a.setContentView(grid);
		run(a, 100);
		swipeLeft(grid, 50);
		run(a, 1500);
		// The listener reports a zero-based page, so the swipe from the first page yields 1.
		assertEquals(1, selected[0]);
		final int[] tapped = { -1 };
		grid.setOnPageClickListener(new PagedGridView.OnPageClickListener() {
			public void onPageClick(PagedGridView g, View item, int index, long id) { tapped[0] = index; }
		});
		final android.widget.GridView page = (android.widget.GridView) grid.getCurrentPageView();
		// Page 1 starts one page of six past item 0, so its first child shows "item 6".
		assertEquals("item 6", ((TextView) page.getChildAt(0)).getText());
		// A click on the second cell of page 1 must be reported with the adapter-wide index 1 + 6
		// = 7, not the in-page position 1.
		page.performItemClick(page.getChildAt(1), 1, 1);
		assertEquals(7, tapped[0]);
		// The colour set on the grid must show as the current page GridView's background, not only
		// behind the container.
		grid.setBackgroundColor(0xFF336699);
		assertEquals(0xFF336699, ((android.graphics.drawable.ColorDrawable) page.getBackground()).getColor());

		final ParallaxPager parallax = new ParallaxPager(a);
		for (int i = 1; i <= 3; i++) parallax.addPage(label(a, "p" + i), new android.view.ViewGroup.LayoutParams(-1, -1));
		final List<Integer> drawn = new ArrayList<Integer>();
		// The transformer records every page index it is asked to draw. After the swipe, both the
		// old page 0 and the new page 1 must appear, which depends on the per-frame draws in run.
		parallax.setPageTransformer(new PageDrawer() {
			public void drawPage(Canvas canvas, int p, long time) { drawn.add(p); }
		});
		a.setContentView(parallax);
		run(a, 100);
		swipeLeft(parallax, 50);
		run(a, 1500);
		assertEquals(1, parallax.getCurrentPage());
		assertTrue(drawn.toString(), drawn.contains(1) && drawn.contains(0));

		final SlideTransitionView slide = new SlideTransitionView(a);
		slide.setContentView(label(a, "old"));
		a.setContentView(slide);
		run(a, 100);
		// The capture succeeds only after the view has been laid out and drawn by run; the new
		// content is then set and the slide started.
		assertTrue(slide.captureContent());
		slide.setContentView(label(a, "new"));
		assertTrue(slide.startSlide(SlideTransitionView.SLIDE_LEFT));
		// A second startSlide right after the first, with no looper time in between, is refused
		// and returns false.
		assertFalse(slide.startSlide(SlideTransitionView.SLIDE_LEFT));

		// TileView: three items drawn into its portrait cells (top two thirds, lower right, lower left); a tap reports the item.
		final int[] colours = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00 };
		final TileView tiles = new TileView(a);
		tiles.setAdapter(new android.widget.BaseAdapter() {
			public int getCount() { return colours.length; }
			public Object getItem(int i) { return i; }
			public long getItemId(int i) { return i; }
			public View getView(int i, View old, android.view.ViewGroup parent) {
				final android.widget.ImageView v = new android.widget.ImageView(a);
				// Each item is a solid 100 x 150 bitmap, so any pixel inside a cell reads back as
				// that item's colour. The adapter offers four colours, but the checks below probe
				// only the cells of the first three.
				final Bitmap b = Bitmap.createBitmap(100, 150, Bitmap.Config.ARGB_8888);
				b.eraseColor(colours[i]);
				v.setImageBitmap(b);
				v.setLayoutParams(new android.view.ViewGroup.LayoutParams(100, 150));
				return v;
			}
		});
		final int[] clicked = { -1 };
		tiles.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			public void onItemClick(android.widget.AdapterView<?> p, View v, int index, long id) { clicked[0] = index; }
		});
		a.setContentView(tiles);
		run(a, 100);
		final int w = tiles.getWidth(), h = tiles.getHeight();
		final Bitmap shown = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		tiles.draw(new Canvas(shown));
		// The probe points are the cell centres: on a 480 x 800 view they are (240, 266), (360,
		// 666) and (120, 666).
		assertEquals(colours[0], shown.getPixel(w / 2, h / 3));
		assertEquals(colours[1], shown.getPixel(w * 3 / 4, h * 5 / 6));
		assertEquals(colours[2], shown.getPixel(w / 4, h * 5 / 6));
		final long t = SystemClock.uptimeMillis();
		// A tap at the lower-left cell's centre, with DOWN then UP 50 ms later and no move, must
		// be reported as position 2; the run afterwards lets a posted click be delivered.
		tiles.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 4, h * 5 / 6, 0));
		tiles.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, w / 4, h * 5 / 6, 0));
		run(a, 100);
		assertEquals(2, clicked[0]);
		// The tile view's own teardown method is called by hand once the test is done with it.
		tiles.onDestroy();
	}

	/**
	 * Depth-first search for the first TextView, subclasses included, whose text equals the given
	 * string. It returns null when nothing matches, which the assertNotNull callers rely on.
	 */
	static View findText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				final View f = findText(((android.view.ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	@Test
	public void popupsShowTheirItemsAndFramesDraw() {
		final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		final TextView anchor = label(a, "anchor");
		a.setContentView(anchor);
		run(a, 50);
		// The sheet and the frame with the library's default art (actionsheet_*, alertwindow_*).
		final ActionSheet sheet = new ActionSheet(a, new String[] { "Copy", "Delete" });
		final int[] clicked = { -1 };
		sheet.setOnButtonClickListener(new ActionSheet.OnButtonClickListener() {
			public void onButtonClick(int id) { clicked[0] = id; }
		});
		sheet.showAtScreenCenter(anchor);
		run(a, 50);
		// The sheet shows itself in a PopupWindow, so the test reaches its views through
		// Robolectric's record of the latest popup.
		final android.widget.PopupWindow shown = shadowOf(a.getApplication()).getLatestPopupWindow();
		assertTrue(shown.isShowing());
		assertTrue(findText(shown.getContentView(), "Copy") instanceof ShadowButton);
		// "Delete" is the second title, and its click must report id 1, following the order of the
		// array given to the constructor.
		findText(shown.getContentView(), "Delete").performClick();
		assertEquals(1, clicked[0]);

		new AlertWindowFrame(a, label(a, "Alert text")).showAtScreenCenter(anchor);
		run(a, 50);
		assertNotNull(findText(shadowOf(a.getApplication()).getLatestPopupWindow().getContentView(), "Alert text"));

		// OverlayTextView: the delegate draws the text a second time, in the shadow colour.
		final OverlayTextView overlay = new OverlayTextView(a);
		overlay.setText("Shadowed");
		overlay.setTextSize(40);
		overlay.setTextColor(0xFF000000);
		// The first argument is the shadow colour that the pixel scan below looks for; the text
		// itself is black, so only the second drawing can yield pure red.
		overlay.setDelegateStyle(0xFFFF0000, 3, 3);
		overlay.setDelegateEnabled(true);
		a.setContentView(overlay);
		run(a, 50);
		final Bitmap b = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(b));
		boolean red = false;
		// The nested scan stops at the first exactly red pixel; antialiased edges blend colours,
		// so it relies on at least one pixel fully covered by the shadow text.
		for (int x = 0; x < b.getWidth() && !red; x++) for (int y = 0; y < b.getHeight() && !red; y++) red = b.getPixel(x, y) == 0xFFFF0000;
		assertTrue(red);

		// OverscrollLayout: a pull down at the page's top shows the gap with its top shadow, then springs back.
		final com.syvorio.overscroll.OverscrollLayout web = new com.syvorio.overscroll.OverscrollLayout(a);
		a.setContentView(web);
		run(a, 50);
		drag(web.getWebView(), 100, 20, 120, 200); // a finger drifts a little sideways: the code takes the axis only once both moved
		// The 180 px downward pull at the page's top must leave the layout scrolled to a negative
		// y beyond -20, with the content moved down and a gap opened above it.
		assertTrue(web.getScrollY() < -20);
		final Bitmap pulled = Bitmap.createBitmap(web.getWidth(), web.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas onPulled = new Canvas(pulled);
		onPulled.translate(0, -web.getScrollY()); // as the parent draws a scrolled child
		web.draw(onPulled);
		assertEquals(0xFF606060, pulled.getPixel(100, 1)); // overscrollwebview_window_background
		// its top shadow, from the page's left to right edge plus the side shadows' widths (Robolectric's
		// WebView keeps a 0x0 frame: its provider owns setFrame), so near x = 0
		assertEquals(0xFF202020, pulled.getPixel(2, -web.getScrollY() - 1));
		// A lone UP, with downTime 0, releases the finger and starts the spring-back; 800 ms of
		// frames must bring the scroll back to exactly 0.
		web.getWebView().dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 120, 200, 0));
		run(a, 800);
		assertEquals(0, web.getScrollY());

		// OverscrollShadowDrawer on a scroll view: the same pull fills the gap with the window background.
		final ScrollViewBase scroll = new ScrollViewBase(a);
		final TextView tall = label(a, "tall");
		tall.setHeight(3000);
		scroll.addView(tall);
		// The edge drawer is set before the view is shown, so the first pull already draws through
		// it.
		scroll.setEdgeDrawer(new OverscrollShadowDrawer());
		a.setContentView(scroll);
		run(a, 50);
		// A straight vertical pull this time; the scroll view starts at its top, so dragging down
		// overscrolls.
		drag(scroll, 100, 20, 100, 200);
		assertTrue(scroll.getScrollY() < 0);
		final Bitmap gap = Bitmap.createBitmap(scroll.getWidth(), scroll.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas onGap = new Canvas(gap);
		// The gap lies at negative y, so shifting by -scrollY puts its top at bitmap row 0 and
		// pixel (100, 1) falls inside it.
		onGap.translate(0, -scroll.getScrollY());
		scroll.draw(onGap);
		assertEquals(0xFF505050, gap.getPixel(100, 1)); // overscrollview_window_background
	}

	@Test
	public void helpersReachHiddenMembersByName() {
		final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// The call is built by name: create names the method, invoke(target) binds the receiver,
		// and the final invoke passes the arguments, here none for String.length.
		assertEquals(5, com.syvorio.reflect.MethodAccessor.create("length").invoke("hello").invoke(new Object[0]));
		// withParams picks the overload by its parameter types and in binds the receiver; the
		// argument 1 and the char result are both boxed, so the result compares equal to 'e'.
		assertEquals('e', com.syvorio.reflect.MethodAccessor.create("charAt").withParams(int.class).in("hello").invoke(new Object[] { 1 }));
		// onTarget with a TargetClass and no receiver reaches the static Integer.parseInt.
		assertEquals(42, com.syvorio.reflect.MethodAccessor.create("parseInt").onTarget(com.syvorio.reflect.TargetClass.of(Integer.class))
				.withParams(String.class).invoke(new Object[] { "42" }));
		// A static field is read through createStatic and getFrom with a TargetClass.
		assertEquals(Integer.MAX_VALUE, com.syvorio.reflect.StaticFieldAccessor.createStatic("MAX_VALUE").getFrom(com.syvorio.reflect.TargetClass.of(Integer.class)).get());
		try {
			// A method name that does not exist must raise ReflectionError.
			com.syvorio.reflect.MethodAccessor.create("noSuchMethod").invoke("hello");
			fail();
		} catch (com.syvorio.reflect.ReflectionError expected) {
		}
		assertNotNull(com.syvorio.sysprop.ServiceManagerHelper.getService(android.content.Context.WINDOW_SERVICE));
		// The sdk property must agree with Build.VERSION.SDK_INT; the fallback -1 would fail the
		// assertion if the property could not be read.
		assertEquals(android.os.Build.VERSION.SDK_INT, com.syvorio.sysprop.SystemProperties.getInt("ro.build.version.sdk", -1));
		// Under this host the wifi helper returns null rather than throwing.
		assertNull(com.syvorio.wifi.WifiMacHelper.getMacAddress(a));

		// The library's own drawable resolves before getInstance has ever been called, and a name
		// without a drawable gives null.
		assertNotNull(ResourceManager.getDrawable("as_drop_shadow"));
		assertNull(ResourceManager.getDrawable("no_such_drawable"));
		ResourceManager.getInstance(a);
		// This name is looked up only after getInstance(a) has been called with the activity.
		assertNotNull(ResourceManager.getDrawable("ic_dialog_alert"));
		try {
			// The throwing variant turns the missing case into ResourceNotFoundError instead of
			// null.
			ResourceManager.getDrawableOrThrow("no_such_drawable");
			fail();
		} catch (com.syvorio.resource.ResourceNotFoundError expected) {
		}
		try {
			// A finder for a package that is not installed fails in its constructor with
			// Resources.NotFoundException.
			new com.syvorio.resource.PackageResourceFinder(a, "com.example.absent");
			fail();
		} catch (android.content.res.Resources.NotFoundException expected) {
		}
	}
}
