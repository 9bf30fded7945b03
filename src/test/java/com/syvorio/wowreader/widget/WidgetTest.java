/*
 * Tests the home-screen widget against a shelf holding apple, mango and zebra, read in the order
 * zebra, apple, mango. Setup launches the shelf, adds a widget with the provider's layout and runs
 * the system for 0.6 s so the widget service can fill its cells. Robolectric does not run started
 * services by itself, so runSystem builds each one from the started-service queue and keeps it in
 * services. The tests then check the provider's cell list, the cells' views and what a click
 * starts.
 */
package com.syvorio.wowreader.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.ui.MovableBookShelvesActivity;
import com.syvorio.wowreader.ui.ShelfSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.geometerplus.library.Book;
import org.geometerplus.library.Library;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static com.syvorio.wowreader.ui.ShelfSystem.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget with three books read in the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShelfSystem.StartIfNeeded.class)
public class WidgetTest {
	MovableBookShelvesActivity shelf;
	ShadowAppWidgetManager widgets;
	int widgetId;
	/**
	 * Every service runSystem has created, in start order; removalStopsTheService clears the list
	 * first, so index 0 is the service started after the deletion.
	 */
	final List<Service> services = new ArrayList<Service>();

	@Before
	public void start() throws Exception {
		placeBooks("apple", "mango", "zebra");
		shelf = launchShelf();
		for (String name : new String[] { "zebra", "apple", "mango" }) {
			read(name);
		}
		widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		widgetId = widgets.createWidget(WowReaderWidgetProvider.class, R.layout.widget_layout_another_same);
		runSystem(6);
	}

	/** The reader's part: it saves the book it opens and puts it first in the recent list. */
	void read(String name) {
		for (Object o : Library.getInstance().getAllBooks(false)) {
			if (((Book) o).file.getNameWithoutExtension().equals(name)) {
				((Book) o).save();
				// Called for zebra, apple and mango in that order, so the last one read comes
				// first: mango, apple, zebra.
				Library.addToRecentList((Book) o);
			}
		}
	}

	/** Runs the services the app started, its threads and its timers for about tenths/10 s (a tap opens its book after 1.3 s). */
	void runSystem(int tenths) throws Exception {
		for (int i = 0; i < tenths; i++) {
			// Drains the queue on every tenth, since one service may start others; each is created
			// and sent a single start command with flags 0 and start id 1.
			for (Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); started != null;
					started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
				@SuppressWarnings("unchecked")
				final Class<? extends Service> cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
				services.add(Robolectric.buildService(cls, started).create().startCommand(0, 1).get());
			}
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			// idleFor moves the app's timers on, and the real sleep lets its worker threads run;
			// 16 tenths covers the 1.3 s delay before a tap opens a book.
			Thread.sleep(100);
		}
	}

	View cell(int id) {
		return widgets.getViewFor(widgetId).findViewById(id);
	}

	List<String> cellBooks() {
		final List<String> out = new ArrayList<String>();
		for (Object cell : WowReaderWidgetProvider.bookCells) {
			final Book book = ((WidgetBookItem) cell).getBook();
			// A cell with no book is listed as null, so the list keeps one entry per cell.
			out.add(book == null ? null : book.file.getNameWithoutExtension());
		}
		return out;
	}

	@Test
	public void showsTheRecentBooksInOrderAndFollowsTheApp() throws Exception {
		// Seven cells: the three books, most recent first, then four empty ones.
		assertEquals(java.util.Arrays.asList("mango", "apple", "zebra", null, null, null, null), cellBooks());
		for (int id : new int[] { R.id.book_cover_0_0, R.id.book_cover_0_1, R.id.book_cover_0_2 }) {
			assertEquals(View.VISIBLE, cell(id).getVisibility());
			assertNotNull(((ImageView) cell(id)).getDrawable());
		}
		// Reading kite and sending the update action must move every book one cell along and show
		// the fourth cover.
		read("kite");
		RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(),
				WowReaderWidgetProvider.UpdateWigetService.class).setAction("COM.UPDATE.WIDGETBOOK"));
		runSystem(6);
		assertEquals(java.util.Arrays.asList("kite", "mango", "apple", "zebra"), cellBooks().subList(0, 4));
		assertEquals(View.VISIBLE, cell(R.id.book_cover_0_3).getVisibility());
	}

	@Test
	public void eachCellOpensItsOwnBookAndAnEmptyOneNothing() throws Exception {
		// This cell has no book, so after 1.6 s no activity may have started.
		cell(R.id.book_cover_1_2).performClick();
		runSystem(16);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		cell(R.id.book_cover_0_1).performClick();
		runSystem(16);
		final Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.syvorio.action.OPEN_BOOK", open.getAction());
		// The second cell holds apple, so its intent must carry apple.txt from the card's book
		// folder.
		assertEquals(new File(bookDir(), "apple.txt").getPath(), open.getData().getPath());
	}

	@Test
	public void moreOpensTheShelf() throws Exception {
		cell(R.id.book_more).performClick();
		assertEquals(MovableBookShelvesActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void removalStopsTheService() throws Exception {
		services.clear();
		// the system's part: the home screen tells the provider its widget is gone
		widgets.getAppWidgetProviderFor(widgetId).onReceive(RuntimeEnvironment.getApplication(),
				new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		runSystem(6);
		assertTrue(shadowOf(services.get(0)).isStoppedBySelf());
	}
}
