/*
 * Opens the PDF named by the launching intent's data URI in a PDFView, records the matching book
 * in the shared library objects, and keeps the reading position across sessions. Zoom, offset and
 * page are written to shared preferences on pause and stop, under keys built from the URI string
 * plus a fixed suffix. They are read back after the document opens, and again on resume and
 * restart. Zoom and page also go through the instance-state bundle. On back, the library's open
 * mode and quit flags are reset according to how the reader was entered.
 */
package com.googlecode.ixmedor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.ui.MovableBookShelvesActivity;
import com.syvorio.wowreader.widget.WowReaderWidgetProvider;

import java.net.URLDecoder;
import java.util.Iterator;

import org.geometerplus.android.fbreader.SQLiteBooksDatabase;
import org.geometerplus.library.BooksDatabase;

public class PDFViewerActivity extends Activity {

	public static final String CURRENT_BOOK_PATH_KEY = "CurrentBookPath";
	
	/**
	 * The current document view state preferences. This preferences are
	 * used to keep the current view configuration so that users could exit
	 * the document and resume reading later.
	 */
	private static final String DOCUMENT_VIEW_STATE_PREFERENCES = "PDFDocumentViewState";
	private static final String TAG = "PDFViewerActivity";
	/**
	 * Suffixes appended to the document URI string to form preference keys; a URI string "X" gives
	 * "Xzoom", "Xoffset_x", "Xoffset_y" and "Xpage". The same constants serve unprefixed as bundle
	 * keys.
	 */
	private static final String ZOOM = "zoom";
	private static final String OFFSET_X = "offset_x";
	private static final String OFFSET_Y = "offset_y";
	private static final String PAGE = "page";
	/**
	 * The PDFView that displays the PDF file.
	 */
	public PDFView pdfView;
		
	/**
	 * A listener to update the page number information.
	 */
	private PDFView.PageListener listener = new PageNumberUpdater(this);
	
	/**
	 * A pointer to the pdf page tool controls
	 */
	private PdfPageToolControls pageTool;
	private PageTopToolControls topTool;
	
	/**
	 * Set in onCreate, so it refers to the most recently created activity.
	 */
	public static PDFViewerActivity instance;
	
		
	//---------------------------------------------------------------
	// ACTIVITY LIFECYCLE
	//---------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) { 

		super.onCreate(savedInstanceState);
		Log.d(TAG,"onCreate");

		int mode = org.geometerplus.library.Library.getInstance().getOpenMode();
		// Open modes 1, 2 and 5 are kept as they are; any other value becomes 3 before the
		// document is opened.
		if (!(mode == 1 || mode == 2 || mode == 5)) {
			org.geometerplus.library.Library.getInstance().setOpenMode(3);
		}
		
		if(BooksDatabase.getInstance() == null) {
			new SQLiteBooksDatabase(this, "READER");
		}
		
		String p = getIntent().getData().getPath();
		Log.v(TAG,"pdf path["+p+"]");
		org.geometerplus.zlibrary.core.filesystem.BaseFile file = org.geometerplus.zlibrary.core.filesystem.BaseFile.byPath(p);
		org.geometerplus.library.Book book = findBookModel(file);
		// The book is added to the recent list and made current only when it was found and its
		// file is a DiskFile.
		if(book!=null && book.file instanceof org.geometerplus.zlibrary.core.filesystem.DiskFile)
		{
			org.geometerplus.library.Library.getInstance();
			org.geometerplus.library.Library.addToRecentList(book);
			org.geometerplus.library.Library.getInstance().setCurrentBook(book);
			org.geometerplus.library.Library.getInstance().setSyncing(true);
		}
					
		instance = this;
		org.geometerplus.library.Library.getInstance().setOpenPdf(true);
		org.geometerplus.library.Library.getInstance().setCurrentActivity(this);
		
