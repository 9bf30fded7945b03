/*
 * Runs page formatting in one AsyncTask whose loop keeps going instead of finishing. Each pass
 * finds the book page widget, has it prepare pages, and marks formatting done once the formatter
 * reports it is complete. start creates and executes the single instance or, if one exists, queues
 * another pass, and quit stops it. Between passes the worker waits on the task's monitor until
 * enqueueTask or stopFormatting calls notify.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.os.AsyncTask;
import android.util.Log;

import com.syvorio.wowreader.R;

import org.geometerplus.app.core.TextSearchEngine;
import org.geometerplus.zlibrary.core.application.AppHolder;
import org.geometerplus.zlibrary.ui.android.app.AndroidLibrary;

public class PageFormattingTask extends AsyncTask<String, Integer, String> {
	private static final String TAG = "wowReader.PageFormattingTask";
	
	private static PageFormattingTask instance = null;
	
	private volatile boolean running = true;
	// How many tasks are in queue
	private volatile int pendingTasks = 1;
	private TextSearchEngine pageFormatter = null;
	
	private BookPageWidget pageWidget;
	
	private PageFormattingTask() {
		// The current view must be a TextSearchEngine, or this cast throws.
		pageFormatter = (TextSearchEngine)AppHolder.getInstance().getCurrentView();
	}

	/**
	 * Stops the loop and drops the instance, so the next start builds and executes a new task.
	 */
	public synchronized static void quit() {
		if (instance != null) {
			instance.stopFormatting();
			instance = null;
		}
	}
	
	public synchronized static void start() {

		if (instance == null) {
			instance = new PageFormattingTask();
			instance.execute("start");
		} else {
			instance.enqueueTask();
		}
	}
	
	public String formatPages(String... params) {
		// We want to run this low priority task in background.
		// 0 is the priority of our normal threads, we want
		// something lower here.
		android.os.Process.setThreadPriority(10);
	
		Log.v(TAG,"PageFormattingTask started!");

		while(running == true) {
			AndroidLibrary library = (AndroidLibrary)AndroidLibrary.getInstance();
			ZLAndroidWidget mWidget = library.getWidget();
			
			if(mWidget != null) {
				try {
					pageWidget = (BookPageWidget)mWidget.findViewById(R.id.book_page_view);
					
					if (pageWidget != null){
						pageFormatter.setActive(true);
				        
						pageWidget.preparePages(0);

						// Done only when the formatter status is 0, it reports complete, and no
						// stop has been requested in the meantime.
						if(pageFormatter.getStatus() == 0 && pageFormatter.isComplete() && running == true) {
							mWidget.setFormattingDone(true);
						}
					}
				} catch (Exception e) {
					// should NEVER be executed unless we break something really badly
					e.printStackTrace();
					Log.v(TAG,"in PageThread:exception[" + e + "]");
					
					// After an error the widget is still marked done.
					mWidget.setFormattingDone(true);
				}
			}
			
			synchronized (this) {
				// The decrement, the check and the wait hold the same monitor as enqueueTask and
				// stopFormatting, so their notify cannot fall between the check and the wait.
				pendingTasks--;
				
				if(pendingTasks == 0 && running == true) {
					Log.v(TAG,"Task queue is empty, block itself!");
					// We are finished it is time to block ourselves
					while (true){
						try {
							// After waking, the loop checks running again: after stopFormatting it
							// exits, after enqueueTask it runs another pass.
							this.wait();
							break;
						} catch (InterruptedException e) {}
					}
				}
			}
		}
		
		Log.v(TAG,"PageFormattingTask terminated!");
		
		return "OK";

	}
	
	public void setRunning(boolean running) {
		this.running = running;
	}

	public void handleProgress(Integer... values) {
		Log.v(TAG,"onProgressUpdate");
	}

	public void handlePostExecute(String result) {
		Log.v(TAG,"onPostExecute");
	}

	public void cancel() {
	}

	/**
	 * Runs on the AsyncTask worker thread and returns only once running is false.
	 */
	public String doInBackground(String... params) {
		return formatPages(params);
	}

	protected void finalize() {
		Log.v(TAG,"finalize");

		cancel(true);
	}

	protected void onCancelled() {
		Log.v(TAG,"onCancelled");

		super.onCancelled();
	}

	public void onPostExecute(String result) {
		handlePostExecute(result);
	}

	protected void onPreExecute() {
		Log.v(TAG,"onPreExecute");
	}

	public void onProgressUpdate(Integer... values) {
		handleProgress(values);
	}

	public synchronized void enqueueTask() {
		Log.v(TAG, "Number of task already in the queue: " + pendingTasks);
		pendingTasks++;
		
		if(pendingTasks > 1) {
			// stop the running pass, a new one is queued
			 pageFormatter.setActive(false);
		}
		// For example, with 2 pending during a pass, a third request raises the count to 3, which
		// is cut back to 2, leaving one pass queued.
		if(pendingTasks > 2) {
			pendingTasks = 2;
		}
		
		this.notify();
	}

	public synchronized void stopFormatting() {
		// Clears both flags, then notify wakes a waiting worker so the loop can see running is
		// false and end.
		pageFormatter.setActive(false);
		running = false;
		this.notify();
	}

	public boolean isRunning() {
		return running;
	}
}
