/*
 * Starts and deletes downloads for list items of the online book screen. download checks storage,
 * network and free space, then either asks before replacing an existing download or runs a
 * DownloadTask; the task clears any old file and record, stores a new record and queues the item
 * or selected chapters with the activity's download service. Results return as toasts through
 * mHandler and as status updates posted to the UI thread. delete removes files and record and
 * broadcasts the change for books.
 */
package com.syvorio.wowreader.bookonline.local;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.BookOnlineActivity;
import com.syvorio.wowreader.bookonline.adapter.BookListItem;
import com.syvorio.wowreader.bookonline.api.HttpUtil;
import com.syvorio.wowreader.bookonline.data.BookItem;
import com.syvorio.wowreader.bookonline.data.DataManager;
import com.syvorio.wowreader.bookonline.online.DataItemBase;
import com.syvorio.wowreader.bookonline.online.NovelItem;
import com.syvorio.wowreader.bookonline.online.NovelItem.NovelChapter;
import com.syvorio.wowreader.bookonline.util.AppConfig;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ResourceOperation {
	private static final String TAG = "wowReader.ResourceOperation";
	
	/**
	 * Must match the case handled in ResourceHandler.handleMessage, which shows msg.obj as a
	 * toast.
	 */
	private static final int MSG_DOWNLOAD = 1;
	private static final int MSG_DELETE = 2;
	
	/**
	 * Set from the context on each download or delete call and read later by DownloadTask and the
	 * listeners; the context must be a BookOnlineActivity or the cast throws.
	 */
	BookOnlineActivity activity;

	/**
	 * Kept so a second replace prompt is not opened while one is still showing.
	 */
	private AlertDialog dialog = null;
	
	/**
	 * A no-argument Handler binds to the looper of the thread constructing this object, so toasts
	 * run there.
	 */
	private Handler mHandler = new ResourceHandler(this);

	/**
	 * Reports status 0 for the item to the book store before a download task starts.
	 */
	final void notifyStatus(BookItem item){
		String type = item.getType();
		String id = item.getId();
		activity.getBookStore().notifyStatus(type, id, 0);
	}
	
	/**
	 * All failures, including a context that is not a BookOnlineActivity, are caught and printed.
	 * An empty root path only shows a toast, and a false result from checkNetworkOrPrompt ends the
	 * call with nothing more done here.
	 */
	public synchronized void download(BookListItem listItem, Context context, List chapterList, boolean startDownload){
		
		try{
			activity = (BookOnlineActivity)context;
			
			if(!"".equals(AppConfig.getRootPath())){
				if(HttpUtil.checkNetworkOrPrompt(activity)){
					if(ResourceHelper.isFreeSpaceLow()){
						ResourceHelper.showToastRes(activity, R.string.no_space_to_down);
					} else{
						BookItem item = listItem.getBook();
						// Progress 2 with no chapter selection goes through the replace dialog; a
						// selection or any other progress starts the task directly.
						if( (listItem.getProgress()==2) && (chapterList==null||chapterList.size()==0)){
							if(dialog==null||(!dialog.isShowing())){
								dialog = new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.dialog_title)).setPositiveButton(
										activity.getString(R.string.dialog_button_ok), new ReplaceConfirmListener(this, item)).setNegativeButton(
												activity.getString(R.string.dialog_button_cancel), new CancelListener(this)).create();
								dialog.setMessage(activity.getString(R.string.replace_downloaded_msg));
								dialog.show();
							}
						}else{
							notifyStatus(item);
							// startDownload becomes the task's shouldNotify flag, which controls
							// the toasts.
							new DownloadTask().start(item, chapterList, startDownload);
						}
					} // end if
				}
			}else{
				ResourceHelper.showToastRes(activity, R.string.no_media_to_download);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing for a null item or book. Without a stored record no files are removed and no
	 * broadcast is sent, though notifyItem is still called.
	 */
	public synchronized void delete(BookListItem listItem, Context context) {
		if(listItem!=null&&listItem.getBook()!=null){
			String type = listItem.getBook().getType();
			String id = listItem.getBook().getId();
			activity = (BookOnlineActivity)context;
			
			activity.getSourceHelper().notifyItem(type, id);
			
			String resourcePath = null;
			
			DownloadRecord record = LocalDataManager.getInstance().getRecord(type, id);
			if(record!=null){
				resourcePath = AppConfig.getResourceFilePath(type, record.getFileName());
				ResourceHelper.deleteFileOrDirectory(resourcePath);
				LocalDataManager.getInstance().removeRecord(type, id);
			}
			
			// resourcePath is non-null only when a record was found, so the broadcast carries the
			// path that was removed.
			if(resourcePath != null && "book".equals(type)) {
				Intent intent = new Intent("com.syvorio.wowreader.action.UPDATE_BOOKS");
				intent.putExtra("op", "delete");
				intent.putExtra("path", resourcePath);
				activity.sendBroadcast(intent);
			}
			
			Log.d(TAG, "delete ========================= " + listItem.getBook().getName());
		}
	}
	
	/**
	 * Inner AsyncTask for one download request; an AsyncTask can execute only once, so every
	 * request builds a new task.
	 */
	class DownloadTask extends AsyncTask {
		private BookItem item;
		private DownloadRecord record = null;
		private List chapterNames;
		/**
		 * Stays true for startDownload; start overwrites it with the caller's startDownload
		 * argument.
		 */
		boolean shouldNotify = true;
		
		// Gives the UI runnables access to the enclosing operation
		ResourceOperation getOwner() {
			return ResourceOperation.this;
		}
		
		/**
		 * A chapter needs downloading unless "<description>_<id>/<chapterId>.lts" exists as a
		 * regular file, so a directory at that path still counts as missing.
		 */
		private boolean needsDownload(NovelItem book, String chapterId) {
			String localPath = AppConfig.getResourceFilePath(
				"book", book.getDescription() + "_" + book.getId() + "/" + chapterId + ".lts");
			File chapterFile = new File(localPath);
			return !(chapterFile.exists() && !chapterFile.isDirectory());
		}
		
		/**
		 * Stores the chapter selection and notify flag, then runs the task; a null or empty
		 * selection queues every chapter.
		 */
		public void start(BookItem item, List chapterNames, boolean shouldNotify) {
			this.item = item;
			this.chapterNames = chapterNames;
			this.shouldNotify = shouldNotify;
			
			execute(new Integer[]{0});
		}
		
		/**
		 * Runs on the worker thread. Any existing record and its file are deleted before a new
		 * record is inserted, so a repeat request replaces the old entry. Books with a chapter
		 * count of 2 load their detail and queue chapters; every other item is queued whole.
		 * Exceptions are printed and the result is always 0.
		 */
		protected Integer downloadInBackground(Integer... params) {
			try{
				String type = item.getType();
				String id = item.getId();
				
				record = LocalDataManager.getInstance().getRecord(type, id);
				if(record!=null){
					String localPath = AppConfig.getResourceFilePath(type, record.getFileName());
					ResourceHelper.deleteFileOrDirectory(localPath);
					LocalDataManager.getInstance().removeRecord(type, id);					
				}
				
				LocalDataManager.getInstance().addRecord(type, item);
				
				String msg = null;
				
				if( type.equals("book") && item.getChapterCount()==2){
					
					// A null chapter list after this call is treated as failure: status 1 is
					// posted, an error message prepared and the new record removed again.
					DataManager.getInstance().loadDetail(item);
					
					// The cast requires chapter-count-2 books to be NovelItem instances; otherwise
					// the ClassCastException is caught below.
					NovelItem book = (NovelItem) item;
					if(book.getChapters()==null)
					{
						activity.runOnUiThread(new MarkDownloadedRunnable(this, type, id));
						msg = activity.getString(R.string.cant_get_resource_link);
						
						LocalDataManager.getInstance().removeRecord(type, id);	// delete record
						
					}
					else
					{
						activity.runOnUiThread(new MarkDownloadingRunnable(this, type, id));
						Log.d(TAG, "add chapter download task ========================  " + item.getName());
						
						List chapters = null;
						// Each selected name is matched case-insensitively against chapter seq
						// values and kept only if its file is missing; e.g. ["3","5"] with chapter
						// 3 already on disk queues only chapter 5.
						if( chapterNames!=null && chapterNames.size()>0) {
							chapters = new ArrayList();
							for(int i=0; i<chapterNames.size(); i++){
								String chapterId = (String)chapterNames.get(i);
								
								// "start" queues just the first chapter, if missing, and stops
								// reading the selection, while chapters matched before it stay
								// queued.
								if (!chapterId.equalsIgnoreCase("start")) {
									for (int j=0; j<book.getChapters().size(); j++) {
										NovelChapter chapter = (NovelChapter)book.getChapters().get(j);
										if( chapterId.equalsIgnoreCase(chapter.getSeq()) && needsDownload(book, chapter.getSeq()) ) {
											chapters.add(chapter);
										}
									}
								} else {
									NovelChapter chapter = (NovelChapter)book.getChapters().get(0);
									if( needsDownload(book, chapter.getSeq()) ) {
										chapters.add(chapter);
									}
									break;
								}
							}
						} else {
							// Without a selection every chapter is queued, including ones already
							// on disk.
							chapters = book.getChapters();
						}
						Log.w(TAG, "Downloading chapter size[" + chapters.size() + "]");
						activity.getDownloadService().addTasks(book, chapters, true);
						msg = String.format(activity.getString(R.string.add_download_msg), item.getName());
					}
					
					// msg holds either the failure text or the add message built above.
					if(shouldNotify){
						Message message = mHandler.obtainMessage(MSG_DOWNLOAD);
						message.obj = msg; 
						mHandler.sendMessage(message);
					}
				}else{
					// Items outside the chapter path are handed to the download service whole, by
					// type.
					activity.getDownloadService().addTask(type, item);
				}
				
				if(shouldNotify){
					Message message = mHandler.obtainMessage(MSG_DOWNLOAD);
					message.obj = String.format(activity.getString(R.string.add_download_msg), item.getName());
					mHandler.sendMessage(message);
					Log.d(TAG, "add download task ========================  " + item.getName());
				}
				
				// Items carrying a non-empty Dlog list have those cache entries removed once
				// queued; the cast assumes item is a DataItemBase.
				List list = ((DataItemBase)item).getDlog();
				if(list!=null&&list.size()>0){
					DataManager.getInstance().removeCache(list);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return 0;
		}
		
		/**
		 * Used by the replace dialog: chapterNames stays null on a new task and shouldNotify keeps
		 * its default of true.
		 */
		public void startDownload(BookItem item) {
			this.item = item;
			execute(new Integer[]{0});
		}
		
		/**
		 * AsyncTask entry point on the worker thread; both start methods pass an Integer[], so the
		 * cast holds.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return downloadInBackground((Integer[]) params);
		}
	}
}
