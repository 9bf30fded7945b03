/*
 * Keeps the activity's bookService field in step with the bound service. It is set from the binder
 * on connect and set to null on disconnect, so code that uses it must check for null.
 */
package com.syvorio.wowreader.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.syvorio.wowreader.service.BookService;

class BookOpenServiceConnection implements ServiceConnection{
	
	final BookOpenActivity activity;
	
	BookOpenServiceConnection(BookOpenActivity act)
	{
		activity = act;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.v("wowReader.BookOpenActivity", "BookService is connected!");
		// The cast needs a binder from BookService; any other binder type throws
		// ClassCastException here.
		activity.bookService = ((BookService.BookServiceBinder)service).getService();
		
		if (activity.bookService != null)
		{
			Log.v("wowReader.BookOpenActivity", "BookService is OK!");
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.v("wowReader.BookOpenActivity", "BookService is disconnected!");
		activity.bookService = null;
	}
}
