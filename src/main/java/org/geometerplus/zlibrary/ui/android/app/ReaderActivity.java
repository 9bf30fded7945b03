/*
 * Serves as the abstract base activity that hosts the reader's page views and wires them to
 * AndroidLibrary and the running AppHolder. onCreate attaches the activity, sets the layout and
 * reads the page-flipping preference to choose 3D or 2D. The ViewStubs stay uninflated until
 * inflateContent runs. inflateContent creates the main window the first time, or else opens a book
 * named by the intent, and then repaints. onConfigurationChanged destroys the old widget and
 * resets the layout, so inflateContent(false) must follow it to rebuild the page and restore
 * widget state. Subclasses supply the book file, the application factory and page callbacks.
 */
package org.geometerplus.zlibrary.ui.android.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.WowReaderApplication;

import java.io.File;

import org.geometerplus.android.fbreader.SQLiteBooksDatabase;
import org.geometerplus.library.BooksDatabase;
import org.geometerplus.app.core.BookApp;
import org.geometerplus.app.core.TextSearchEngine;
import org.geometerplus.zlibrary.core.application.AppHolder;
import org.geometerplus.zlibrary.core.filesystem.BaseFile;
import org.geometerplus.zlibrary.core.filesystem.DiskFile;
import org.geometerplus.zlibrary.ui.android.view.BookMainLayout;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;
import org.geometerplus.zlibrary.ui.android.view.PageGLRender;
import org.geometerplus.zlibrary.ui.android.window.AndroidMainWindow;

@SuppressWarnings("deprecation")
public abstract class ReaderActivity extends Activity {
	private static final String ORIENTATION_CHANGE_COUNTER_KEY = "org.geometerplus.zlibrary.ui.android.library.androidActiviy.ChangeCounter";
	private static final String REQUESTED_ORIENTATION_KEY = "org.geometerplus.zlibrary.ui.android.library.androidActiviy.RequestedOrientation";
	private static final String EEE168_OPEN_BOOK_ACTION = "com.syvorio.action.OPEN_BOOK";
	private static final String TAG = "wowReader.ZLAndroidActivity";
    private BookMainLayout mainLayout;
    private GLSurfaceView glView;
    private boolean is3D;
	/**
	 * The cast assumes the library instance is an AndroidLibrary.
	 */
	private static AndroidLibrary getReaderApp() {
        return (AndroidLibrary)AndroidLibrary.getInstance();
    }
	private int orientationChangeCount;
	 private void restoreRequestedOrientation() {
	        setRequestedOrientation(requestedOrientation);
	        orientationChangeCount = 0;
	    }
	 protected boolean orientationUpdated = false;
	 /**
	  * Stored so restoreRequestedOrientation can apply it again.
	  */
	 protected int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	 /**
	  * Set in onConfigurationChanged from the old widget and read by inflateContent(false).
	  */
	 private boolean restoreRequired = false;
	 /**
	  * Set in onCreate and replaced in onNewIntent. inflateContent reads this field rather than
	  * getIntent.
	  */
	 Intent intent;
	 
	protected abstract boolean hasOpenBook();
    protected abstract BaseFile getBookFileFromIntent(Intent intent);
    protected abstract AppHolder createApplication(BaseFile zlibraryBook);
    protected abstract void onPageReady();
	
	/**
	 * An explicit landscape request flips to portrait, and portrait flips to landscape. Any other
	 * mode picks the opposite of the current view shape, so an 800x480 view requests portrait.
	 * Nothing happens before the main view exists.
	 */
	void toggleOrientation() {
		final View root = findViewById(R.id.main_view);
		if (root != null) {
			orientationUpdated = true;
		    switch (getRequestedOrientation()) {
	        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
	        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
	    		requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
	        default:
				requestedOrientation = root.getWidth() > root.getHeight()
					? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			}
	        setRequestedOrientation(requestedOrientation);
	        orientationChangeCount = 0;
		}
	}
	

	public void inflateContent(boolean bOnCreate){	
		// Creates the books database only when none exists yet.
		if (BooksDatabase.getInstance() == null){
			new SQLiteBooksDatabase(this,"READER");
		}
		Log.v(TAG, "inflate the real page content !");
		if(is3D) {
			try {
				// Any failure while inflating or wiring the GL view drops the activity to 2D.
				glView = (GLSurfaceView) ((ViewStub) findViewById(R.id.main_3D_page)).inflate();
				PageGLRender glRender=PageGLRender.getInstance();
				glRender.setSurfaceView(glView);
				glView.setRenderer(glRender);
				// The GL view redraws only on request, not continuously.
				glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			} catch (Exception e) {
				is3D = false;
				switchTo2D();
			}
		}
		// The 2D page stub is inflated in both modes.
		ViewStub stub = (ViewStub)findViewById(R.id.main_page);
		stub.inflate();
		Intent intent = ReaderActivity.this.intent;
		BaseFile fileToOpen =  getBookFileFromIntent(intent);
		// On the first run the application and main window are created. Later runs reuse the
		// window and only open a book when the intent names one.
		if (MainWindowHolder.getMainWindow() == null) {
			if(bOnCreate)
				Log.v(TAG, "onCreate:myMainWidow== null");
			else
				Log.v(TAG, "onConfigurationChanged:myMainWidow== null");
			AppHolder application = createApplication(fileToOpen);
			MainWindowHolder.setMainWindow(new AndroidMainWindow(application));
			application.initWindow();
		} else if (fileToOpen != null) {
			if(bOnCreate)
				Log.v(TAG, "onCreate:fileToOpen != null");
			else
				Log.v(TAG, "onConfigurationChanged:fileToOpen != null");
			AppHolder.getInstance().openFile(fileToOpen);
		}
		if(!bOnCreate) {
			// The new widget is found because setActivity cleared the cached one. It receives the
			// state captured before the configuration change.
			if(restoreRequired) {
				final ZLAndroidWidget widget = getReaderApp().getWidget();
		        widget.setRestoreNeeded(false);
		        widget.restoreState();
			}
		}	
		

		AppHolder.getInstance().getCurrentView().repaint();
	}
	
