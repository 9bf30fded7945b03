/*
 * As an uncaught-exception handler, it prints the throwable's stack trace to standard error and
 * then kills its own process.
 */
package org.geometerplus.zlibrary.ui.android.app;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private final Context context;
	
	public CrashHandler(Context context) {
		this.context=context;
	}
	
	public void uncaughtException(Thread t, Throwable e){
	    final Writer result = new StringWriter();
	    final PrintWriter printWriter = new PrintWriter(result);
	    e.printStackTrace(printWriter);
	    System.err.println(result);
	    android.os.Process.killProcess(android.os.Process.myPid());
	    // Exit status 10 only applies if killProcess has not already ended the process.
	    System.exit(10);
	  }
}
