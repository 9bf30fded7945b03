/*
 * Runs a task off the main thread while a non-cancelable, indeterminate progress dialog shows a
 * localized wait message. The dialog is dismissed on the main thread once the task ends.
 */
package org.geometerplus.android.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import org.geometerplus.zlibrary.core.resources.TextResource;

/**
 * Runs a task on a worker thread while a progress dialog shows its message; without an
 * activity the task just runs on a worker thread.
 */
public abstract class TaskUtil {
	public static void runWithMessage(String action, final Runnable runnable, Activity activity) {
		// With no live activity there is nowhere to show a dialog, so the task just runs on a
		// plain thread.
		if (activity == null || activity.isFinishing()) {
			new Thread(runnable).start();
			return;
		}
		final String message = TextResource.getResource("dialog").getChild("waitMessage").getChild(action).getValue();
		final ProgressDialog progress = ProgressDialog.show(activity, null, message, true, false);
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				try {
					runnable.run();
				} finally {
					// The finally block dismisses the dialog even when the task throws. Dismissal
					// is posted to the main looper because dialogs are UI objects.
					handler.post(new Runnable() {
						public void run() {
							try {
								progress.dismiss();
							} catch (RuntimeException e) {
								// the activity's window is already gone
							}
						}
					});
				}
			}
		}).start();
	}
}
