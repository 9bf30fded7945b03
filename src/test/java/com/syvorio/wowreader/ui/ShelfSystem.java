/*
 * Test helpers for the shelf and widget tests, run under Robolectric. placeBooks must run before
 * launchShelf: it mounts the card, clears the library's static instances and writes the books, so
 * the launched shelf sees only that card. idle moves the main looper on in 100 ms steps and draws
 * the window after each step. launchShelf and nextStarted wait through idle, and field reads
 * private state for the tests to check.
 */
package com.syvorio.wowreader.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.syvorio.wowreader.Launcher;

import java.io.File;
import java.io.FileWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/** The system's part for the shelf's tests: books on the card, frames drawn as time passes. */
public class ShelfSystem {

	/**
	 * Robolectric drops Activity.startActivityIfNeeded (nothing records it); the system starts the
	 * activity when none of it runs, which is what startActivity records.
	 */
	@Implements(Activity.class)
	public static class StartIfNeeded extends ShadowActivity {
		@RealObject Activity real;

		@Implementation
		protected boolean startActivityIfNeeded(Intent intent, int requestCode) {
			// Routed through startActivity so the shadow's started-activity queue records it and
			// getNextStartedActivity can return it; returning true tells the caller the activity
			// was started.
			real.startActivity(intent);
			return true;
		}
	}

	public static File bookDir() {
		final File dir = new File(Environment.getExternalStorageDirectory(), "wowResource/book");
		dir.mkdirs();
		return dir;
	}

	/** A mounted card (Robolectric's default is none) holding text books with these names and the help epub as kite.epub. */
	public static void placeBooks(String... names) throws Exception {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// each test has its own card: no paths or books of the one before
		org.geometerplus.app.AppPaths.setStoragePath(null);
		// Setting these static fields to null by reflection keeps anything cached in them from
		// carrying over from an earlier test's card.
		final java.lang.reflect.Field library = org.geometerplus.library.Library.class.getDeclaredField("instance");
		library.setAccessible(true);
		library.set(null, null);
		final java.lang.reflect.Field database = org.geometerplus.library.BooksDatabase.class.getDeclaredField("ourInstance");
		database.setAccessible(true);
		database.set(null, null);
		for (String name : names) {
			try (FileWriter w = new FileWriter(new File(bookDir(), name + ".txt"))) {
				w.write("The book " + name + ".\n");
			}
		}
		// The path is relative to the working directory, so the tests run from the module root;
		// REPLACE_EXISTING keeps a second call in the same run from failing on the existing
		// kite.epub.
		java.nio.file.Files.copy(new File("src/main/assets/data/help/MiniHelp.en_US.epub").toPath(),
				new File(bookDir(), "kite.epub").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	public static MovableBookShelvesActivity launchShelf() throws Exception {
		final MovableBookShelvesActivity shelf = (MovableBookShelvesActivity) Launcher.launch(20000);
		idle(shelf);
		return shelf;
	}

	/** One second: the looper runs and the window is drawn every 100 ms. */
	public static void idle(Activity a) throws Exception {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			final View v = a.getWindow().getDecorView();
			// Both sizes are raised to at least 1 because createBitmap rejects a zero size, which
			// the decor view has before its first layout.
			v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)));
			Thread.sleep(20);
		}
	}

	/** Waits up to ten seconds for the activity to start another one. */
	public static Intent nextStarted(Activity a) throws Exception {
		// Checks before idling, so an activity that has already started is returned at once; each
		// miss costs one idle, so after ten misses, about ten simulated seconds, it returns null.
		for (int i = 0; i < 10; i++) {
			final Intent next = shadowOf(a).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			idle(a);
		}
		return null;
	}

	public static Object field(Object o, String name) throws Exception {
		// Walks up the superclasses so a private field declared in a parent is found; the most
		// derived class that declares the name wins.
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				final java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