		//Configure full screen and start loading the default contents for this view
		getWindow().requestFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ixmedor_main);    
		
		//-------------------------------------------------------------
		// Use the received intent to open the PDF view
		Intent intent = getIntent();	
		if(intent.getData() != null) {
	
			// Recover the PDF view and assign the listener
			Uri data = intent.getData();
			pdfView = (PDFView) findViewById(R.id.pdf_view);
			pageTool = (PdfPageToolControls) findViewById(R.id.pdf_page_tool);
			topTool = (PageTopToolControls) findViewById(R.id.pdf_top_tool);
			
			// Tools and listener are attached before openDocument because that call binds the tool
			// controls and notifies the listener, which PDFView calls without a null check.
			pdfView.setPageToolControls(pageTool);
			pdfView.setTopToolControls(topTool);
			pdfView.setListener(listener);

			// Open the document now
			pdfView.openDocument(data);
			// The decoded URI is cut to its last path segment and at most 14 characters;
			// "/books/VeryLongDocumentName.pdf" becomes "VeryLongDocume...".
			String docName = URLDecoder.decode(data.toString());
			docName = truncateFileName(docName, 14);
			pdfView.setDocumentName(docName);
			
			// Recover the last document state
			restoreViewState(pdfView);
		}
	}
		
	@Override
	protected void onDestroy() 
	{		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean flag = false;
		// The menu key shows or hides both tool bars and is always consumed; every other key goes
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (pdfView != null) {
				pdfView.toggleToolControls();
			}
			flag = true;
		} else
			flag = super.onKeyDown(keyCode, event);

		return flag;
	}

	
	/**
	 * Looks up the book of the given file, or of the first of its entries
	 * that has one, and reads its information.
	 * 
	 * @param file the file to look up
	 */
	private org.geometerplus.library.Book findBookModel(org.geometerplus.zlibrary.core.filesystem.BaseFile file) {
		
		org.geometerplus.library.Book book = null;

		if (file != null) {
			// A direct match on the file wins. For an archive, the first child with a book is
			// used. The result is null when nothing matches, and a found book is saved before it
			// is returned.
			book = org.geometerplus.library.Book.getByFile(file);
			if (book != null) {
				book.save();
			} else if (file.isArchive()) {
				Iterator iterator = file.children().iterator();
				while (iterator.hasNext()) {
					book = org.geometerplus.library.Book.getByFile((org.geometerplus.zlibrary.core.filesystem.BaseFile) iterator.next());
					if(book != null) {
						book.save();
						break;
					}
				}

			}
		}

		return book;
	}
		
	private String truncateFileName(String name, int maxlen) {
		String fileName = "";
		// Returns an empty string for a null name or one without a slash; names of 14 characters
		// or fewer are returned whole.
		if(name != null) {
			int a = name.lastIndexOf("/");
			if(a != -1) {
				fileName = name.substring(a + 1);
				if(fileName.length() > maxlen) {
					if(fileName.length() >= maxlen) {
						fileName = fileName.substring(0, maxlen) + "...";
					}
				}
			}
		}
		return fileName;
	}

	private void saveViewState(PDFView pdfView) {
		
		SharedPreferences pref = getSharedPreferences(
				DOCUMENT_VIEW_STATE_PREFERENCES, 0);
		SharedPreferences.Editor editor = pref.edit();

		// Each value is keyed by the full URI string, so every document keeps its own position;
		// commit writes synchronously.
		editor.putFloat(getIntent().getData().toString() + ZOOM, 
				pdfView.getZoom());
		editor.putFloat(getIntent().getData().toString() + OFFSET_X, 
				pdfView.getOffset().x);
		editor.putFloat(getIntent().getData().toString() + OFFSET_Y, 
				pdfView.getOffset().y);
		editor.putInt(getIntent().getData().toString() + PAGE, 
				pdfView.getPageNumber());
		editor.commit();
	}
	
	
	private void restoreViewState(PDFView pdfView) {
		
		SharedPreferences pref = getSharedPreferences(
				DOCUMENT_VIEW_STATE_PREFERENCES, 0);
		// Missing entries fall back to the current zoom, a zero offset and page 1. setZoom ignores
		// negative values, and setPageNumber ignores pages out of range or equal to the current
		// one.
		pdfView.setZoom(pref.getFloat(getIntent().getData().toString()
				+ ZOOM, pdfView.getZoom()));
		pdfView.setOffset(
				pref.getFloat(getIntent().getData().toString() + OFFSET_X, 0),
				pref.getFloat(getIntent().getData().toString() + OFFSET_Y, 0));
		pdfView.setPageNumber(pref.getInt(
				getIntent().getData().toString() + PAGE, 1));
		applyScreenBrightness();
	}
	
	
	/**
	 * The method passes the stored brightness to the top tool controls.
	 */
	private void applyScreenBrightness() {
		
		//	set light to default brightness
		int brightness = 0;
		
		try {
			// The custom setting is tried first; if reading it throws, system brightness is used,
			// and if that is missing too the value stays 0.
			brightness = Settings.System.getInt(
					getContentResolver(), "light_init_tag");
		} catch(Exception e) {
			try {
				brightness = Settings.System.getInt(
						getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			} catch (Settings.SettingNotFoundException e2) {
				Log.e(TAG, e2.getLocalizedMessage());
			}
		}
		
		// Maps the 0–255 setting range to 0–1, so 128 becomes about 0.502.
		topTool.setScreenBrightness(brightness / 255f);
	}
	
	@Override
	public void onBackPressed() {
		Log.d(TAG,"onBackPressed");
		// The superclass call finishes the activity first; the flag updates below then run on the
		// way out.
		super.onBackPressed();
		
		org.geometerplus.library.Library.getInstance().setOpenPdf(false);
		int mode = org.geometerplus.library.Library.getInstance().getOpenMode();
		// Modes 1 and 2 reset the open mode to 0 and clear force-quit, differing only in the
		// bookshelf animation flag. Mode 0 only logs.
		if (mode == 1) {
			Log.v(TAG,"onBackPressed:OPEN_BOOK_MODE_FROM_BOOKSHELF:true");
			org.geometerplus.library.Library.getInstance().setOpenMode(0);
			org.geometerplus.library.Library.getInstance().setForceQuit(false);
			MovableBookShelvesActivity.setAnimationPending(true);
		} else if (mode == 2) {
			Log.v(TAG,"onBackPressed:OPEN_BOOK_MODE_FROM_INTERNAL_WOWSEARCH:false");
			org.geometerplus.library.Library.getInstance().setOpenMode(0);
			org.geometerplus.library.Library.getInstance().setForceQuit(false);
			MovableBookShelvesActivity.setAnimationPending(false);
		}	else if (mode == 0) {
			Log.v(TAG,"onBackPressed:OPEN_BOOK_MODE_FROM_UNKNOWN["+org.geometerplus.library.Library.getInstance().isForceQuit()+"]["+MovableBookShelvesActivity.isAnimationPending()+"]");
		} else if (mode == 4) {
			Log.v(TAG,"onBackPressed:OPEN_BOOK_MODE_FROM_INTERNAL_READ["+org.geometerplus.library.Library.getInstance().isForceQuit()+"]["+MovableBookShelvesActivity.isAnimationPending()+"]");		
			org.geometerplus.library.Library.getInstance().setForceQuit(false);
			MovableBookShelvesActivity.setAnimationPending(true);
			// Mode 4 returns to the bookshelf activity explicitly, with CLEAR_TOP removing
			// activities above an existing instance.
			Intent intent = new Intent(this, MovableBookShelvesActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			// Every other mode, including 3 and 5, resets the mode to 0 and sets force-quit.
			Log.v(TAG,"onBackPressed:false["+mode+"]");
			MovableBookShelvesActivity.setAnimationPending(false);
			org.geometerplus.library.Library.getInstance().setOpenMode(0);
			org.geometerplus.library.Library.getInstance().setForceQuit(true);
		}
	}
	
	@Override
	protected void onPause() {
		Log.d(TAG,"onPause");
		// State is saved before the widget update service is started.
		saveViewState(pdfView);		
		
		Intent updateWidgetIntent = new Intent(getBaseContext(),WowReaderWidgetProvider.UpdateWigetService.class);
		updateWidgetIntent.setAction("COM.UPDATE.WIDGETBOOK");
		startService(updateWidgetIntent);
		
		super.onPause();
	}

	@Override
	protected void onRestart() {
		// onRestart is followed by onStart and onResume, so after a restart the saved state is
		// restored twice.
		restoreViewState(pdfView);
		super.onRestart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
		
		// A missing zoom reads as 0, which the view treats as fit-to-width; a missing page reads
		// as 0, which setPageNumber rejects.
		pdfView.setZoom(savedInstanceState.getFloat(ZOOM));
		pdfView.setPageNumber(savedInstanceState.getInt(PAGE));	
	}

	@Override
	protected void onResume() {
		restoreViewState(pdfView);
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Bundle entries use the bare keys, since the bundle belongs to this activity alone.
		outState.putInt(PAGE, pdfView.getPageNumber());
		outState.putFloat(ZOOM, pdfView.getZoom());
	}

	@Override
	protected void onStop() {
		saveViewState(pdfView);
		super.onStop();
	}
}
