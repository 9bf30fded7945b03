/*
 * Holds the harness shared by the store tests and the tests of the store screen itself. StoreApp,
 * named in each class's Config, drops singletons left by an earlier test and starts a StoreServer
 * on a temporary copy of the catalogue before the app's own onCreate runs. ShadowStartIfNeeded
 * lets startActivityIfNeeded start activities under Robolectric. openStore goes launcher, shelf,
 * online button and builds the store activity, keeping its controller in storeController for later
 * lifecycle steps. settle, texts, clickText and find drive and read the UI, and every test stops
 * the static server afterwards.
 */
package com.syvorio.wowreader.bookonline;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.syvorio.storeserver.StoreServer;
import com.syvorio.wowreader.Launcher;
import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.util.AppConfig;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.geometerplus.android.fbreader.FBReader;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store screen and its home page, from the app's start against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(application = StoreTest.StoreApp.class, shadows = StoreTest.ShadowStartIfNeeded.class)
public class StoreTest {

	/**
	 * Set by StoreApp.onCreate for each test's application and read by every store test class;
	 * loadFailedThenRetry replaces it with a new server on the same port.
	 */
	static StoreServer server;

	/** The app, with the stand-in started and the setting made before the app's own start. */
	public static class StoreApp extends com.syvorio.wowreader.WowReaderApplication {
		@Override
		public void onCreate() {
			try {
				// Singletons are dropped before super.onCreate so that the app's start cannot
				// reuse an earlier test's config, data or downloads.
				forgetSingletons();
				// The server runs and its address is published before super.onCreate, since the
				// app's start fetches its config from that address.
				server = startServer();
			} catch (Exception e) {
				// onCreate cannot throw checked exceptions, so a failed start is rethrown
				// unchecked and fails the test.
				throw new RuntimeException(e);
			}
			super.onCreate();
		}
	}

	/** The system's part for startActivityIfNeeded (no such activity runs yet: it is started). */
	@Implements(Activity.class)
	public static class ShadowStartIfNeeded extends ShadowActivity {
		@RealObject
		Activity real;

		@Implementation
		protected boolean startActivityIfNeeded(Intent intent, int requestCode) {
			// Always starts the activity for result and reports it as started, so the shadow
			// records the intent and tests can build the activity from getNextStartedActivity.
			real.startActivityForResult(intent, requestCode);
			return true;
		}
	}

