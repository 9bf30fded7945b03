/*
 * The close animation runs as a small state machine. 502 waits for the current book to appear in
 * bookList, retrying once after 1000 ms. 503 starts the fly-back animation if the book's cover
 * cell is visible. 501, 505 and every failure end in finishAnimation, which restores frame mode 0
 * and clears the highlight. The Shelf* threads get this handler and post their result codes back
 * to it.
 */
package com.syvorio.wowreader.ui;

import java.util.Iterator;
import java.util.LinkedList;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.syvorio.update.UpdateManager;
import com.syvorio.wowreader.R;
import com.syvorio.wowreader.animation.FlyBookAnimation;
import com.syvorio.wowreader.update.VersionUpdateManager;
import com.syvorio.wowreader.view.BookShelvesFrame;
import com.syvorio.wowreader.view.MovableBookShelfView;

/**
 * Message handler of the bookshelf: the start-up chain (100, 102, 103), storage changes, shelf
 * refreshes, the close animation after the reader returns, the version update dialogs and the
 * serial updates. The work that takes long runs on the Shelf* threads, which post back here.
 */
class ShelfActivityHolder extends Handler {
	private static final String TAG = "wowReader.MovableBookShelvesActivity";

	final MovableBookShelvesActivity activity;

	ShelfActivityHolder(MovableBookShelvesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 100:
			activity.checkStorageState();
			break;
		case 102:
			// arg1 == 1 is passed to ShelfLoadThread as true; any other value means false.
			new ShelfLoadThread(this, msg.arg1 == 1).start();
			break;
		case 103:
			activity.finishInit();
			// After initialisation is finished, the serial check and the deletion of apk files in
			// resourceDir follow on the UI thread.
			activity.checkSerialIfDue();
			activity.deleteApkFiles(activity.resourceDir);
			break;
		case 104:
			new ShelfInitAllBooksThread(this).start();
			break;
		case 105:
			// 105 refreshes the shelf and then closes the refresh dialog; 203 does the same two
			// steps in the other order.
			refreshShelf();
			dismissRefreshDialog();
			break;
		case 200:
			activity.recheckStorage();
			// A reload is tried only after initialisation, so storage events during start-up only
			// recheck the storage.
			if (activity.initDone && activity.needsReload()) {
				activity.reloadAllBooks();
			}
			break;
		case 201:
			new ShelfClearBooksThread(this).start();
			break;
		case 202:
			new ShelfMountedInitThread(this).start();
			break;
		case 203:
			dismissRefreshDialog();
			refreshShelf();
			break;
		case 205:
			if (activity.storageDialog != null) {
				try {
					activity.storageDialog.dismiss();
				} catch (Exception e) {
				}
				activity.storageDialog = null;
			}
			break;
		case 301:
			if (activity.shelfView != null) {
				// obj must be the book path and arg1 the position; without a shelf view both are
				// dropped.
				new ShelfBookPositionThread(this, (String) msg.obj, msg.arg1).start();
			}
			break;
		case 302:
		// 302 and 601 only redraw from the current data, telling both the adapter and the shelf
		// view.
		case 601:
			if (activity.shelfView != null) {
				activity.shelfView.getBookAdapter().notifyDataSetChanged();
				activity.shelfView.notifyDataSetChanged();
			}
			break;
		case 400:
			activity.toggleMenuPopup();
			break;
		case 500:
			if (activity.shelfView != null) {
				// 500 stops the shelf view and the frame, each only if it exists.
				activity.shelfView.onStop();
			}
			if (activity.shelvesFrame != null) {
				activity.shelvesFrame.onStop();
			}
			break;
		case 501:
		case 505:
			finishAnimation();
			break;
		case 502:
			waitForBooks();
			break;
		case 503:
			startCloseAnimation();
			break;
		case 506:
			// obj must be an Integer progress value; any other type throws ClassCastException
			// here.
			activity.showUpdateProgress(((Integer) msg.obj).intValue());
			break;
		case 507:
			dismissUpdateProgress();
			break;
		case 508:
			activity.showToast(R.string.update_toast_info);
			break;
		case 509:
			dismissUpdateProgress();
			activity.showToast(R.string.update_no_nw_msg);
			break;
		case 510: {
			final VersionUpdateManager.UpdateInfo info = (VersionUpdateManager.UpdateInfo) msg.obj;
			activity.checkingUpdate = false;
			// forceUpdate is set only when getVersionCode equals
			// UpdateManager.FLAG_UPDATE_MANDATORY.
			activity.forceUpdate = info.getVersionCode() == UpdateManager.FLAG_UPDATE_MANDATORY;
			// The package size is in MB; the download needs that much internal storage.
			final boolean hasSpace =
					activity.getInternalAvailableBytes() > (long) (info.getSize() * 1024 * 1024);
			// A lack of space still shows the dialog and passes the flag on; e.g. size 3 needs
			// more than 3,145,728 available bytes.
			activity.showUpdateDialog(info.getReleaseNote(), info.getVersionName(), hasSpace);
			break;
		}
		case 511:
			dismissUpdateProgress();
			activity.showToast(R.string.update_download_new_version_completed);
			break;
		case 512:
			activity.showToast(R.string.update_no_nw_msg);
			break;
		case 514:
			// 514 closes the delete progress if one is kept, then redraws the shelf whether or not
			// there was one.
			if (activity.deleteProgress != null) {
				try {
					activity.deleteProgress.dismiss();
				} catch (Exception e) {
				}
				activity.deleteProgress = null;
			}
			refreshShelf();
			break;
		case 602:
			// obj must be a BookInfo; updateSerialInfo returns early when it is null.
			updateSerialInfo((MovableBookShelvesActivity.BookInfo) msg.obj);
			break;
		default:
			break;
		}
	}

	private void refreshShelf() {
		// Rebuilds the table view from the data, then notifies; without a shelf view nothing
		// happens.
		if (activity.shelfView != null) {
			activity.shelfView.refreshTableView();
			activity.shelfView.notifyDataSetChanged();
		}
	}

	private void dismissRefreshDialog() {
		try {
			// Dialog 1 is the refresh progress; the IllegalArgumentException for a dialog that was
			// never shown is ignored.
			activity.dismissDialog(1);
		} catch (Exception e) {
		}
	}

	private void dismissUpdateProgress() {
		if (activity.updateProgress != null) {
			try {
				activity.updateProgress.dismiss();
			} catch (Exception e) {
			}
			activity.updateProgress = null;
		}
	}

	/** The close animation waits once more for the book list, then gives up. */
	private void waitForBooks() {
		final LinkedList books = activity.bookList;
		// The book counts as present only after init and when indexOf, which compares by equals,
		// finds it. The first miss marks the wait and retries in 1000 ms; a second miss clears the
		// flag and ends without any animation.
		if (activity.initDone && books != null
				&& books.indexOf(org.geometerplus.library.Library.getInstance().getCurrentBook()) != -1) {
			sendEmptyMessage(503);
		} else if (!activity.waitingForBooks) {
			activity.waitingForBooks = true;
			sendEmptyMessageDelayed(502, 1000);
		} else {
			activity.waitingForBooks = false;
			finishAnimation();
		}
	}

	/** Flies the page of the book just read back onto its cover on the shelf. */
	private void startCloseAnimation() {
		final BookShelvesFrame frame = activity.shelvesFrame;
		final LinkedList books = activity.bookList;
		// Any missing piece ends the animation state at once, so the shelf does not stay
		// highlighted or in animation mode.
		if (frame == null || activity.shelfView == null || books == null) {
			finishAnimation();
			return;
		}
		final int index = books.indexOf(org.geometerplus.library.Library.getInstance().getCurrentBook());
		// A negative index, meaning the book is not in the list, gives no cell and leads to the
		// immediate finish below.
		final View cell = index < 0 ? null : activity.shelfView.getBookAdapter().getItemView(index);
		final Rect rect = new Rect();
		// A return before 501 finds the cell still hidden and rebuilt without its cover, which the
		// animation starts from: the shelf is then shown at once.
		if (cell == null || !cell.getGlobalVisibleRect(rect)
				|| ((MovableBookShelfView.BookItemView) cell).coverView.getDrawable() == null) {
			if (index >= 0) {
				// Scrolls to the book so that it comes into view even though no animation is
				// played.
				activity.shelfView.smoothScrollToPosition(index);
			}
			finishAnimation();
			return;
		}
		Log.v(TAG, "close animation for position " + index);
		// Marks the shelf as animating and highlights the cell before the frame switches to mode 1
		// and runs the 600 ms flight; the end listener is given this handler.
		activity.setAnimating(true);
		activity.shelfView.getBookAdapter().setHighlight(true, index);
		activity.shelfView.getBookAdapter().notifyDataSetChanged();
		final FlyBookAnimation animation = new FlyBookAnimation(activity, cell, true, frame, rect);
		animation.setDuration(600);
		animation.setAnimationListener(new ShelfAnimationEndListener(this));
		frame.setOverlay(animation);
		frame.setMode(1);
		frame.startAnimation(animation);
	}

	private void finishAnimation() {
		if (activity.shelvesFrame != null) {
			// Undoes what startCloseAnimation sets (mode 1, the highlight, the animating flag) and
			// also runs when none of it was set, as after 505 or a failed wait.
			activity.shelvesFrame.setMode(0);
			activity.shelvesFrame.invalidate();
		}
		if (activity.shelfView != null) {
			activity.shelfView.getBookAdapter().setHighlight(false, -1);
			activity.shelfView.getBookAdapter().notifyDataSetChanged();
		}
		activity.setAnimating(false);
	}

	private void updateSerialInfo(MovableBookShelvesActivity.BookInfo info) {
		final LinkedList books = activity.bookList;
		if (info == null || books == null) {
			return;
		}
		// The list is raw, so each element is cast; the match is by file path, and only the first
		// book with that path is updated.
		for (Iterator it = books.iterator(); it.hasNext();) {
			final org.geometerplus.library.Book book = (org.geometerplus.library.Book) it.next();
			// Books without a file are skipped.
			if (book.file != null && info.path.equals(book.file.getPath())) {
				book.setWordCount(info.wordCount);
				book.setLatestChapter(info.lastChapterTitle);
				break;
			}
		}
		if (activity.shelfView != null) {
			activity.shelfView.notifyDataSetChanged();
		}
	}
}
