/*
 * Checks that the shelf's serial-book check picks up a chapter added to the server's catalogue.
 * The test downloads a book through the store's detail page and writes a fourth chapter file into
 * the running server's data folder. It then moves the last check time back in shared preferences
 * and launches the app again. Last, it polls the book's .ltb JSON until its content array holds
 * four entries and expects that file among the library's pending paths.
 */
package com.syvorio.wowreader.bookonline;

import android.widget.ListView;

import com.syvorio.wowreader.Launcher;
import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.util.AppConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.syvorio.wowreader.bookonline.StoreDownloadsTest.bookDir;
import static com.syvorio.wowreader.bookonline.StoreTest.clickText;
import static com.syvorio.wowreader.bookonline.StoreTest.openStore;
import static com.syvorio.wowreader.bookonline.StoreTest.settle;
import static com.syvorio.wowreader.bookonline.StoreTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Serial-book updates on the shelf, against the stand-in (its own JVM: the shelf's start-up check runs once per process). */
@RunWith(RobolectricTestRunner.class)
@Config(application = StoreTest.StoreApp.class, shadows = StoreTest.ShadowStartIfNeeded.class)
public class StoreSerialUpdateTest {

	@After
	public void stop() {
		StoreTest.server.stop();
	}

	/** After the stand-in's catalogue gains a chapter, the shelf's check (12 hours later) records it in the .ltb and marks the book updated. */
	@Test
	public void serialUpdate() throws Exception {
		StoreDownloadsTest.download(StoreDownloadsTest.detail(4, "The Dragon Road"));
		// The chapter goes into the folder the running server reads, after the download, so the
		// downloaded copy lacks it and only the check can add it.
		Files.write(new File(StoreTest.server.getDataDir(), "chapters/1/4.txt").toPath(), "Chapter 4: The Keeper\nShe paid the toll.\n".getBytes("UTF-8"));
		// serial_check_time is set 13 hours back (13 * 3600 * 1000 = 46,800,000 ms), past the 12
		// hours named above, so the launch below is due to run the check.
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("wowReader", 0).edit()
				.putLong("serial_check_time", System.currentTimeMillis() - 13 * 3600 * 1000L).commit();
		Launcher.launch(8000);
		final File ltb = new File(bookDir(), "The Dragon Road_1/The Dragon Road.ltb");
		org.json.JSONObject json = null;
		// Polls at most 40 times, about 300 ms of settling each, reparsing the .ltb until its
		// content array reaches four; a timeout shows up as a count mismatch in the assertion
		// after the loop.
		for (int i = 0; i < 40 && (json == null || json.getJSONArray("content").length() < 4); i++) {
			settle(300);
			json = new org.json.JSONObject(new String(Files.readAllBytes(ltb.toPath()), "UTF-8"));
		}
		assertEquals(4, json.getJSONArray("content").length());
		assertTrue(org.geometerplus.library.Library.getInstance().getPendingPaths().contains(ltb.getAbsolutePath()));
	}
}
