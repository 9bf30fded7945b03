/*
 * Robolectric tests for the help, feedback and about screens reached through the shelf's menu
 * popup. Before each test the shelf is launched with one book on it. openFromMenu clicks a popup
 * item, takes the intent the shelf started, and builds the target activity from it, so each screen
 * runs with what the shelf actually sent. The tests then check the page each web view loaded, the
 * feedback page's JavaScript bridge and the about text, and that each screen's close control
 * finishes it.
 */
package com.syvorio.wowreader.ui;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.GridView;

import com.syvorio.wowreader.Launcher;
import com.syvorio.wowreader.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static com.syvorio.wowreader.ui.ShelfSystem.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Help, feedback and about, opened from the shelf's menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShelfSystem.StartIfNeeded.class)
public class HelpFeedbackAboutTest {
	/**
	 * Set anew by start before each test.
	 */
	MovableBookShelvesActivity shelf;

	@Before
	public void start() throws Exception {
		// The book is placed before launchShelf so the shelf has content when it starts.
		placeBooks("apple");
		shelf = launchShelf();
	}

	/** Menu item: 3 feedback, 4 help, 5 about. */
	<T extends Activity> T openFromMenu(int item, Class<T> screen) throws Exception {
		shelf.findViewById(R.id.shelf_more).performClick();
		idle(shelf);
		((GridView) field(field(shelf, "menuPopup"), "itemGrid")).performItemClick(null, item, item);
		// Building the activity from the captured intent passes the shelf's extras on. setup runs
		// create, start and resume, so the returned screen is already showing.
		return Robolectric.buildActivity(screen, nextStarted(shelf)).setup().get();
	}

	@Test
	public void helpLoadsTheEnglishPageAndReturnCloses() throws Exception {
		final HelpActivity help = openFromMenu(4, HelpActivity.class);
		// The default locale is English, so the English help asset is the expected URL.
		assertEquals("file:///android_asset/en/help_en.html", shadowOf((WebView) help.findViewById(R.id.help_webview)).getLastLoadedUrl());
		help.findViewById(R.id.title_return_btn).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void helpOnAChineseDeviceLoadsTheChinesePage() throws Exception {
		final HelpActivity help = openFromMenu(4, HelpActivity.class);
		assertEquals("file:///android_asset/zh/help_zh.html", shadowOf((WebView) help.findViewById(R.id.help_webview)).getLastLoadedUrl());
	}

	@Test
	public void feedbackPageGetsTheAppsFacts() throws Exception {
		final UserFeedbackActivity feedback = openFromMenu(3, UserFeedbackActivity.class);
		final WebView web = (WebView) feedback.findViewById(R.id.userfeedback_webview);
		assertEquals("file:///android_asset/en/feedback.htm", shadowOf(web).getLastLoadedUrl());
		// "app" is the name the page uses to reach the bridge. get_app_config must carry the
		// JavascriptInterface annotation, because the WebView hides unannotated methods from
		// scripts.
		final Object app = shadowOf(web).getJavascriptInterface("app");
		final java.lang.reflect.Method config = app.getClass().getMethod("get_app_config");
		assertNotNull(config.getAnnotation(android.webkit.JavascriptInterface.class)); // else the page cannot call it
		for (String lang : new String[] { "en", "zh", "tw" }) { // each page calls only what the activity exposes
			// The regex picks up every call of the form app.name( in each language's feedback
			// page. For example, "app.get_app_config(" captures get_app_config, which must match
			// an annotated public method on the bridge.
			final java.util.regex.Matcher call = java.util.regex.Pattern.compile("app\\.(\\w+)\\(").matcher(new String(
					feedback.getAssets().open(lang + "/feedback.htm").readAllBytes(), "UTF-8"));
			while (call.find()) {
				boolean exposed = false;
				for (java.lang.reflect.Method m : app.getClass().getMethods()) {
					exposed |= m.getName().equals(call.group(1)) && m.isAnnotationPresent(android.webkit.JavascriptInterface.class);
				}
				assertTrue(lang + ": app." + call.group(1), exposed);
			}
		}
		// The config comes back as a JSON string. appver must equal the package versionCode as
		// text, and lang must be "en" for the default locale.
		final JSONObject facts = new JSONObject((String) config.invoke(app));
		assertEquals(String.valueOf(feedback.getPackageManager().getPackageInfo(feedback.getPackageName(), 0).versionCode), facts.getString("appver"));
		assertEquals("en", facts.getString("lang"));
		// show_alert runs on a separate thread, as bridge calls do. Idling the main looper after
		// join lets anything it posted there run before the dialog is checked.
		final Thread bridge = new Thread(() -> feedback.show_alert("Sent")); // the page calls in on the bridge's thread
		bridge.start();
		bridge.join();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Sent", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		feedback.findViewById(R.id.title_return_btn).performClick();
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void aboutShowsTheVersionAndATapCloses() throws Exception {
		final AboutActivity about = openFromMenu(5, AboutActivity.class);
		assertTrue(Launcher.texts(about.getWindow().getDecorView()).toString(),
				Launcher.texts(about.getWindow().getDecorView()).get(0).contains("WowReader\nVersion 1.0"));
		about.findViewById(R.id.about_layout).performClick();
		assertTrue(about.isFinishing());
	}
}
