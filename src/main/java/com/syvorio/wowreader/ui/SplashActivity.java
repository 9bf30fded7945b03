/*
 * Shows a full-screen splash page whose RatingBar serves as a loading indicator, and drives
 * start-up through SplashHandler. Each resume posts a progress value of 1 and, 200 ms later,
 * MSG_BOOK_FILE_INIT_DB; later steps are left to the handler.
 */
package com.syvorio.wowreader.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RatingBar;

import com.syvorio.wowreader.R;

public class SplashActivity extends Activity {

	private static final String TAG = "wowReader.SplashActivity";
	private static final int MSG_BOOK_FILE_INIT_DB = 1;
	private static final int MSG_BOOK_FILE_INIT_DB_DONE = 2;
	private static final int MSG_INIT_DONE = 3;
	private static final int MSG_UPDATE_LOADING_PROGRESS = 4;

	RatingBar loadingBar;
	Handler mHandler = new SplashHandler(this);
	
	/**
	 * Wraps the progress value in arg1 of a MSG_UPDATE_LOADING_PROGRESS message, so the bar is
	 * updated by the handler and not by the caller.
	 */
	final void updateLoadingProgress(int progress)
	{
    	Message msg = mHandler.obtainMessage();
    	msg.what = MSG_UPDATE_LOADING_PROGRESS;
    	msg.arg1 = progress;
    	mHandler.sendMessage(msg);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);    
		com.solvefen.ActivityStats.onError(this);
		com.solvefen.ActivityStats.updateOnlineConfig(this);
		com.solvefen.ActivityStats.setChannel(this, "");
		com.solvefen.ActivityStats.setReportPolicy(this, 4);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash);
		loadingBar = (RatingBar) findViewById(R.id.splash_loading_rating_bar);
		// The bar starts empty; the first update is posted from onResume.
		loadingBar.setProgress(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
        	com.solvefen.ActivityStats.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		com.solvefen.ActivityStats.onResume(this);
		// Both messages are posted again on every resume, not only the first.
		updateLoadingProgress(1);
		mHandler.sendEmptyMessageDelayed(MSG_BOOK_FILE_INIT_DB, 200);
	}
}
