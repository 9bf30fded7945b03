/*
 * Drives the store's detail page through its UI against StoreTest.server and checks the texts it
 * shows. A detail page is reached either by scrolling the home list to a row and clicking a title,
 * or by clicking a title that is already visible. Each action is followed by settle, so queued
 * work and layout run before the texts are read. The rating tests submit, go back and reopen the
 * same book, then check the page, or DataManager, for what the server sent back.
 */
package com.syvorio.wowreader.bookonline;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.syvorio.wowreader.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.syvorio.wowreader.bookonline.StoreTest.clickText;
import static com.syvorio.wowreader.bookonline.StoreTest.openStore;
import static com.syvorio.wowreader.bookonline.StoreTest.settle;
import static com.syvorio.wowreader.bookonline.StoreTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The store's detail page, its chapters, favourites and ratings against the stand-in, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StoreTest.StoreApp.class, shadows = StoreTest.ShadowStartIfNeeded.class)
public class StoreDetailTest {

	@After
	public void stop() {
		// Stops the shared server so it does not keep running into the next test.
		StoreTest.server.stop();
	}

	/** Detail of the chapter book, add to favourites, its chapters, the favourites page, delete all with confirm. */
	@Test
	public void detailChaptersFavourites() throws Exception {
		final BookOnlineActivity store = openStore();
		final ListView home = (ListView) store.findViewById(R.id.commlist);
		// Scrolls the home list so that row 4, with The Dragon Road, is shown before its title is
		// clicked.
		home.setSelection(4);
		settle(300);
		clickText(store, "The Dragon Road");
		settle(1500);
		assertTrue(texts(store).containsAll(java.util.Arrays.asList("Lin Qiao", "A courier crosses a land where dragons keep the roads.")));
		store.findViewById(R.id.favorites).performClick();
		settle(1000);
		// The favourites button's label turning to Unfavorite shows that the add took effect.
		assertTrue(texts(store).contains("Unfavorite"));
		store.findViewById(R.id.category).performClick();
		settle(1500);
		// The category button shows the chapter list: the count line and the first and last of the
		// three chapters.
		assertTrue(texts(store).containsAll(java.util.Arrays.asList("3 chapters", "Chapter 1: The Courier", "Chapter 3: The Second Road")));
		store.findViewById(R.id.moretab).performClick();
		// The more tab opens a popup whose grid holds the store's menu; item 0 leads to the
		// favourites page checked next.
		final android.widget.GridView grid = StoreTest.findGrid(store.tabMenuPopup.getContentView());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		settle(1500);
		assertTrue(texts(store).containsAll(java.util.Arrays.asList("1 favorites", "The Dragon Road")));
		clickText(store, "Delete all");
		final android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// Confirms the delete-all dialog with its positive button.
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		settle(1500);
		assertTrue(texts(store).contains("0 favorites"));
		// Checks the stored favourites as well, so a page that only hid its rows would fail.
		assertTrue(new com.syvorio.wowreader.bookonline.local.FavoritesStore().list().isEmpty());
	}

	/** The detail page loads the book's rating statistics from the stand-in; a rating submitted there shows in them when the book is opened again. */
	@Test
	public void ratingStatisticsAndSubmit() throws Exception {
		final BookOnlineActivity store = openStore();
		clickText(store, "Glass Tower");
		settle(1500);
		// Before the submit the server reports 4 ratings; after one more it must report 5.
		assertTrue(texts(store).toString(), texts(store).contains("Ratings: 4"));
		((android.widget.RatingBar) store.findViewById(R.id.myStar)).setProgress(5);
		// Five stars were set through setProgress above; submitAndReopen sends them and reloads
		// the page.
		submitAndReopen(store);
		assertTrue(texts(store).toString(), texts(store).containsAll(java.util.Arrays.asList("Ratings: 5", "Submit again")));
		// The reopened page also puts the user's own rating back into the bar.
		assertEquals(5, ((android.widget.RatingBar) store.findViewById(R.id.myStar)).getProgress());
	}

	/** Submits the rating, goes back and opens Glass Tower again. */
	static void submitAndReopen(BookOnlineActivity store) throws Exception {
		// Each step gets its own settle, so the submit and the back navigation are handled before
		// the title is clicked again.
		store.findViewById(R.id.submit_comment).performClick();
		settle(1500);
		store.onBackPressed();
		settle(1000);
		clickText(store, "Glass Tower");
		settle(1500);
	}

	/** A rating sent with two comment tags comes back, when the book is opened again, as their counts and the user's own tags. */
	@Test
	public void ratingCommentTagsComeBack() throws Exception {
		final BookOnlineActivity store = openStore();
		clickText(store, "Glass Tower");
		settle(1500);
		// The page never gets its tags (DetailPageViewBase.extras and userLevel are never set): two ticked ones are put in its grid.
		final android.widget.ArrayAdapter tags = (android.widget.ArrayAdapter) ((android.widget.GridView) store.findViewById(R.id.my_comments)).getAdapter();
		// Codes 2 and 5, both ticked, are the ones the server must report back.
		for (String code : new String[] { "2", "5" }) {
			final com.syvorio.wowreader.bookonline.adapter.CheckableItem tag = new com.syvorio.wowreader.bookonline.adapter.CheckableItem(code, "tag " + code);
			tag.setChecked(true);
			tags.add(tag);
		}
		submitAndReopen(store);
		// The type and id of the list now shown, the reopened book, are the keys for the
		// DataManager lookups.
		final String type = store.getNavigator().getCurrentList().getType(), id = store.getNavigator().getCurrentList().getId();
		final com.syvorio.wowreader.bookonline.data.DataManager data = com.syvorio.wowreader.bookonline.data.DataManager.getInstance();
		// One rating carrying both tags gives one comment and a count of 1 for each tag code,
		// keyed by integer code.
		assertEquals(1, data.getCommentCount(type, id));
		assertEquals(java.util.Map.of(2, 1, 5, 1), data.getStarDistribution(type, id).getCounts());
		// The user's own comment comes back with codes 2 and then 5.
		assertEquals("[2, 5]", java.util.Arrays.toString(data.getMyComment(type, id).getCodes()));
	}

	/** On the default screen the user drags a chapter book's detail page up to its rating's Submit and latest chapter, whole. */
	@Test
	public void detailScrollsToSubmitAndLatestChapter() throws Exception {
		final BookOnlineActivity store = StoreDownloadsTest.detail(4, "The Dragon Road");
		final long t = android.os.SystemClock.uptimeMillis();
		// A down at (160, 400), then ten moves of 40 px each, 20 ms apart, drag the page up by 400
		// px; the up at y=0 ends the drag 2 seconds after the down.
		store.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 160, 400, 0));
		for (int i = 1; i <= 10; i++) {
			store.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE, 160, 400 - i * 40, 0));
		}
		store.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 2000, android.view.MotionEvent.ACTION_UP, 160, 0, 0));
		settle(300);
		for (int id : new int[] { R.id.submit_comment, R.id.bookonline_latest_chapter_list }) {
			final android.view.View v = store.findViewById(id);
			final android.graphics.Rect seen = new android.graphics.Rect();
			// Each view must have a height and be wholly on screen: getGlobalVisibleRect returns
			// false when none of it shows, and a clipped view gives a shorter rect.
			assertTrue(v.getHeight() > 0 && v.getGlobalVisibleRect(seen) && seen.height() == v.getHeight());
		}
		// The latest chapter list must hold the third chapter's title.
		assertTrue(texts(store).toString(), texts(store).contains("Chapter 3: The Second Road"));
	}
}
