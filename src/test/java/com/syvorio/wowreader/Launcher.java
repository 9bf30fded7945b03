/*
 * Runs the app under Robolectric the way a device's launcher would. It serves both as a runnable
 * entry point (start) and as helpers other tests call, such as SelfUpdateTest through launch.
 * launch resolves the LAUNCHER activity, binds the manifest's services through registerServices,
 * then loops: it idles the main looper, runs any started services, gives background threads a
 * moment, and sets up whatever activity the current one started. start may copy books in first; it
 * then prints the foreground activity's visible texts and saves its window as a PNG.
 */
package com.syvorio.wowreader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher would, with Robolectric as the host:
 * mvn test -Dtest=Launcher -Dbooks=FOLDER places FOLDER's files in the device's books folder,
 * launches the LAUNCHER activity, runs the main looper and the app's threads, follows each
 * activity the app starts, then prints the foreground activity with its texts and saves its
 * window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		final String books = System.getProperty("books");
		if (books != null) {
			placeBooks(new File(books));
		}
		final Activity activity = launch(30000);
		System.out.println("Foreground: " + activity.getClass().getName());
		for (String text : texts(activity.getWindow().getDecorView())) {
			System.out.println("  text: " + text);
		}
		saveScreen(activity, new File("target/screen.png"));
		System.out.println("Screen saved to target/screen.png");
	}

	/** Mounts the storage and copies the files of a folder into <storage>/wowResource/book. */
	public static void placeBooks(File folder) throws Exception {
		// The storage must report as mounted before the app looks for books; files of the same
		// name are replaced, and subfolders are skipped.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final File target = new File(Environment.getExternalStorageDirectory(), "wowResource/book");
		target.mkdirs();
		// listFiles returns null when the path is not a readable folder, and in that case nothing
		// is copied.
		final File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					Files.copy(f.toPath(), new File(target, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/**
	 * The system's part for services: each service of the manifest that gives a binder is bound
	 * to whoever asks for it.
	 */
	public static void registerServices() throws Exception {
		final android.app.Application app = RuntimeEnvironment.getApplication();
		final android.content.pm.ServiceInfo[] services = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_SERVICES).services;
		for (android.content.pm.ServiceInfo info : services) {
			final android.content.ComponentName name = new android.content.ComponentName(app, info.name);
			@SuppressWarnings("unchecked")
			final Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>) Class.forName(info.name);
			final Intent intent = new Intent().setComponent(name);
			// Each service is created once and asked for its binder; a service that returns null
			// gets no bind registration.
			final android.os.IBinder binder = Robolectric.buildService(cls, intent).create().get().onBind(intent);
			if (binder != null) {
				// Later bindService calls with this intent receive this component and binder.
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
			}
		}
	}

	/** The system's part for started services: runs each one the app started. */
	public static void runStartedServices() throws Exception {
		final android.app.Application app = RuntimeEnvironment.getApplication();
		// Drains the queue of started-service intents; each service is created afresh and receives
		// one start command with start id 1.
		for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
			@SuppressWarnings("unchecked")
			final Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>) Class.forName(started.getComponent().getClassName());
			Robolectric.buildService(cls, started).create().startCommand(0, 1);
		}
	}

	/**
	 * Launches the LAUNCHER activity and follows the activities it starts until none is started
	 * for a while or the time runs out; returns the foreground one.
	 */
	public static Activity launch(long millis) throws Exception {
		final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		final List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		// Takes the first resolved activity, so the app must declare at least one LAUNCHER
		// activity or get(0) throws.
		final Intent first = new Intent(main).setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name);
		// Services are registered before the first activity is set up, so bind calls made during
		// its setup find them.
		registerServices();
		Activity current = Robolectric.buildActivity(activityClass(first), first).setup().get();
		final long end = System.currentTimeMillis() + millis;
		int quiet = 0;
		// The loop stops after 20 consecutive quiet rounds, each 100 ms of looper time plus a 50
		// ms real sleep (so at least 1 s of real waiting), or when the real-time budget runs out.
		while (System.currentTimeMillis() < end && quiet < 20) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			runStartedServices();
			Thread.sleep(50);
			// Only activities started by the current one are followed, and each becomes the new
			// current activity after full setup.
			final Intent next = shadowOf(current).getNextStartedActivity();
			if (next == null) {
				quiet++;
				continue;
			}
			quiet = 0;
			Class<? extends Activity> cls;
			try {
				cls = activityClass(next);
			} catch (ClassNotFoundException e) {
				System.out.println("The app started " + next + ", whose activity is not in the build yet.");
				return current;
			}
			System.out.println("Started: " + next);
			try {
				current = Robolectric.buildActivity(cls, next).setup().get();
			} catch (RuntimeException e) {
				System.out.println("The screen of " + next + " cannot draw yet: " + e);
				e.printStackTrace(System.out);
				return current;
			}
		}
		return current;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}

	public static List<String> texts(View view) {
		final List<String> out = new java.util.ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// Views that are not visible are skipped together with their whole subtrees, and empty
		// texts are left out.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private static void saveScreen(Activity activity, File file) throws Exception {
		final View v = activity.getWindow().getDecorView();
		// Math.max keeps the bitmap at least 1 x 1, since a decor view that has not been laid out
		// can report a zero size.
		final Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG ignores the quality argument, and try-with-resources closes the stream.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
