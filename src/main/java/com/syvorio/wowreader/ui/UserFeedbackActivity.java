/*
 * Shows a locale-specific local HTML feedback page in a full-screen WebView. The page reaches this
 * activity's JavaScript methods through an object named "app": get_app_config returns device and
 * app details as a JSON string, and show_alert opens a native dialog. The initial zoom depends on
 * orientation, and a forced quit reported by the library closes the screen on resume.
 * get_app_config reads mCountry, which is set in onCreate just before the page is loaded.
 */
package com.syvorio.wowreader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.update.SystemInfo;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFeedbackActivity  extends Activity{
	
	private static final String TAG = "wowReader.UserFeedbackActivity";
	/**
	 * One of these three bundled pages is loaded in onCreate, chosen from the configuration
	 * locale.
	 */
	private static final String FEEDBACK_URL_CH = "file:///android_asset/zh/feedback.htm";
	private static final String FEEDBACK_URL_TW = "file:///android_asset/tw/feedback.htm";
	private static final String FEEDBACK_URL_EN = "file:///android_asset/en/feedback.htm";
	private Button mReturnImgButton = null;
	private WebView mUserFeedbackWebView;
	/**
	 * Country code from the configuration locale, used by get_app_config to choose the "tw"
	 * language value.
	 */
	private String mCountry;
    private Context mContext;

	private void doBackPressed() {
		if(org.geometerplus.zlibrary.ui.android.app.AndroidLibrary.getInstance() != null){
			org.geometerplus.zlibrary.ui.android.app.AndroidLibrary clib = (org.geometerplus.zlibrary.ui.android.app.AndroidLibrary) org.geometerplus.zlibrary.ui.android.app.AndroidLibrary.getInstance();
			clib.finish();
		}
		if(org.geometerplus.library.Library.getInstance().getCurrentActivity() != null){
			org.geometerplus.library.Library.getInstance().getCurrentActivity().finish();
			org.geometerplus.library.Library.getInstance().setCurrentActivity(null);
		}
		super.onBackPressed();
		finish();
	}

	/**
	 * Each of these getters calls SystemInfo twice: once for the debug log and once for the
	 * returned value.
	 */
	private String getHardware() {

		Log.d(TAG +"----getHardware ", "ok" + SystemInfo.getHardware());
		return SystemInfo.getHardware();
	}

	private String getModel() {

		Log.d(TAG +"----getModel ", "ok" + SystemInfo.getModel());
		return SystemInfo.getModel();
	}

	private String getUid()
	{
		Log.d(TAG +"----getUid ", "ok" + SystemInfo.getUuid());
	    return SystemInfo.getUuid();
	}
	
	private String getVersion() {
		
		Log.d(TAG + "----getVersion ", "ok" + SystemInfo.getVersionIncremental());
		return SystemInfo.getVersionIncremental();
	}
			    
	public String getAppVersion() {
		
		Log.d(TAG + "----getAppVersion", "ok" + SystemInfo.getVersionCode(mContext));
        // Uses mContext, so it needs onCreate to have run.
        return SystemInfo.getVersionCode(mContext);
    }
	
    @android.webkit.JavascriptInterface
    public String get_app_config() {
	    // Builds a flat JSON object of uid, model, hardware, version, appname and appver. lang is
	    // "tw" when the configuration country is TW; otherwise it is the default locale's
	    // language, so zh_CN gives "zh". If a put throws, the stack trace is printed and whatever
	    // was built so far is returned.
	    JSONObject json = new JSONObject();
	    try {
	        json.put("uid", getUid());
	        json.put("model", getModel());
	        json.put("hardware", getHardware());
	        json.put("version", getVersion());
	        json.put("appname", "wowReader");
	        json.put("appver", getAppVersion());
	        if (mCountry.equals("TW")) {
	        	json.put("lang", "tw");
	        }
	        else{
	        	json.put("lang", Locale.getDefault().getLanguage());
	        }
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
	    return json.toString();
	    
}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowManager wm = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int webViewZoomScale;
		// setInitialScale takes a percentage: portrait (taller than wide) gets 100, landscape gets
		// 15.
		if(display.getHeight() > display.getWidth()) {
		    webViewZoomScale = 100;
		}
		else {
		    webViewZoomScale = 15;
		}
		Log.i(TAG, "webViewZoomScale:" + webViewZoomScale);
		setContentView(R.layout.userfeedback);
		((TextView) findViewById(R.id.title)).setText(R.string.feedback);
 
		mReturnImgButton = (Button) findViewById(R.id.title_return_btn);
		mReturnImgButton.setOnClickListener(new UserFeedbackSendClickListener(this));

		mUserFeedbackWebView = (WebView) findViewById(R.id.userfeedback_webview);
		mUserFeedbackWebView.setInitialScale(webViewZoomScale);
		// JavaScript must be enabled for the page to call the "app" interface.
		mUserFeedbackWebView.getSettings().setJavaScriptEnabled(true);
		// The page calls this activity's @JavascriptInterface methods, get_app_config and show_alert,
		// through the "app" object.
		mUserFeedbackWebView.addJavascriptInterface(this, "app");
		mUserFeedbackWebView.setWebChromeClient(new UserFeedbackChromeClient(this));
		
		Configuration config = getApplicationContext().getResources().getConfiguration();
		Locale loc = config.locale;
		String lang = loc.getLanguage();
		mCountry = loc.getCountry();
		Log.v(TAG, "country[" + mCountry + "]lang["+ lang + "]");
		// Only zh_TW and zh_CN get Chinese pages; any other locale, including other Chinese
		// regions, gets the English page.
		if (lang.equals("zh") && mCountry.equals("TW")){
			mUserFeedbackWebView.loadUrl(FEEDBACK_URL_TW);
		}else if(lang.equals("zh") && mCountry.equals("CN")){
			mUserFeedbackWebView.loadUrl(FEEDBACK_URL_CH);
		}else{
			mUserFeedbackWebView.loadUrl(FEEDBACK_URL_EN);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		com.solvefen.ActivityStats.onPause(this);
		Log.v(TAG, "onPause");
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");
		com.solvefen.ActivityStats.onResume(this);
		// When the library reports a forced quit, the screen closes as soon as it resumes.
		if (org.geometerplus.library.Library.getInstance().isForceQuit()) {
            Log.w(TAG, "QUIT!!!");
            doBackPressed();
        }
	}
	
	/**
	 * Called from the feedback page to show a message with a single OK button. The page calls in
	 * on the bridge's thread, so the dialog is built on the UI thread.
	 */
	@android.webkit.JavascriptInterface
	public void show_alert(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder a= new AlertDialog.Builder(UserFeedbackActivity.this);
				a.setTitle(R.string.dialog_tip);
				a.setMessage(message);
				a.setNegativeButton(R.string.btn_ok, new UserFeedbackNoOpClickListener(UserFeedbackActivity.this));
				a.show();
			}
		});
	}
}