	/** The store's singletons of an earlier test (config, page data, pages, records, downloads) are dropped. */
	static void forgetSingletons() throws Exception {
		// Each pair names a class under the bookonline package and its static field. ApiConfig,
		// LocalDataManager and DownloadManager are set to null, while DataManager gets a new
		// object from its first declared constructor, called with no arguments.
		for (String[] f : new String[][] { { "api.ApiConfig", "instance" }, { "local.LocalDataManager", "instance" },
				{ "download.DownloadManager", "instance" }, { "data.DataManager", "instance" } }) {
			final Class c = Class.forName("com.syvorio.wowreader.bookonline." + f[0]);
			final java.lang.reflect.Field field = c.getDeclaredField(f[1]);
			field.setAccessible(true);
			final java.lang.reflect.Constructor make = c.getDeclaredConstructors()[0];
			make.setAccessible(true);
			field.set(null, f[0].equals("data.DataManager") ? make.newInstance() : null);
		}
		// The view factory's singleton stays in place but is emptied through its own clear.
		DynamicViewFactory.getInstance().clear();
		// The reader library and its database are cleared the same way, so no earlier test's
		// library or database is reused.
		for (Object[] f : new Object[][] { { org.geometerplus.library.Library.class, "instance" }, { org.geometerplus.library.BooksDatabase.class, "ourInstance" } }) {
			final java.lang.reflect.Field field = ((Class) f[0]).getDeclaredField((String) f[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** Starts the stand-in on a copy of its catalogue and points the app at it. */
	static StoreServer startServer() throws Exception {
		// Tests write into the catalogue (a new chapter file), so each run serves from a fresh
		// temporary copy of the stub data.
		final File data = Files.createTempDirectory("store").toFile();
		copy(new File("stubs/com/syvorio/storeserver/data"), data);
		// The address the app must use comes back from getBase; loadFailedThenRetry reads the port
		// out of it.
		final StoreServer s = new StoreServer(0, data);
		// The app takes the server address from this system property under the
		// AppConfig.SERVER_SETTING key.
		System.setProperty(AppConfig.SERVER_SETTING, s.getBase());
		return s;
	}

	/**
	 * Copies a folder tree recursively. Files.copy without a replace option throws if a target
	 * file exists, so the target must hold none of the source's names; a source that is not a
	 * folder makes listFiles return null.
	 */
	static void copy(File from, File to) throws Exception {
		to.mkdirs();
		for (File f : from.listFiles()) {
			if (f.isDirectory()) {
				copy(f, new File(to, f.getName()));
			} else {
				Files.copy(f.toPath(), new File(to, f.getName()).toPath());
			}
		}
	}

	/** Runs the main looper and the app's threads for a while. */
	static void settle(long millis) throws Exception {
		// Each turn advances the main looper's clock by 100 ms and runs what falls due, then
		// sleeps 30 ms of real time so background threads can progress. Because the looper gains
		// time faster than the wall clock, settle(300) makes at most 10 turns, up to about 1000 ms
		// of looper time.
		final long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(30);
		}
	}

	/**
	 * Kept so tests can drive the store's lifecycle after opening it, as loadFailedThenRetry does
	 * from pause to resume.
	 */
	static org.robolectric.android.controller.ActivityController<BookOnlineActivity> storeController;

	/** Launcher → shelf → "Online": the store activity. */
	static BookOnlineActivity openStore() throws Exception {
		// Starts the app at its launcher and opens the store from the shelf that launch returns.
		return openStore(Launcher.launch(20000));
	}

	static BookOnlineActivity openStore(Activity shelf) throws Exception {
		shelf.findViewById(R.id.shelf_online).performClick();
		// Under Robolectric the click only records the intent; the assertion checks that the
		// online button targets BookOnlineActivity before the store is built from that same
		// intent.
		final Intent next = shadowOf(shelf).getNextStartedActivity();
		assertEquals(BookOnlineActivity.class.getName(), next.getComponent().getClassName());
		storeController = Robolectric.buildActivity(BookOnlineActivity.class, next);
		// setup takes the activity through create, start, postCreate, resume and visible; the 3000
		// ms settle that follows lets the home page load from the server.
		final BookOnlineActivity store = storeController.setup().get();
		settle(3000);
		return store;
	}

	/**
	 * Collects the texts under the window's decor view through Launcher.texts.
	 */
	static List<String> texts(Activity a) {
		return Launcher.texts(a.getWindow().getDecorView());
	}

	@After
	public void stop() {
		server.stop();
	}

	static void saveScreen(Activity a, String name) throws Exception {
		final View v = a.getWindow().getDecorView();
		// Draws the decor view into an ARGB_8888 bitmap of its current size and writes it to
		// target/<name>.png. The view must already be laid out, since a zero width or height makes
		// createBitmap throw.
		final android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		final java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		Files.write(new File("target/" + name + ".png").toPath(), png.toByteArray());
	}

	/** Clicks the first view showing this text. */
	static void clickText(Activity a, String text) {
		final View v = find(a.getWindow().getDecorView(), text);
		// When nothing matches, the failure message lists every text found, to show what was on
		// screen.
		assertTrue(text + " not in " + texts(a), v != null);
		v.performClick();
	}

	static View find(View v, String text) {
		// Depth-first search for a shown TextView whose whole text equals the one given; the first
		// match in child order wins.
		if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString()) && v.isShown()) {
			// Walks up from a text view that is not clickable. If a row sits directly in an
			// AdapterView, the search returns a detached View whose performClick makes an item
			// click on the list at that row, since list rows take clicks through the list and not
			// through their own click handlers.
			for (View row = v; !v.isClickable() && row.getParent() instanceof View; row = (View) row.getParent()) {
				if (row.getParent() instanceof android.widget.AdapterView) {
					final View item = row;
					final android.widget.AdapterView list = (android.widget.AdapterView) row.getParent();
					return new View(v.getContext()) {
						@Override
						public boolean performClick() {
							// The row's position is looked up when the click happens, not when the
							// view was found.
							final int pos = list.getPositionForView(item);
							return list.performItemClick(item, pos, list.getItemIdAtPosition(pos));
						}
					};
				}
			}
			// Otherwise climbs to the nearest clickable ancestor; if none is clickable, the
			// topmost ancestor is returned.
			View clickable = v;
			while (!clickable.isClickable() && clickable.getParent() instanceof View) {
				clickable = (View) clickable.getParent();
			}
			return clickable;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				final View found = find(((android.view.ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The shelf's online button opens the home page with the catalogue's groups, books and thumbnails; a book opens its detail. */
	@Test
	public void homeShowsCatalogueAndOpensDetail() throws Exception {
		final BookOnlineActivity store = openStore();
		saveScreen(store, "store-home");
		final List<String> texts = texts(store);
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Editor's picks", "New this week", "Glass Tower", "The Dragon Road")));
		// The thumbnail folder must hold 7 images after the home page loads; names ending in .part
		// are left out of the count.
		assertEquals(7, new File(AppConfig.getImageTempDir()).list((d, n) -> !n.endsWith(".part")).length);
		clickText(store, "Glass Tower");
		settle(1500);
		saveScreen(store, "store-detail");
		assertTrue(texts(store).toString(), texts(store).contains("A tower that shows every lie told inside it."));
	}

	/** Tabs and the tab menu switch pages; back goes to the parent route, then leaves the store at the root. */
	@Test
	public void tabsMenuAndBack() throws Exception {
		final BookOnlineActivity store = openStore();
		store.findViewById(R.id.categorytab).performClick();
		settle(1500);
		assertTrue(texts(store).toString(), texts(store).contains("Fantasy"));
		store.findViewById(R.id.moretab).performClick();
		// The popup shows right after the tab click, without any settling.
		assertTrue(store.tabMenuPopup.isShowing());
		final android.widget.GridView grid = findGrid(store.tabMenuPopup.getContentView());
		// The first of the menu's three items is expected to open the favourites route.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		settle(1000);
		assertEquals("/FAVORITES_BOOK", store.getNavigator().route);
		// Back from a child route returns to the root "/"; a second back at the root finishes the
		// activity.
		store.onBackPressed();
		settle(1000);
		assertEquals("/", store.getNavigator().route);
		store.onBackPressed();
		assertTrue(store.isFinishing());
	}

	/**
	 * Returns the first GridView, depth first, whose adapter holds exactly three items; that count
	 * is how the tab menu's grid is told from any other grid.
	 */
	static android.widget.GridView findGrid(View v) {
		if (v instanceof android.widget.GridView && ((android.widget.GridView) v).getAdapter() != null
				&& ((android.widget.GridView) v).getAdapter().getCount() == 3) {
			return (android.widget.GridView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				final android.widget.GridView g = findGrid(((android.view.ViewGroup) v).getChildAt(i));
				if (g != null) {
					return g;
				}
			}
		}
		return null;
	}

	/**
	 * With the stand-in stopped the home page shows the load-failed view; its action opens the
	 * network settings, and back in the store (stand-in running again) the page loads.
	 */
	@Test
	public void loadFailedThenRetry() throws Exception {
		// The app starts once while the server runs; the store opened below then loads with the
		// server stopped.
		Launcher.launch(20000);
		// The greedy pattern removes everything up to the last colon, so a base ending in ":41234"
		// gives 41234; the port lets a new server come back at the address the app already holds.
		final int port = Integer.parseInt(server.getBase().replaceAll(".*:", ""));
		final File data = server.getDataDir();
		server.stop();
		final BookOnlineActivity store = openStore();
		assertEquals(View.VISIBLE, store.findViewById(R.id.ll_loading_data_failed).getVisibility());
		// a failed top list shows no list and no count under the failure message
		store.findViewById(R.id.toptab).performClick();
		settle(1500);
		assertEquals(View.VISIBLE, store.findViewById(R.id.ll_loading_data_failed).getVisibility());
		assertEquals(View.GONE, store.findViewById(R.id.top_channel_list).getVisibility());
		assertEquals(View.GONE, store.findViewById(R.id.bookonline_result).getVisibility());
		// The test returns to the home tab before restarting the server, so the page that reloads
		// later is the home page.
		store.findViewById(R.id.recommtab).performClick();
		settle(1500);
		// The same port and data folder put the new server at the old address. Replacing the
		// static field means stop() after the test stops this new server.
		server = new StoreServer(port, data);
		store.findViewById(R.id.load_data_failed_action).performClick();
		// The failure view's action opens the system wireless settings.
		assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS, shadowOf(store).getNextStartedActivity().getAction());
		// The store goes out and back in through its lifecycle; on return it loads from the
		// restarted server.
		storeController.pause().stop().restart().start().resume();
		settle(2000);
		assertTrue(texts(store).toString(), texts(store).contains("Editor's picks"));
	}

	/** The store runs in portrait only: opened on a landscape screen it closes. */
	@Test
	public void landscapeScreenClosesTheStore() throws Exception {
		final Activity shelf = Launcher.launch(20000);
		shelf.findViewById(R.id.shelf_online).performClick();
		// The landscape qualifier is set after the click but before the activity is built, so
		// create already sees a landscape configuration.
		org.robolectric.RuntimeEnvironment.setQualifiers("+land");
		storeController = Robolectric.buildActivity(BookOnlineActivity.class, shadowOf(shelf).getNextStartedActivity());
		assertTrue(storeController.create().get().isFinishing());
		storeController.destroy();
	}

	/** Without network the store prompts for the network settings; when the network is back the prompt goes and the page reloads. */
	@Test
	public void noNetworkPromptThenReload() throws Exception {
		final android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// The active network is saved so it can be put back after null makes the store see no
		// connection.
		final android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		final BookOnlineActivity store = openStore();
		final android.app.Dialog prompt = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		shadowOf(cm).setActiveNetworkInfo(online);
		// Both broadcasts go to the store's receiver; the test only checks the prompt and the page
		// after both and the settle.
		store.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		store.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		settle(2000);
		assertFalse(prompt.isShowing());
		assertTrue(texts(store).contains("Editor's picks"));
	}

	/** The config comes from the stand-in at the app's start and is cached; with the stand-in down, a stale cached copy still serves. */
	@Test
	public void configFromServerThenStaleCache() throws Exception {
		Launcher.launch(20000);
		// The home URL is built from the server's base and fixed query parts; only this prefix is
		// compared, so whatever follows cn= is not checked.
		final String home = server.getBase() + "/api/home?v=1&cn=";
		assertTrue(com.syvorio.wowreader.bookonline.api.ApiConfig.getInstance().getHomeUrl().startsWith(home));
		// A time of 0 makes every cached file as old as it can be, so with the server stopped only
		// a stale cache can supply the config.
		for (File f : new File(AppConfig.getCacheDir()).listFiles()) {
			f.setLastModified(0);
		}
		server.stop();
		// Dropping the singletons and calling reload makes ApiConfig load again while no server
		// runs.
		forgetSingletons();
		com.syvorio.wowreader.bookonline.api.ApiConfig.reload();
		// Polls up to 20 times with 100 ms settles, since reload may set the instance later.
		for (int i = 0; i < 20 && com.syvorio.wowreader.bookonline.api.ApiConfig.getInstance() == null; i++) {
			settle(100);
		}
		assertTrue(com.syvorio.wowreader.bookonline.api.ApiConfig.getInstance().getHomeUrl().startsWith(home));
	}

	/**
	 * The tab menu's settings, its clear-cache button, back to the store: the store asks,
	 * then empties its cache and thumbnail folders and ends the process (here the exit is refused
	 * by a security manager, so the test goes on).
	 */
	@Test
	public void clearCacheFromSettings() throws Exception {
		final BookOnlineActivity store = openStore();
		// Both folders must hold files at first, so the empty folders at the end show that the
		// clearing took place.
		assertTrue(new File(AppConfig.getCacheDir()).list().length > 0 && new File(AppConfig.getImageTempDir()).list().length > 0);
		store.findViewById(R.id.moretab).performClick();
		final android.widget.GridView grid = findGrid(store.tabMenuPopup.getContentView());
		// The third menu item (position 2) starts the settings activity for a result.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		final ShadowActivity.IntentForResult asked = shadowOf(store).getNextStartedActivityForResult();
		final Activity settings = Robolectric.buildActivity(com.syvorio.wowreader.ui.SettingActivity.class, asked.intent).setup().get();
		settings.findViewById(R.id.clear_cache_btn).performClick();
		settle(300);
		settings.onBackPressed();
		// The settings result is passed back to the store by hand, and the store answers it with
		// the confirm dialog checked below.
		shadowOf(store).receiveResult(asked.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		final android.app.AlertDialog confirm = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals(store.getString(R.string.clear_cache_confirm), shadowOf(confirm).getMessage().toString());
		final SecurityManager system = System.getSecurityManager();
		// This security manager allows every permission but turns any exit into a
		// SecurityException that carries the status. The process end thus arrives as the message
		// "exit 0" and the test goes on.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		String exit = null;
		try {
			confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling the main looper runs whatever work the click posted; the exit can be thrown
			// here or during the click itself.
			shadowOf(Looper.getMainLooper()).idle();
		} catch (SecurityException e) {
			exit = e.getMessage();
		} finally {
			// The previous manager is restored whatever happens, so later code can exit as usual.
			System.setSecurityManager(system);
		}
		assertEquals("exit 0", exit);
		assertEquals(0, new File(AppConfig.getCacheDir()).list().length);
		assertEquals(0, new File(AppConfig.getImageTempDir()).list().length);
	}

	/** A book opened from the shelf and left with back frees the app's background queue; the store's home page then loads. */
	@Test
	public void homeLoadsAfterReadingABook() throws Exception {
		final File book = new File(StoreDownloadsTest.bookDir(), "read.txt");
		Files.write(book.toPath(), "A book to read and leave.\n".getBytes("UTF-8"));
		final Activity shelf = Launcher.launch(20000);
		org.geometerplus.library.Library.getInstance().setOpenMode(1);
		// The reader starts on the text file through an ACTION_VIEW intent that carries its file
		// URI.
		final org.robolectric.android.controller.ActivityController<FBReader> reader = Robolectric.buildActivity(FBReader.class,
				new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(book)).setClass(shelf, FBReader.class)).setup();
		settle(1500);
		// Back is sent as a full key press, down then up.
		reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(reader.get().isFinishing());
		// The reader goes through pause, stop and destroy before the store opens from the same
		// shelf, so the home page loads only after the reader has fully closed.
		reader.pause().stop().destroy();
		assertTrue(texts(openStore(shelf)).contains("Editor's picks"));
	}
}
