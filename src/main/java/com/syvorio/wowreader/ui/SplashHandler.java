/*
 * Drives the splash screen's startup on the UI thread by message id. Message 1 creates the books
 * database if none exists and posts 2, which starts SplashInitThread. Message 3 closes the splash
 * and opens the bookshelf, and 4 sets the loading bar to arg1. Unknown ids are ignored.
 */
package com.syvorio.wowreader.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

class SplashHandler extends Handler {
	
	final SplashActivity activity;
	
	SplashHandler(SplashActivity paramSplashActivity) {
		activity = paramSplashActivity;
	}
	
	@Override
	public void handleMessage(Message paramMessage){
		  switch(paramMessage.what)
		  {
		  default:
		    return;
		  case 4: // loading progress update
		    int progress = paramMessage.arg1;
		    activity.loadingBar.setProgress(progress);
		    return;
		  case 1: // set up the reader core
		    activity.updateLoadingProgress(2);
		    // A new instance is built only while getInstance() returns null.
		    if(org.geometerplus.library.BooksDatabase.getInstance()==null){
		      new org.geometerplus.android.fbreader.SQLiteBooksDatabase(activity, "READER");
		    }
		    
		    activity.updateLoadingProgress(3);
		    // Posting message 2 instead of calling it directly lets queued messages, such as
		    // progress updates, run first.
		    activity.mHandler.sendEmptyMessage(2);
		    return;
		  case 2: // initialize the application
		    activity.updateLoadingProgress(4);
		    new SplashInitThread(this).start();
		    return;
		  case 3: // open the bookshelf
		    activity.updateLoadingProgress(7);
		    activity.finish();
		    MovableBookShelvesActivity.setAnimationPending(false);
		    
		    Intent intent = new Intent(activity, MovableBookShelvesActivity.class);
		    // FLAG_ACTIVITY_CLEAR_TOP reuses an existing bookshelf in the task and removes
		    // activities above it, instead of stacking another copy.
		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    org.geometerplus.library.Library.getInstance().setOpenMode(0);
		    activity.startActivity(intent);
		    return;
		  }
		}

}
