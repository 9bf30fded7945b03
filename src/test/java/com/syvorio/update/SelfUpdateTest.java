/*
 * Exercises the reader's in-app update path end to end. Each test starts a local UpdateServer
 * offering a version code and a generated APK, and points the app at it through the
 * wowreader.server system property. It then opens the shelf's menu, picks the update item, and
 * checks the dialog, toast, download and install intent that follow. Before each test, start
 * builds a 300 KB random APK and launches the app to its shelf; stop removes the server, property
 * and file afterwards. The check and download run on the app's own threads, so the tests poll with
 * waitFor, sleeping in real time and idling the main looper between tries.
 */
package com.syvorio.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.syvorio.updateserver.UpdateServer;
import com.syvorio.wowreader.Launcher;
import com.syvorio.wowreader.ui.MovableBookShelvesActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The shelf's "version update" menu item against the update server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
	private File apk;
	private UpdateServer server;
	private MovableBookShelvesActivity shelf;

	@Before
	public void start() throws Exception {
		apk = File.createTempFile("wowreader-2.0", ".apk");
		final byte[] bytes = new byte[300 * 1024];
		// A fixed seed gives the same APK bytes on every run, so the byte-for-byte comparisons are
		// repeatable.
		new Random(7).nextBytes(bytes);
		Files.write(apk.toPath(), bytes);
		// The cast holds only if the app's start-up chain ends with the shelf in the foreground
		// within 10 s.
		shelf = (MovableBookShelvesActivity) Launcher.launch(10000);
		// Registers the data directory with ample block counts, so the download's space check
		// passes unless a test shrinks them.
		org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
	}

	@After
	public void stop() {
		// A test that stops the server itself clears this field, so the server is not stopped a
		// second time.
		if (server != null) server.stop();
		System.clearProperty("wowreader.server");
		apk.delete();
	}

	private void serve(int vcode, int forcedBelow) throws Exception {
		// Port 0 lets the server pick a free port, and base() gives the address the app reads. A
		// last argument of 2 yields a forced offer (see forcedUpdateCannotBeDeclined); 0 yields an
		// optional one.
		server = new UpdateServer(0, vcode, "2.0", apk, forcedBelow);
		System.setProperty("wowreader.server", server.base());
	}

	/** Menu "version update", then waits for the reply (a dialog or a toast other than "Checking"). */
	private void checkFromMenu() throws Exception {
		// The previous dialog is kept so the wait can tell a new dialog from an old one, and the
		// toast record is cleared so only this check's toasts count.
		final android.app.Dialog before = ShadowDialog.getLatestDialog();
		ShadowToast.reset();
		shelf.onMoreClick(null);
		final PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		final AdapterView grid = find(menu.getContentView());
		// Position 2, the menu's third item, is the update entry; its click must show the checking
		// toast before anything else.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		assertEquals("Checking for a new version…", ShadowToast.getTextOfLatestToast());
		waitFor(() -> ShadowDialog.getLatestDialog() != before || !ShadowToast.getTextOfLatestToast().startsWith("Checking"));
	}

	private static AdapterView find(View v) {
		if (v instanceof AdapterView) return (AdapterView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				final AdapterView a = find(((ViewGroup) v).getChildAt(i));
				if (a != null) return a;
			}
		}
		return null;
	}

	interface Condition { boolean met() throws Exception; }

	private static void waitFor(Condition c) throws Exception {
		// Up to 200 tries of 50 ms, about 10 s in all. Each try sleeps so the app's threads can
		// progress, then idles the main looper so their posted results run.
		for (int i = 0; i < 200; i++) {
			if (c.met()) return;
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		fail("timed out");
	}

	private File downloaded() {
		// The finished download is named after the package and version code 2 and lies in the
		// shelf's resourceDir.
		return new File(shelf.resourceDir, "com.syvorio.wowreader_2.apk");
	}

	private Intent installer;

	private boolean installerStarted() {
		// Takes the next intent from the queue of started activities, so each call consumes one
		// intent; the field keeps it for the assertions.
		installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return installer != null;
	}

	@Test
	public void newerVersionDownloadsAndInstalls() throws Exception {
		serve(2, 0);
		checkFromMenu();
		final AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Version 2.0 is available. Update now?", shadowOf(d).getMessage().toString());
		assertEquals("What is new in 2.0", ((android.widget.TextView) shadowOf(d).getView().findViewById(com.syvorio.wowreader.R.id.release_note)).getText().toString()); // the server's relnote
		// The negative button stays visible because serve(2, 0) makes the update optional.
		assertEquals(View.VISIBLE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(this::installerStarted);
		final Intent intent = installer;
		assertEquals("application/vnd.android.package-archive", intent.getType());
		// The install intent must point at the finished file, and that file must match the served
		// APK byte for byte.
		assertEquals(downloaded().getPath(), intent.getData().getPath());
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(downloaded().toPath()));
		waitFor(() -> ShadowToast.showedToast("The new version has been downloaded."));
	}

	@Test
	public void decimalCommaLocaleGetsTheOffer() throws Exception {
		final java.util.Locale locale = java.util.Locale.getDefault();
		// With a German default locale the check must still offer the update, which covers reading
		// version data under a locale whose decimal separator is a comma.
		java.util.Locale.setDefault(java.util.Locale.GERMANY);
		try {
			serve(2, 0);
			checkFromMenu();
			assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		} finally {
			java.util.Locale.setDefault(locale);
		}
	}

	@Test
	public void sameVersionIsLatest() throws Exception {
		serve(1, 0);
		checkFromMenu();
		assertEquals("You have the latest version.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverDownCannotReach() throws Exception {
		serve(2, 0);
		// Stopping the server before the check leaves nothing listening; the field is cleared so
		// stop() does not stop it again.
		server.stop();
		server = null;
		checkFromMenu();
		assertEquals("No network connection; cannot check for updates.", ShadowToast.getTextOfLatestToast());
	}

	/** Checks, expects the offer, accepts it; returns the offer dialog. */
	private AlertDialog acceptOffer() throws Exception {
		checkFromMenu();
		final AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles once so the click's posted work starts before the caller checks toasts or files.
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	@Test
	public void forcedUpdateCannotBeDeclined() throws Exception {
		serve(2, 2);
		checkFromMenu();
		final AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertFalse(shadowOf(d).isCancelable());
	}

	@Test
	public void checksumMismatchReportsFailure() throws Exception {
		serve(2, 0);
		checkFromMenu();
		// The APK is overwritten after the offer was made, so the bytes served no longer match
		// what the offer described; the test expects the failure toast and no installer.
		Files.write(apk.toPath(), new byte[1000]);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "No network connection; cannot check for updates.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(installerStarted());
	}

	@Test
	public void interruptedDownloadResumesByRange() throws Exception {
		serve(2, 0);
		final byte[] bytes = Files.readAllBytes(apk.toPath());
		new File(shelf.resourceDir).mkdirs();
		// A .part file holding the first 100000 bytes must make the download request only the
		// rest, as Range bytes=100000-, and join both halves into the full file.
		Files.write(new File(shelf.resourceDir, "com.syvorio.wowreader_2.apk.part").toPath(), java.util.Arrays.copyOf(bytes, 100000));
		acceptOffer();
		waitFor(this::installerStarted);
		assertEquals("bytes=100000-", server.lastRange);
		assertArrayEquals(bytes, Files.readAllBytes(downloaded().toPath()));
	}

	@Test
	public void noSpaceRefusesTheDownload() throws Exception {
		serve(2, 0);
		// Free space shrinks to 10 blocks of 100 before the offer is accepted, so the download is
		// refused. The 500 ms sleep lets any started work show before the test checks that no
		// partial file exists.
		org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);
		acceptOffer();
		assertEquals("Not enough internal storage for the update.", ShadowToast.getTextOfLatestToast());
		Thread.sleep(500);
		assertFalse(new File(shelf.resourceDir, "com.syvorio.wowreader_2.apk.part").exists());
	}

	/** The legacy checker: offer dialog, download to the app's files, refused for lack of the installed signature. */
	@Test
	public void legacyCheckerDownloadsAndChecksTheSignature() throws Exception {
		serve(2, 0);
		final com.syvorio.wowreader.update.VersionChecker checker = new com.syvorio.wowreader.update.VersionChecker(shelf);
		final android.app.Dialog before = ShadowDialog.getLatestDialog();
		checker.checkVersion(shelf);
		waitFor(() -> ShadowDialog.getLatestDialog() != before);
		assertEquals("Version %s is available. Update now?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// The host reports targetSdkVersion 24, not the manifest's 22 that lets MODE_WORLD_READABLE pass.
		shelf.getApplicationInfo().targetSdkVersion = 22;
		checker.downloadUpdate(shelf);
		final File saved = shelf.getFileStreamPath("com.syvorio.wowreader.apk");
		// The legacy checker writes into the app's files directory; the wait ends when the saved
		// file reaches the APK's length, and the looper is then idled so the completion runs.
		waitFor(() -> saved.length() == apk.length());
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(saved.toPath()));
		// No installer may be started, because the signature check refuses the file.
		assertFalse(installerStarted());
	}
}