	/**
	 * Pauses and drops the GL view, removes the 3D view from the layout and stops the shared
	 * renderer.
	 */
	public void switchTo2D() {
		Log.v(TAG, "fallBackTo2D");
		if(this.glView!=null){
			this.glView.onPause();
			this.glView = null;
		}
		// remove the 3D view from the layout
		getMainLayout().removeView((GLSurfaceView)
				findViewById(R.id.main_3D_view));
		PageGLRender.getInstance().onStop();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Log.v(TAG, "onConfigurationChanged!");
		// The old widget is stopped and destroyed, and search is cleared, before the layout is
		// replaced. This step reads the old widget's restore flag while it still exists.
		if(mainLayout!=null) {	
		        ZLAndroidWidget bookMain = getReaderApp().getWidget();
		        if(bookMain!=null){
		        	bookMain.onStop();
		        	bookMain.onDestroy();
		        	restoreRequired = bookMain.isRestoreNeeded();
		        	((TextSearchEngine) AppHolder.getInstance().getCurrentView()).clear();
		        }	        	
			((TextSearchEngine) AppHolder.getInstance().getCurrentView()).setActive(false);
				mainLayout.removeAllViews();
		}		
		// Runs before setContentView, which clears the cached widget so getWidget cannot return
		// the destroyed one.
		getReaderApp().setActivity(this);
	    
	    setContentView(R.layout.main_fb);
		mainLayout = (BookMainLayout) findViewById(R.id.root_view);
		WowReaderApplication app = WowReaderApplication.getInstance();
		if (app != null) {
			// formattingType is only logged.
			String flippingType = (String)app.getValue("page_flipping");
			String formattingType = (String)app.getValue("page_formatting");
			Log.v(TAG, "flipping_type[" + flippingType + "]" + "formatting_type[" + formattingType + "]");
			// Only "3D", in any case, enables 3D, and a missing value means 2D. If no application
			// instance exists, is3D keeps its previous value.
			if (flippingType != null && flippingType.equalsIgnoreCase("3D")) {
				is3D = true;
			} else {
				is3D = false;
			}
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getReaderApp().setActivity(this);
		setContentView(R.layout.main_fb);
		mainLayout = (BookMainLayout) findViewById(R.id.root_view);
		WowReaderApplication app = WowReaderApplication.getInstance();
		if (app != null) {
			String flippingType = (String)app.getValue("page_flipping");
			String formattingType = (String)app.getValue("page_formatting");
			Log.v(TAG, "flipping_type[" + flippingType + "]" + "formatting_type[" + formattingType + "]");
			if (flippingType != null && flippingType.equalsIgnoreCase("3D")) {
				is3D = true;
			} else {
				is3D = false;
			}
		}
		intent = getIntent();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        final ZLAndroidWidget bookMain = getReaderApp().getWidget();
        if(bookMain!=null){
        	// ends the page formatting task, which would hold the shared AsyncTask executor
        	bookMain.onStop();
        	bookMain.onDestroy();
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys go to the main view first and fall back to default handling when the view is absent
        // or does not consume them.
        final View mainView = findViewById(R.id.main_view);
        return
            (mainView != null && mainView.onKeyDown(keyCode, event)) ||
            super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		final View mainView = findViewById(R.id.main_view);
        return
            (mainView != null && mainView.onKeyUp(keyCode, event)) ||
            super.onKeyUp(keyCode, event);
    }

	@Override
	public void onLowMemory() {
		// Saves reader state before passing the call on.
		AppHolder.getInstance().saveState();
		super.onLowMemory();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.v(TAG, "onNewIntent!!");
		getReaderApp().setActivity(this);
		
		String fileName = null;
		// A null action is also accepted. The URI's path is used as a filesystem path.
		if(Intent.ACTION_VIEW.equals(intent.getAction())|| EEE168_OPEN_BOOK_ACTION.equals( intent.getAction()) 
				|| intent.getAction() == null) {
			Uri uri = intent.getData();
			if (uri != null) {
				fileName = uri.getPath();
			}
		}
		// Stored even when no file is named, so a later inflateContent sees the latest intent.
		this.intent = intent;
		if (fileName != null) {
			AppHolder.getInstance().openFile(new DiskFile(new File(fileName)));
		}
	}
	@Override
	public void onPause() {
		Log.v(TAG, "onPause!!!");
		// State is saved on every pause. The cast assumes the running AppHolder is a BookApp.
		BookApp bookApp = (BookApp) AppHolder.getInstance();
		if(bookApp != null)
			bookApp.saveState();
		super.onPause();
	}
	public BookMainLayout getMainLayout() {
		return mainLayout;
	}
	
	public GLSurfaceView getGlView() {
		return glView;
	}

	public boolean is3DEnabled(){
		return is3D;
	}
	protected boolean isAutoRotationEnabled() {
		// True when the system auto-rotate setting is on. A missing setting counts as 0, which
		// means off.
		return Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0;
	}
}
