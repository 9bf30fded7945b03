/*
 * Robolectric tests for the reader's display tools, each opening two.epub through the
 * ReaderTestSupport helpers and then using a button from the top tool menu. Results are checked
 * through the paging engine's page count, the stored style options, the window's brightness, the
 * orientation request and the rendered page pictures. resetOptions runs before each test, so
 * option values changed by one test do not leak into the next one.
 */
package org.geometerplus;

import android.app.Activity;
import android.view.View;

import com.syvorio.wowreader.Launcher;
import com.syvorio.wowreader.R;

import org.geometerplus.android.fbreader.FBReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.geometerplus.ReaderTestSupport.*;
import static org.junit.Assert.*;

/** The reader's display tools: font, light, colours, rotation, from the top tool menu of an open EPUB. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayToolsTest {
	@org.junit.Before
	public void defaults() throws Exception {
		resetOptions();
	}

	@Test
	public void fontBiggerRepaginatesUpToItsLimit() throws Exception {
		final FBReader r = open(startApp(), epubBook("two.epub")).get();
		// The page count is taken before any change, so a larger font must produce more pages.
		final int pages = engine().getPageCount();
		menu(r);
		click(r, R.id.top_tool_menu_font_btn);
		final View font = panel("toolMenu");
		font.findViewById(R.id.big_font_btn).performClick();
		dismiss("fontPopup");
		waitPaged();
		assertTrue(pages + " -> " + engine().getPageCount(), engine().getPageCount() > pages);
		// The font size is set to 28 directly, so the next press of the bigger-font button is
		// refused with the max-size toast instead of growing the text.
		org.geometerplus.zlibrary.text.view.style.TextStyleCollection.getInstance().getBaseStyle().fontSizeOption.setValue(28);
		font.findViewById(R.id.big_font_btn).performClick();
		idle();
		assertEquals(r.getString(R.string.reach_max_font_size), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fontFamilyChosenFromListRelaysOut() throws Exception {
		final FBReader r = open(startApp(), epubBook("two.epub")).get();
		menu(r);
		click(r, R.id.top_tool_menu_font_btn);
		final View font = panel("toolMenu");
		assertTrue(Launcher.texts(font.findViewById(R.id.font_type_list_view)).containsAll(java.util.Arrays.asList("sans-serif", "serif", "monospace")));
		// The page is pictured before the family change, and the assertion needs the picture taken
		// afterwards to differ from it.
		final android.graphics.Bitmap before = picture(r, "tools-font-sans");
		clickRow(font, R.id.font_type_list_view, "monospace");
		dismiss("fontPopup");
		waitPaged();
		assertEquals("monospace", org.geometerplus.zlibrary.text.view.style.TextStyleCollection.getInstance().getBaseStyle().fontFamilyOption.getValue());
		assertFalse(before.sameAs(picture(r, "tools-font-mono")));
	}

	@Test
	public void lightButtonsSetAndKeepBrightness() throws Exception {
		final org.robolectric.android.controller.ActivityController<FBReader> c = open(startApp(), epubBook("two.epub"));
		final FBReader r = c.get();
		menu(r);
		click(r, R.id.top_tool_menu_light_btn);
		final View light = panel("fontView");
		final android.widget.SeekBar slider = (android.widget.SeekBar) light.findViewById(R.id.light_slide_view);
		// Starting from slider progress 50, one press of the plus button must give a window
		// brightness of 0.6, within 0.01.
		slider.setProgress(50);
		light.findViewById(R.id.page_light_plus_btn).performClick();
		idle();
		assertEquals(0.6f, r.getWindow().getAttributes().screenBrightness, 0.01f);
		// The first reader is destroyed and the book reopened from it, so the 0.6 must come from
		// saved settings, not from the old window.
		c.pause().stop().destroy();
		final FBReader again = open(r, epubBook("two.epub")).get();
		assertEquals(0.6f, again.getWindow().getAttributes().screenBrightness, 0.01f);
	}

	@Test
	public void nightProfileRepaintsPage() throws Exception {
		final FBReader r = open(startApp(), epubBook("two.epub")).get();
		// The day profile must render mostly light, with fewer than 20% dark samples. After the
		// night switch, more than 60% must be dark.
		assertTrue(darkShare(picture(r, "tools-day")) < 0.2f);
		com.syvorio.wowreader.config.ColorProfileConfig.getInstance().getColorProfile().setValue(org.geometerplus.app.core.ColorProfile.NIGHT);
		// no reader button switches the profile: the option is set, and the page background is
		// painted again as the shelf does before it opens a book
		com.syvorio.wowreader.ui.PageBackgroundDrawer.getInstance(r).drawBackground(null);
		org.geometerplus.app.core.BookApp.getInstance().repaintView();
		idle();
		assertTrue(darkShare(picture(r, "tools-night")) > 0.6f);
	}

	/** Share of dark pixels on a grid over the picture. */
	private static float darkShare(android.graphics.Bitmap b) {
		// Samples every 7th pixel in both directions, and all counts the samples taken. A sample
		// is dark when r+g+b is under 3*0x60 = 288; for example, gray (90,90,90) sums to 270 and
		// counts as dark.
		int dark = 0, all = 0;
		for (int x = 0; x < b.getWidth(); x += 7) {
			for (int y = 0; y < b.getHeight(); y += 7, all++) {
				final int c = b.getPixel(x, y);
				dark += android.graphics.Color.red(c) + android.graphics.Color.green(c) + android.graphics.Color.blue(c) < 3 * 0x60 ? 1 : 0;
			}
		}
		return dark / (float) all;
	}

	@Test
	public void settingsButtonOpensTheSettings() throws Exception {
		final FBReader r = open(startApp(), epubBook("two.epub")).get();
		menu(r);
		click(r, R.id.top_tool_menu_setting_btn);
		assertEquals(com.syvorio.wowreader.ui.SettingActivity.class.getName(),
				org.robolectric.Shadows.shadowOf(r).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rotationShowsTwoPagesAtSamePosition() throws Exception {
		final org.robolectric.android.controller.ActivityController<FBReader> c = open(startApp(), epubBook("two.epub"));
		final FBReader r = c.get();
		tap(r, 0.9f);
		tap(r, 0.9f);
		// The start position is recorded before rotating, so the landscape layout can be checked
		// against the same text.
		final org.geometerplus.zlibrary.text.model.TextPosition shown = ((org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget) widget(r)).getStartPosition();
		menu(r);
		click(r, R.id.top_tool_menu_rotation_btn);
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, r.getRequestedOrientation());
		// Requesting landscape does not change Robolectric's configuration by itself, so the
		// qualifiers are set and the change is pushed to the activity.
		org.robolectric.RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange(r.getResources().getConfiguration());
		waitPaged();
		picture(r, "tools-landscape");
		assertTrue(((org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget) widget(r)).isTwoPageMode());
		// In two-page mode the saved position may fall on either visible page, so it must be the
		// current page or the one after it.
		final int page = engine().getPageNumber(shown.ParagraphIndex, shown.ElementIndex, shown.CharIndex);
		assertTrue(page + " shown " + engine().getCurrentPage(), page == engine().getCurrentPage() || page == engine().getCurrentPage() + 1);
	}
}
