package com.syvorio.wowreader.bookonline;

import com.syvorio.wowreader.R;

import org.geometerplus.android.fbreader.FBReader;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static com.syvorio.wowreader.bookonline.ReaderOnlineChapterTest.pastTheChapter;
import static org.junit.Assert.assertEquals;

/** A serial book's next chapter that the stand-in can't give (issue 10 job 5's error path); its own class, as a reader opened earlier leaves the next store page empty. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StoreTest.StoreApp.class, shadows = StoreTest.ShadowStartIfNeeded.class)
public class ReaderOnlineErrorTest {

	@After
	public void stop() {
		new ReaderOnlineTest().stop();
	}

	/** With the stand-in gone, the chapter the reader asks for fails and the reader shows the network error. */
	@Test
	public void aChapterThatCannotBeFetchedShowsTheNetworkError() throws Exception {
		final FBReader reader = ReaderOnlineChapterTest.readOnline();
		StoreTest.server.stop();
		pastTheChapter(reader);
		StoreDownloadsTest.run(5000);
		final android.app.AlertDialog error = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals(reader.getString(R.string.open_online_book_network_error), org.robolectric.Shadows.shadowOf(error).getMessage().toString());
	}

}
