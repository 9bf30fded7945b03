/*
 * addBook puts books in pendingPaths, which is guarded by its own lock. One worker thread, started
 * on demand, works through that queue: it delivers onBookUpdating for each path, then a single
 * onBookUpdated if one was asked for, and clears itself when nothing is left. The callbacks are
 * copied out under their own lock before they are called, so a callback can register or unregister
 * while an event is being delivered. The download receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.syvorio.wowreader.service;

import java.util.ArrayList;
import java.util.LinkedList;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.syvorio.wowreader.bookonline.util.AppConstants;
import com.syvorio.wowreader.ui.MovableBookShelvesActivity;
import com.syvorio.wowreader.update.VersionUpdateManager;

/**
 * Bound service of the shelf and the import screens. Imported book files and the store's finished
 * downloads (the UPDATE_BOOKS "add" broadcast) are handed on, one by one on a worker thread, to the
 * registered callbacks (the shelf adds them to the library); the version check and the download
 * of a new version run through VersionUpdateManager.
 */
public class BookService extends Service {
	private static final String TAG = "wowReader.BookService";

	public class BookServiceBinder extends Binder {
		public BookService getService() {
			return BookService.this;
		}
	}

	private final IBinder binder = new BookServiceBinder();
	/**
	 * Raw list of ServiceCallback, guarded by synchronizing on the list itself.
	 */
	private final ArrayList callbacks = new ArrayList();
	private final LinkedList pendingPaths = new LinkedList();
	/**
	 * Set by any addBook call with notifyNow and cleared by the worker once the queue is empty, so
	 * several requests fold into one onBookUpdated.
	 */
	private boolean notifyPending;
	/**
	 * Non-null while a worker runs; it is read and written only under the pendingPaths lock, which
	 * lets addBook start at most one worker.
	 */
	private Thread worker;
	private VersionUpdateManager updateManager;
	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only "add" operations are handled; each one queues its path and asks for the final
			// notification.
			if ("add".equals(intent.getStringExtra("op"))) {
				addBook(intent.getStringExtra("path"), true);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		updateManager = new VersionUpdateManager(getApplicationContext());
		registerReceiver(downloadReceiver, new IntentFilter(AppConstants.INTENT_WOWREADER_UPDATE));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(downloadReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void addCallback(ServiceCallback callback) {
		synchronized (callbacks) {
			// Duplicates are ignored, so a callback registered twice still gets one call per
			// event.
			if (!callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}
	}

	public void removeCallback(ServiceCallback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	/**
	 * Queues a book file added to the books folder; path null queues nothing. With notifyNow the
	 * callbacks hear onBookUpdated once the queue is worked off.
	 */
	public void addBook(String path, boolean notifyNow) {
		synchronized (pendingPaths) {
			if (path != null) {
				pendingPaths.add(path);
			}
			if (notifyNow) {
				notifyPending = true;
			}
			// Example: two addBook calls in a row start one thread; the second call only adds its
			// path to the queue that the running worker is draining.
			if (worker == null) {
				worker = new Thread(new Runnable() {
					public void run() {
						processBooks();
					}
				}, "BookService");
				worker.start();
			}
		}
	}

	private void processBooks() {
		while (true) {
			String path = null;
			boolean notify = false;
			synchronized (pendingPaths) {
				// Paths come before the notification, so a notify asked for in the middle of the
				// queue is sent only after the last path.
				if (!pendingPaths.isEmpty()) {
					path = (String) pendingPaths.removeFirst();
				} else if (notifyPending) {
					notifyPending = false;
					notify = true;
				} else {
					// Clearing worker inside the lock means an addBook arriving now starts a new
					// thread instead of queuing work for one that is exiting.
					worker = null;
					return;
				}
			}
			final Object[] targets;
			synchronized (callbacks) {
				targets = callbacks.toArray();
			}
			if (targets.length == 0) {
				// Nobody shows the shelf now: it reloads the library when it comes back.
				org.geometerplus.library.Library.getInstance().setNeedsRebuild(true);
			}
			for (Object target : targets) {
				// A callback that throws is logged and skipped, so the others still hear the event
				// and the worker keeps running.
				try {
					if (path != null) {
						((ServiceCallback) target).onBookUpdating(path);
					} else if (notify) {
						((ServiceCallback) target).onBookUpdated();
					}
				} catch (Exception e) {
					Log.e(TAG, "callback failed", e);
				}
			}
		}
	}

	public void checkForUpdate(MovableBookShelvesActivity activity) {
		updateManager.startCheck(activity);
	}

	public void startUpdate(MovableBookShelvesActivity activity) {
		updateManager.attachDownload(activity);
	}

	public void cancelUpdate() {
		updateManager.cancelDownload();
	}
}
