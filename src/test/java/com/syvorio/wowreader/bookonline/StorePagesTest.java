/*
 * Drives the store's category, search and top-channel pages through the UI, opening the store each
 * time from the launcher and the shelf through StoreTest.openStore, against the StoreServer that
 * StoreTest.StoreApp starts on a copy of the catalogue. Each test taps views, lets the main looper
 * and the app's threads run with settle, then checks the visible texts or a list's book rows. The
 * helpers names and more share no state. The server that each test's application starts is stopped
 * after the test.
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

/** The store's pages against the stand-in's catalogue, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StoreTest.StoreApp.class, shadows = StoreTest.ShadowStartIfNeeded.class)
public class StorePagesTest {

	@After
	public void stop() {
		// StoreTest.server is the static field that StoreApp.onCreate sets, so this stops the
		// server started for this test's application and none outlives its test.
		StoreTest.server.stop();
	}

	/** The names of a list's book rows, in order (header and footer rows left out). */
	static List<String> names(BookOnlineActivity store, int listId) {
		// The adapter can also hold header and footer entries; only BookListItem entries count, so
		// a page of 10 books with a "more" footer gives 10 names.
		final ListAdapter adapter = ((ListView) store.findViewById(listId)).getAdapter();
		final List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			final Object item = adapter.getItem(i);
			if (item instanceof com.syvorio.wowreader.bookonline.adapter.BookListItem) {
				out.add(((com.syvorio.wowreader.bookonline.adapter.BookListItem) item).getBook().getName());
			}
		}
		return out;
	}

	/** Scrolls a list to its end and clicks its "more" footer. */
	static void more(BookOnlineActivity store, int listId) throws Exception {
		final ListView list = (ListView) store.findViewById(listId);
		// Selecting the last adapter position scrolls the list so its footer gets laid out, and
		// settle(300) lets that layout run; only then is more_indicator found and its parent row,
		// which takes the click, clicked.
		list.setSelection(list.getAdapter().getCount() - 1);
		settle(300);
		((android.view.View) store.findViewById(R.id.more_indicator).getParent()).performClick();
	}

	/** Category tabs filter the list; a category lists 10 books a page, "more" pages on in the chosen order. */
	@Test
	public void categoriesPagingAndSort() throws Exception {
		final BookOnlineActivity store = openStore();
		store.findViewById(R.id.categorytab).performClick();
		settle(1500);
		// The category tab lists every category; the "Serial" filter below is checked by one name
		// kept (Fantasy) and one dropped (History).
		assertTrue(texts(store).containsAll(java.util.Arrays.asList("Fantasy", "History", "Romance")));
		clickText(store, "Serial");
		settle(1500);
		assertTrue(texts(store).contains("Fantasy"));
		assertFalse(texts(store).contains("History"));
		clickText(store, "All");
		settle(1500);
		clickText(store, "Fantasy");
		settle(1500);
		// The first page of a category holds 10 book rows; the Fantasy category has 12, as the
		// paging below shows.
		assertEquals(10, names(store, R.id.category_list).size());
		// Switching to the latest order reloads the category from its first page, so the head of
		// the list changes.
		store.findViewById(R.id.bookonline_category_latest).performClick();
		settle(1500);
		assertEquals("Ash and Ember", names(store, R.id.category_list).get(0));
		// Paging on in the latest order appends the remaining 2 books, 12 in all, with the last
		// two at indexes 10 and 11.
		more(store, R.id.category_list);
		settle(1500);
		final List<String> all = names(store, R.id.category_list);
		assertEquals(12, all.size());
		assertEquals(java.util.Arrays.asList("Lantern Sea", "Thornwake"), all.subList(10, 12));
	}

	/**
	 * setText on the search box runs its text watchers without any button press, so suggestions
	 * and the hot-word view react to the text itself; the 1500 ms settle lets them load.
	 */
	static void type(BookOnlineActivity store, String text) throws Exception {
		((android.widget.EditText) store.findViewById(R.id.search_text)).setText(text);
		settle(1500);
	}

	/** Hot words, suggestions with the clear button, matches, no match, empty keyword back to the hot words. */
	@Test
	public void search() throws Exception {
		final BookOnlineActivity store = openStore();
		store.findViewById(R.id.searchtab).performClick();
		settle(1500);
		assertTrue(texts(store).containsAll(java.util.Arrays.asList("dragon", "river", "empire", "moon")));
		type(store, "dra");
		assertTrue(texts(store).containsAll(java.util.Arrays.asList("The Dragon Road", "Dragon's Ledger")));
		// The clear button becomes visible once the box holds text.
		assertEquals(android.view.View.VISIBLE, store.findViewById(R.id.imager_clear_search).getVisibility());
		type(store, "dragon");
		store.findViewById(R.id.search_button).performClick();
		settle(1500);
		assertEquals(java.util.Arrays.asList("The Dragon Road", "Dragon's Ledger"), names(store, R.id.searchresult_list));
		// The count line agrees with the two rows listed just above.
		assertTrue(texts(store).contains("2 results found"));
		type(store, "zzz");
		store.findViewById(R.id.search_button).performClick();
		settle(1500);
		// A keyword with no match shows the failed-load view and hides the result list, rather
		// than showing an empty list.
		assertEquals(android.view.View.VISIBLE, store.findViewById(R.id.ll_loading_data_failed).getVisibility());
		assertEquals(android.view.View.GONE, store.findViewById(R.id.searchresult_list).getVisibility());
		type(store, "");
		// Emptying the box takes the navigator back to the search route, where the hot words show
		// again.
		assertEquals("/SEARCH_BOOK", store.getNavigator().route);
		assertTrue(texts(store).contains("empire"));
	}

	/** The top channels and a channel's books in its order, 10 a page. */
	@Test
	public void topChannels() throws Exception {
		final BookOnlineActivity store = openStore();
		store.findViewById(R.id.toptab).performClick();
		settle(1500);
		assertTrue(texts(store).containsAll(java.util.Arrays.asList("Most downloaded", "Newest", "Top rated")));
		clickText(store, "Most downloaded");
		settle(1500);
		// Before any paging the channel header reads one page of 10 out of 15 books.
		assertTrue(texts(store).contains("Showing 10 of 15"));
		assertEquals(java.util.Arrays.asList("The Dragon Road", "Empire of Dust", "Moon Over the River"), names(store, R.id.top_channel_list).subList(0, 3));
		more(store, R.id.top_channel_list);
		settle(1500);
		// One more page adds the remaining 5, so the list reaches the total of 15.
		assertEquals(15, names(store, R.id.top_channel_list).size());
	}

}
