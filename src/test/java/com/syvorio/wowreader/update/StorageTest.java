/*
 * Launches the app once with the card mounted and once with it removed, and checks the dialog and
 * folder each state leaves behind.
 */
package com.syvorio.wowreader.update;

import android.app.AlertDialog;
import android.os.Environment;

import com.syvorio.wowreader.Launcher;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The shelf's start asks StorageManager about the storage card (single-card product config). */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	@Test
	public void mountedCardGetsTheBookFolder() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Launcher.launch(10000);
		final AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// String.valueOf turns a null message into "null", so the check holds with no dialog at
		// all or with a dialog about something else.
		assertTrue(d == null || !"No storage card found.".equals(String.valueOf(shadowOf(d).getMessage())));
		// The launch must have created the book folder on the mounted card.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "wowResource/book").isDirectory());
	}

	@Test
	public void noCardIsReported() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Launcher.launch(10000);
		assertEquals("No storage card found.", String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
	}
}
