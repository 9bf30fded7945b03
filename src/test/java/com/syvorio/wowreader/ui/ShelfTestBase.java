/*
 * Common fixture for the shelf tests: before each test it writes apple, zebra and mango plus
 * kite.epub, launches the shelf and takes its private shelfView, which the helpers then query.
 */
package com.syvorio.wowreader.ui;

import android.view.View;

import com.syvorio.wowreader.view.MovableBookShelfView;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.library.Book;
import org.junit.Before;

import static com.syvorio.wowreader.ui.ShelfSystem.*;

/** The shelf started from the launcher with four books, and what its tests do with it. */
abstract class ShelfTestBase {
	MovableBookShelvesActivity shelf;
	MovableBookShelfView view;

	@Before
	public void start() throws Exception {
		placeBooks("apple", "zebra", "mango");
		shelf = launchShelf();
		view = (MovableBookShelfView) field(shelf, "shelfView");
	}

	List<String> shelfNames() {
		final List<String> out = new ArrayList<String>();
		for (Object b : view.getBookAdapter().getBooks()) {
			out.add(((Book) b).file.getNameWithoutExtension());
		}
		return out;
	}

	/**
	 * Clicks the parent of the book's item view, found by its position in shelfNames; it does not
	 * idle, so the caller must advance time.
	 */
	void tapBook(String name) throws Exception {
		((View) view.getBookAdapter().getItemView(shelfNames().indexOf(name)).getParent()).performClick();
	}

	void tap(int id) throws Exception {
		shelf.findViewById(id).performClick();
		idle(shelf);
	}
}
