/*
 * Runs read-and-import work on the handler's thread, choosing each step by msg.what. Background
 * work posts these codes so that dialogs, toasts and the library scan run on the looper thread
 * instead of the posting thread. Codes 2, 3, 5 and 6 each start by closing progress dialog 0.
 */
package com.syvorio.wowreader.ui;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvorio.wowreader.R;

import java.io.File;

/**
 * Message codes: 0 book info, 1 open, 2 single import result, 3 directory import result, 4
 * same-file dialog, 5 existing file kept, 6 info dialog, 7 scan.
 */
class ReadAndImportHandler extends Handler {
	
	final ReadAndImportActivity activity;
	
	/**
	 * The no-argument Handler constructor binds to the looper of the creating thread, so this
	 * object has to be built on the UI thread.
	 */
	ReadAndImportHandler(ReadAndImportActivity act)
	{
		super();
		activity = act;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		// arg1 is only read for codes 2 and 3.
		int numExists = msg.arg1;
		switch (msg.what) {
		case 0:
			activity.initBookInfo();
			break;
		case 1:
			activity.openBook();
			break;
		case 2:
			// dismissDialog throws if dialog 0 was never shown. The exception is caught so the
			// result toast still appears.
			try{
				activity.dismissDialog(0);
				activity.removeDialog(0);			
			}catch(Exception e)
			{
				
			}
			// Any positive count means success. Zero or a negative value reports failure using
			// destFileName.
			if (numExists > 0)
			{
				activity.showToast(activity.getString(R.string.import_book_ok,activity.destFileName));
			}else {
				activity.showToast(activity.getString(R.string.import_book_failed,activity.destFileName));
			}
			break;
		case 3:
			try{
				activity.dismissDialog(0);
				activity.removeDialog(0);			
			}catch(Exception e)
			{
				
			}
			// Here -101 is treated separately as a cancellation. For example, arg1 = 3 shows the
			// directory success message with sourceFile, while 0 or -1 shows the failure message.
			if (numExists > 0)
			{
				activity.showToast(activity.getString(R.string.import_book_directory_ok,activity.sourceFile));
			}else if (numExists == -101)
			{
				activity.showToastResource(R.string.cancel_importing_books);
			}else{
				activity.showToast(activity.getString(R.string.import_book_directory_failed,activity.destFileName));
			}
			break;
		case 4:
			
			Log.v("wowReader.ReadAndImportActivity","message is sended!");	
			String target;
			// msg.obj must hold a String or null; any other object throws ClassCastException at
			// this cast.
			target = (String)msg.obj;
			activity.showSameFileDialog(target);
			
			break;
		case 5:
			// The existing file was kept: nothing was imported, the progress closes.
			try{
				activity.dismissDialog(0);
				activity.removeDialog(0);
			}catch(Exception e)
			{
				
			}
			break;
		case 6:
			try{
				activity.dismissDialog(0);
				activity.removeDialog(0);			
			}catch(Exception e)
			{
				
			}

			activity.showImportInfoDialog(0);
			break;
		case 7:
			try{
				File rootfile;
				rootfile = new File(org.geometerplus.app.AppPaths.getLibraryPath());
		    	
				// booksScanned is set only if scanBookFiles returns without throwing. A failure is
				// logged and the flag keeps its old value.
				activity.scanBookFiles(rootfile);
		    	
		    	activity.booksScanned=true;
			}catch(Exception e)
			{
				Log.e("wowReader.ReadAndImportActivity", "Cannot init all book files in book directory");
			}
			break;
		}
	}
}
