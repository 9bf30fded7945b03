/*
 * Runs a task through TaskUtil.runWithMessage, showing the action message over the activity last
 * passed to setActivity, which therefore has to be called before any task runs.
 */
package org.geometerplus.zlibrary.ui.android.task;

import android.app.Activity;

import org.geometerplus.android.util.TaskUtil;
import org.geometerplus.zlibrary.core.task.TaskRunner;

public class ActivityRunner extends TaskRunner {
	
	private Activity activity;
	
	@Override
	public void runWithMessage(String action, Runnable runnable) {
		
		TaskUtil.runWithMessage(action, runnable, activity);
		
	}
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

}
