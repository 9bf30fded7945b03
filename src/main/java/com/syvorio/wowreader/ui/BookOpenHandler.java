/*
 * Runs book-open actions on the handler's thread, choosing each one by msg.what. The actions are
 * view setup, opening, reporting import results, same-file prompts, closing progress dialog 0,
 * scanning the library folder, storage dialogs and list refreshes. Listeners and worker threads
 * post these codes here, so dialogs, toasts and list updates happen on the looper thread.
 */
package com.syvorio.wowreader.ui;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvorio.wowreader.R;

import java.io.File;

class BookOpenHandler extends Handler {

	final BookOpenActivity activity;
	
	/**
	 * The no-argument Handler constructor binds to the looper of the thread that creates it, so
	 * this object has to be built on the UI thread.
	 */
	BookOpenHandler(BookOpenActivity act)
	{
		super();
		activity = act;
	}
	@Override
	public void handleMessage(Message msg)
	{
		// arg1 is only read for code 2, where it carries the import count or a status.
		int numExists = msg.arg1;
		switch (msg.what) {
		case 0:
			activity.initViews();			
			break;
		case 1:
			activity.openReadAndImport();
			break;
		case 2:
			// dismissDialog throws if dialog 0 was never shown. The exception is caught so the
			// import result is still reported.
			try{
				activity.dismissDialog(0);
				activity.removeDialog(0);			
			}catch(Exception e)
			{
				
			}
			// A positive count reports success with the source directory, and -101 means the
			// import was cancelled. Any other value, such as 0 or -1, reports failure with the
			// destination name.
			if (numExists > 0)
			{
				activity.showMessage(activity.getString(R.string.import_book_directory_ok,activity.importSourceDir));
			}else if (numExists == -101)
			{
				activity.showStringToast(R.string.cancel_importing_books);
			}else{
				activity.showMessage(activity.getString(R.string.import_book_directory_failed,activity.destFileName));
			}
			
			// Clearing cancelImport lets the next import start without the cancel state.
			activity.cancelImport=false;
			break;
		case 3:
			String target;
			target = (String)msg.obj;
			
			activity.showSameFileDialog(target);
			break;
		case 4:
			try{
				activity.dismissDialog(0);
				activity.removeDialog(0);			
			}catch(Exception e)
			{
				
			}
			break;
		case 5:
			try{
				activity.dismissDialog(0);
				activity.removeDialog(0);			
			}catch(Exception e)
			{
				
			}
			activity.showImportSingleConfirm(0);
			break;
		case 6:
			try{
				activity.dismissDialog(0);
				activity.removeDialog(0);			
			}catch(Exception e)
			{
				
			}
			activity.showImportSingleConfirm(1);
			break;
		case 7:
			try{
				File rootfile;
				rootfile = new File(org.geometerplus.app.AppPaths.getLibraryPath());
		    	
				// hasScannedBooks is set only if collectBookPaths returns without throwing. A
				// failure is logged and leaves the flag unchanged.
				activity.collectBookPaths(rootfile);
		    	
		    	activity.hasScannedBooks=true;
			}catch(Exception e)
			{
				Log.e("wowReader.BookOpenActivity","Cannot init all book files in book directory");
			}
			break;
		case 8:
			activity.showStorageDialog();
			break;
		case 9:
			try{
				if (activity.storageDialog != null)
				{
					activity.storageDialog.dismiss();
				}
			}catch(Exception e)
			{
				
			}
			break;
		
		case 100:
			activity.toggleFileListOrStorage();
			
			break;
		case 101:
			activity.showFileList();
		    activity.setTitle(activity.getCurrentPath());
			break;
		}
		
	}
}
