/*
 * Runs the PDF viewer under Robolectric with native graphics, against a generated three-page PDF
 * whose pages differ in the width of a red box at the top. Each test opens the file as the shelf
 * does and drives buttons, touches, dialogs or sliders. It then drains the main looper with idle
 * so posted work finishes. Finally it reads the page label, or renders the view to a bitmap and
 * measures the red run on row 5, to tell which page and zoom are shown.
 */
package com.googlecode.ixmedor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.Launcher;
import com.syvorio.wowreader.ui.ShelfSystem;
import com.syvorio.wowreader.view.MovableBookShelfView;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.io.File;

import org.geometerplus.library.Book;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The PDF viewer opened from the shelf with a three-page PDF whose pages differ. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfViewerTest {

	/** Page n: a red box n*100 pt wide at the top left and the text "Page n". */
	static File writeBook() throws Exception {
		// The book goes under external storage in wowResource/book; corruptFileOpensBlank later
		// puts Broken.pdf in the same folder.
		final File dir = new File(Environment.getExternalStorageDirectory(), "wowResource/book");
		dir.mkdirs();
		final File file = new File(dir, "three.pdf");
		// PDFBox on Android needs its resources loaded before the standard fonts can be used.
		PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
		final PDDocument doc = new PDDocument();
		for (int n = 1; n <= 3; n++) {
			// PDPage() defaults to Letter size, 612 x 792 pt, so y 692..792 is the top 100 pt
			// strip, and the widths in the asserts divide by 612.
			final PDPage page = new PDPage();
			doc.addPage(page);
			final PDPageContentStream s = new PDPageContentStream(doc, page);
			s.setNonStrokingColor(255, 0, 0);
			s.addRect(0, 692, n * 100, 100);
			s.fill();
			s.beginText();
			s.setNonStrokingColor(0, 0, 0);
			s.setFont(PDType1Font.HELVETICA, 36);
			s.newLineAtOffset(100, 400);
			s.showText("Page " + n);
			s.endText();
			s.close();
		}
		doc.save(file);
		doc.close();
		return file;
	}

	/** What the shelf does on a tap on a PDF (MovableBookShelfView.onItemClick). */
	static ActivityController<PDFViewerActivity> openFromShelf(File file) {
		// The open mode is set as the shelf sets it before starting the viewer; backToTheLibrary
		// checks how the viewer changes it.
		org.geometerplus.library.Library.getInstance().setOpenMode(1);
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))
				.setClass(RuntimeEnvironment.getApplication(), PDFViewerActivity.class);
		// setup() runs create, start, resume and visible; the looper is then drained so that
		// posted layout and rendering finish.
		final ActivityController<PDFViewerActivity> c = Robolectric.buildActivity(PDFViewerActivity.class, intent).setup();
		idle();
		return c;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Bitmap screen(Activity a) {
		final View v = a.findViewById(R.id.pdf_view);
		// Draws the viewer into an offscreen bitmap of the view's own size; native graphics mode
		// gives real pixels.
		final Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/** Width in pixels of the red run on the row y. */
	static int redWidth(Bitmap b, int y) {
		int n = 0;
		for (int x = 0; x < b.getWidth(); x++) {
			final int c = b.getPixel(x, y);
			// Only pixels that are strongly red and weakly green count, so black text and white
			// paper are left out.
			if (Color.red(c) > 200 && Color.green(c) < 80) n++;
		}
		return n;
	}

	@Test
	public void opensFromShelf() throws Exception {
		Launcher.launch(10000);
		final File file = writeBook();
		final PDFViewerActivity a = openFromShelf(file).get();
		final Bitmap b = screen(a);
		final int w = redWidth(b, 5);
		// At fit width, the 100 pt box spans w * 100 / 612 px, so a 480 px view gives 78 px; the 3
		// px leeway absorbs edge rounding.
		assertTrue("page 1 box drawn at fit width: " + w, Math.abs(w - b.getWidth() * 100 / 612) <= 3);
		assertEquals("1/3", ((TextView) a.findViewById(R.id.page_number_view)).getText().toString());
		// The title is read only after the tool controls are toggled.
		a.pdfView.toggleToolControls();
		assertEquals("three.pdf", ((TextView) a.findViewById(R.id.book_name_title)).getText().toString());
	}

	/** A text file named Broken.pdf, tapped on the shelf, opens a blank viewer. */
	@Test
	@Config(shadows = ShelfSystem.StartIfNeeded.class)
	public void corruptFileOpensBlank() throws Exception {
		ShelfSystem.placeBooks(); // a fresh library
		// A plain-text file with a .pdf name is placed beside the good book.
		java.nio.file.Files.write(new File(writeBook().getParentFile(), "Broken.pdf").toPath(), "Only text.\n".getBytes());
		final Activity shelf = ShelfSystem.launchShelf();
		final MovableBookShelfView view = (MovableBookShelfView) ShelfSystem.field(shelf, "shelfView");
		// Clicks the parent of the shelf item whose file ends in /Broken.pdf, as a user tap would.
		for (int i = 0; i < view.getBookAdapter().getBooks().size(); i++) {
			if (((Book) view.getBookAdapter().getBooks().get(i)).file.getPath().endsWith("/Broken.pdf")) {
				((View) view.getBookAdapter().getItemView(i).getParent()).performClick();
			}
		}
		// The activity the shelf asked to start is built from that intent.
		final PDFViewerActivity a = Robolectric.buildActivity(PDFViewerActivity.class, ShelfSystem.nextStarted(shelf)).setup().get();
		idle();
		final Bitmap b = screen(a);
		// Blank means white in the centre and no red box on row 5.
		assertEquals(Color.WHITE, b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
		assertEquals(0, redWidth(b, 5));
	}

	static void touch(View v, int action, float x, float y, long t) {
		// The event gets downTime 0, event time t and no meta state.
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, t, action, x, y, 0));
	}

	static void swipe(View v, float fromX, float toX) {
		final float y = v.getHeight() / 2f;
		// A horizontal drag at mid-height in two MOVE steps, 110 ms from down to up.
		touch(v, android.view.MotionEvent.ACTION_DOWN, fromX, y, 0);
		touch(v, android.view.MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 50);
		touch(v, android.view.MotionEvent.ACTION_MOVE, toX, y, 100);
		touch(v, android.view.MotionEvent.ACTION_UP, toX, y, 110);
		idle();
	}

	static String pageText(Activity a) {
		return ((TextView) a.findViewById(R.id.page_number_view)).getText().toString();
	}

	@Test
	public void turnsPagesByButtonsAndSwipe() throws Exception {
		final PDFViewerActivity a = openFromShelf(writeBook()).get();
		a.findViewById(R.id.next_page).performClick();
		idle();
		assertEquals("2/3", pageText(a));
		final Bitmap b = screen(a);
		assertTrue(Math.abs(redWidth(b, 5) - b.getWidth() * 200 / 612) <= 3);
		final View v = a.findViewById(R.id.pdf_view);
		// A right-to-left swipe advances from page 2 to page 3.
		swipe(v, v.getWidth() - 10, 10);
		assertEquals("3/3", pageText(a));
		// The opposite swipe goes back, and the previous button goes back once more, ending on
		// page 1; only the final page is asserted.
		swipe(v, 10, v.getWidth() - 10);
		a.findViewById(R.id.prev_page).performClick();
		idle();
		assertEquals("1/3", pageText(a));
	}

	@Test
	public void pagePickerJumps() throws Exception {
		final PDFViewerActivity a = openFromShelf(writeBook()).get();
		a.findViewById(R.id.go_page).performClick();
		idle();
		final android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(R.id.page_picker_plus).performClick();
		d.findViewById(R.id.page_picker_plus).performClick();
		// Three plus clicks from page 1 stop at 3/3, so the picker is capped at the page count.
		d.findViewById(R.id.page_picker_plus).performClick();
		assertEquals("3/3", ((TextView) d.findViewById(R.id.page_picker_message)).getText().toString());
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("3/3", pageText(a));
	}

	@Test
	public void zoomsBySliderAndPinchAndPans() throws Exception {
		final PDFViewerActivity a = openFromShelf(writeBook()).get();
		final PDFView v = a.pdfView;
		final float fit = v.getSuitableZoom();
		final int fitWidth = redWidth(screen(a), 5);
		((android.widget.SeekBar) a.findViewById(R.id.pdf_zoom_slide)).setProgress(50);
		idle();
		// Slider progress 50 must zoom past the fit zoom and widen the red box.
		assertTrue(v.getZoom() > fit);
		assertTrue(redWidth(screen(a), 5) > fitWidth);
		// drag to pan
		touch(v, android.view.MotionEvent.ACTION_DOWN, 300, 300, 0);
		touch(v, android.view.MotionEvent.ACTION_MOVE, 250, 250, 500);
		touch(v, android.view.MotionEvent.ACTION_UP, 250, 250, 1000);
		// Dragging 50 px left and up must move the x offset by 50.
		assertEquals(50f, v.getOffset().x, 1f);
		// pinch out far: clamped to the maximum
		final android.view.MotionEvent.PointerProperties[] pp = { new android.view.MotionEvent.PointerProperties(), new android.view.MotionEvent.PointerProperties() };
		pp[1].id = 1;
		final android.view.MotionEvent.PointerCoords[] pc = { new android.view.MotionEvent.PointerCoords(), new android.view.MotionEvent.PointerCoords() };
		pc[0].x = 150; pc[0].y = 200; pc[1].x = 170; pc[1].y = 200;
		touch(v, android.view.MotionEvent.ACTION_DOWN, 150, 200, 0);
		// The second finger goes down as ACTION_POINTER_DOWN, with pointer index 1 shifted by 8,
		// ACTION_POINTER_INDEX_SHIFT, into the index bits.
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		// The fingers go from 20 px apart to 320, a sixteenfold spread, which the viewer must
		// clamp at maxZoomFactor.
		pc[0].x = 0; pc[1].x = 320;
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_MOVE, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 30, android.view.MotionEvent.ACTION_POINTER_UP | (1 << 8), 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		touch(v, android.view.MotionEvent.ACTION_UP, 0, 200, 40);
		assertEquals(v.maxZoomFactor, v.getZoom(), 0.001f);
	}

	@Test
	public void brightnessPopupChangesTheWindow() throws Exception {
		final PDFViewerActivity a = openFromShelf(writeBook()).get();
		a.pdfView.toggleToolControls();
		idle();
		a.findViewById(R.id.light_control_btn).performClick();
		idle();
		final android.widget.PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(p.isShowing());
		final android.widget.SeekBar s = (android.widget.SeekBar) p.getContentView().findViewById(R.id.light_slide_view);
		// From 20, the plus button adds 10; the window brightness must then be 0.3, progress
		// divided by 100.
		s.setProgress(20);
		p.getContentView().findViewById(R.id.page_light_plus_btn).performClick();
		idle();
		assertEquals(30, s.getProgress());
		assertEquals(0.3f, a.getWindow().getAttributes().screenBrightness, 0.01f);
	}

	@Test
	public void backToTheLibrary() throws Exception {
		PDFViewerActivity a = openFromShelf(writeBook()).get();
		a.onBackPressed();
		// Back finishes the viewer and leaves open mode 0.
		assertTrue(a.isFinishing());
		assertEquals(0, org.geometerplus.library.Library.getInstance().getOpenMode());
		a = openFromShelf(writeBook()).get();
		// The library button also finishes the viewer, starts the bookshelves activity and leaves
		// open mode 4.
		a.findViewById(R.id.library_btn).performClick();
		assertTrue(a.isFinishing());
		final Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(com.syvorio.wowreader.ui.MovableBookShelvesActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(4, org.geometerplus.library.Library.getInstance().getOpenMode());
	}

	@Test
	public void reopensAtTheSavedView() throws Exception {
		final File file = writeBook();
		ActivityController<PDFViewerActivity> c = openFromShelf(file);
		c.get().pdfView.setPageNumber(3);
		((android.widget.SeekBar) c.get().findViewById(R.id.pdf_zoom_slide)).setProgress(40);
		final float zoom = c.get().pdfView.getZoom();
		// The viewer is torn down completely; reopening the same file must restore page 3 and the
		// exact zoom.
		c.pause().stop().destroy();
		final PDFViewerActivity a = openFromShelf(file).get();
		assertEquals("3/3", pageText(a));
		assertEquals(zoom, a.pdfView.getZoom(), 0.0001f);
	}
}
