/*
 * Links binding to BookService with MovableBookShelvesActivity. On connect it stores the service
 * on the activity, sets the static bound flag and registers the activity as a callback; on
 * disconnect it clears the field and the flag.
 */
package com.syvorio.wowreader.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.syvorio.wowreader.service.BookService;

/**
 * Connects the shelf to BookService and registers it for the service's book callbacks.
 */
class BookServiceConnection implements ServiceConnection {

	final MovableBookShelvesActivity activity;

	BookServiceConnection(MovableBookShelvesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.v("wowReader.MovableBookShelvesActivity", "BookService is connected!");
		// The cast holds only for the binder that BookService returns in this process, whose
		// getService hands back the service object itself.
		activity.bookService = ((BookService.BookServiceBinder) service).getService();
		// The flag is static, so it describes the binding for every shelf instance, not just this
		// one.
		MovableBookShelvesActivity.bookServiceBound = true;
		activity.bookService.addCallback(activity);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.v("wowReader.MovableBookShelvesActivity", "BookService is disconnected!");
		activity.bookService = null;
		MovableBookShelvesActivity.bookServiceBound = false;
	}
}
