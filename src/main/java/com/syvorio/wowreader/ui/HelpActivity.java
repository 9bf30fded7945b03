/*
 * Full-screen help screen that loads a bundled HTML page into a WebView, picking the page from the
 * app locale: Taiwan Chinese, mainland Chinese, or English for every other locale. The initial
 * zoom depends on whether the display is taller than it is wide. Leaving the screen goes through
 * doBackPressed, either from the title bar's return button or when the library's force-quit flag
 * is set on resume. doBackPressed also finishes the reader library activity and the activity that
 * Library tracks. Pause and resume are reported to ActivityStats.
 */
package com.syvorio.wowreader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import com.syvorio.wowreader.R;
import com.solvefen.ActivityStats;

public class HelpActivity extends Activity {
	private static final String TAG = "wowReader.HelpActivity";
	private static final String HELP_URL_EN = "file:///android_asset/en/help_en.html";
	private static final String HELP_URL_CH = "file:///android_asset/zh/help_zh.html";
	private static final String HELP_URL_TW = "file:///android_asset/tw/help_tw.html";

	private WebView webView;
	private Button mReturnImgButton = null;

	/**
	 * Finishes the AndroidLibrary instance if there is one. It then finishes the activity held by
	 * Library and clears that reference, and only then closes this screen.
	 */
	private void doBackPressed() {
		if (org.geometerplus.zlibrary.ui.android.app.AndroidLibrary.getInstance()!=null) {
			((org.geometerplus.zlibrary.ui.android.app.AndroidLibrary) org.geometerplus.zlibrary.ui.android.app.AndroidLibrary.getInstance()).finish();
		}
		if (org.geometerplus.library.Library.getInstance().getCurrentActivity() != null) {
			org.geometerplus.library.Library.getInstance().getCurrentActivity().finish();
			org.geometerplus.library.Library.getInstance().setCurrentActivity(null);
		}
		
		super.onBackPressed();
		finish();
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Initial zoom in percent, later passed to setInitialScale. It is 115 when the display
        // height exceeds its width, otherwise 110; for example, a 480x800 portrait display gives
        // 115.
        int webViewZoomScale = 110;
        WindowManager wm = (WindowManager) this.getBaseContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();  
        if (display.getHeight() > display.getWidth()) { // Portrait
        	webViewZoomScale = 115;
        } else { // Landscape
        	webViewZoomScale = 110;
        }
        Log.i(TAG, "webViewZoomScale:" + webViewZoomScale);
        
		this.setContentView(R.layout.help);
		
		TextView title = (TextView)findViewById(R.id.title) ;
		title.setText(R.string.help);
		// Top-left return button closes the help screen
		mReturnImgButton = (Button)findViewById(R.id.title_return_btn);
		mReturnImgButton.setOnClickListener(new OnClickListener() { 			
            @Override 
           public void onClick(View v) { 
           	doBackPressed();
            } 
        });
		
        webView = (WebView) findViewById(R.id.help_webview);
        webView.setInitialScale(webViewZoomScale);
        WebSettings webViewSetting = webView.getSettings();
        webViewSetting.setBuiltInZoomControls(false);		
		// Language and country come from the application's resource configuration. A zh locale
		// with a country other than TW or CN, such as zh_HK, falls through to the English page.
		Resources r =  getApplicationContext().getResources();
		Configuration conf = r.getConfiguration();
		Locale l = conf.locale;
		String lang = l.getLanguage();
		String country = l.getCountry();
		Log.v(TAG, "country["+country+"]lang["+lang+"]");
		if(lang.equals("zh") && country.equals("TW")){
			webView.loadUrl(HELP_URL_TW);
		}else if(lang.equals("zh") && country.equals("CN")){
			webView.loadUrl(HELP_URL_CH);
		}else{
			webView.loadUrl(HELP_URL_EN);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		ActivityStats.onPause(this);
		Log.v(TAG, "onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");
		ActivityStats.onResume(this);
		// When isForceQuit() returns true, this screen closes again as soon as it resumes, after logging a
		// warning.
		if (org.geometerplus.library.Library.getInstance().isForceQuit()) {
			Log.w(TAG, "QUIT!!!");
			doBackPressed();
		}
	}

}
