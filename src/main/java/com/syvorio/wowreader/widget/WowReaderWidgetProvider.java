/*
 * Draws a home-screen widget that shows up to seven recently read books as composed cover bitmaps,
 * and keeps it in step with the book list and storage state. The provider stores the context and
 * widget ids in onUpdate, then starts the nested service with an action and a book index. The
 * service sends these to postBookUpdate, which either posts a message to animationHandler or
 * starts a WidgetRefreshThread. updateWidgetLayout rebuilds the RemoteViews from the static
 * recent-book, storage-device and decoration-bitmap state. onUpdate must run first, because
 * widgetInitialized gates the service's setup and its onStart handling.
 */
package com.syvorio.wowreader.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.syvorio.sysprop.StorageUtils;
import com.syvorio.wowreader.R;
import com.syvorio.wowreader.update.ExtStorageInfo;
import com.syvorio.wowreader.update.StorageManager;
import com.syvorio.wowreader.ui.MovableBookShelvesActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.geometerplus.android.fbreader.SQLiteBooksDatabase;
import org.geometerplus.app.AppPaths;
import org.geometerplus.library.BookList;
import org.geometerplus.library.BookListItem;
import org.geometerplus.library.BooksDatabase;
import org.geometerplus.library.Library;
import org.geometerplus.zlibrary.ui.android.app.BitmapPool;

/**
 * Almost all state is static so that the provider instance, the nested service and the handlers,
 * which are separate objects, read and write the same values.
 */
public class WowReaderWidgetProvider extends AppWidgetProvider{

    /**
     * What handleAction posts to animationHandler for ANIMATION_WIDGET_SHOW, carrying the tapped
     * cell index as a string.
     */
    private static final int HANDLER_MSG_SHOW_ANIMATION = 1;

    /**
     * Storage message codes that handleStorageState sends to the static handler.
     */
    private static final int MSG_SDCARD_IS_MOUNTED = 11;
    private static final int MSG_SDCARD_IS_REMOVED = 12;
    private static final int MSG_SDCARD_STORAGE_FILE_CHANGED = 13;
    /**
     * Sent to animationHandler by postBookUpdate for a single-book update; any earlier pending
     * copy is removed first.
     */
    private static final int MSG_UPDATE_WIDGET_BOOKSHELF_UI =14;
	private static final int MSG_SDCARD_SWITCHING = 21;
	 
     
    //action
    private static final String ANIMATION_WIDGET_START = "UpdateWigetService.ANIMATION_WIDGET_START";
    private static final String ANIMATION_WIDGET_UPDATE = "UpdateWigetService.ANIMATION_WIDGET_UPDATE";
    private static final String ANIMATION_WIDGET_SHOW = "UpdateWigetService.ANIMATION_WIDGET_SHOW";
    private static final String WIDGET_DELETED= "UpdateWigetService.WIDGET_DELETED";
    /**
     * An external broadcast that updates the widget only when its "op" extra is "delete" and its
     * "path" extra matches a book currently shown.
     */
    private static final String ATCTION_FROM_EXTERNAL_APP_UPADTE_WOWREADER_WIDGET = "com.syvorio.wowreader.action.UPDATE_BOOKS";
    /**
     * The service broadcasts this to the provider when it starts before onUpdate has run, and
     * onReceive answers with a full forced update.
     */
    private static final String ATCTION_REPEAT_INIT_UPADTE_WIDGET = "android.appwidget.action.APPWIDGET_RESET_UPDATE";
    private static final String TAG = "wowReader.WowReaderWidgetProvider";
    /**
     * Added to the media filter in setupMediaFilter, next to the mount and removal actions.
     */
    private static final String ATCTION_MEDIA_SCANNER_FINISHED = "android.intent.action.MEDIA_SCANNER_FINISHED";
    
    private static int[] appWidgetIds;
    /**
     * Set by refreshRecentBooks. recentBooks is replaced only when the library returns a non-empty
     * root, so readers must check recentBooksCount before using it.
     */
    private static List recentBooks;
    private static BookList recentBooksRoot;
    private static int recentBooksCount;
    /**
     * Matches the "bookindex" of -1 that onUpdate sends and selects the full-update layout pair in
     * updateWidgetLayout.
     */
    private static final int FLAG_OPENBOOK_UPDATE_ALL = -1;
    /**
     * postBookUpdate checks the literal 100 and sends this value, like -1, to a
     * WidgetRefreshThread rather than the handler.
     */
    private static final int FLAG_OPENBOOK_BACK = 100;
    private static final int FLAG_OPEN_MORE_BOOK =101;

    
    /**
     * Rebuilt on each updateWidgetLayout call from recentBooks and cut to seven items, so index i
     * always pairs with bookCells entry i.
     */
    private static ArrayList displayBooks= new ArrayList();//Parse recentBooks to books which will be displayed
    
    /**
     * Seven cells in view-id order (row 0 columns 0 to 3, then row 1 columns 0 to 2). onReceive
     * reads them to match a deleted path against the books on show.
     */
    static ArrayList bookCells =  new ArrayList();

    static Context mContext;
    private AppWidgetManager appWidgetManager;
    private static ArrayList storageDevices = new ArrayList();
    
    /**
     * One toggle per layout index 0 to 6, plus slot 7 for any other index. Each update flips the
     * slot, so repeated updates of one index alternate between its two layout resources.
     */
    private static int[] layoutFlags = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * The same kind of toggle for the full-update case (index -1), switching between widget_layout
     * and widget_layout_same.
     */
    private static boolean alternateLayout = false;
    
    /**
     * Decoration bitmaps decoded in onEnabled. While bookBackground is null, composeTitledCell
     * draws neither a cover nor a title.
     */
    private static Bitmap bookBackground;
    private static Bitmap bookBridge;
    private static Bitmap bookmarkImage;

    /**
     * Set in onUpdate and cleared on WIDGET_DELETED. While it is false, the service's onCreate
     * only broadcasts a reset and onStart does nothing.
     */
    private static boolean widgetInitialized = false;
    static boolean widgetAnimating = false;
    
    /**
     * Builds a 90x105 cell. The background goes at (1,1), then the cover at (4,0), falling back to
     * the scaled default cover drawable, then the bridge at (3,0). The bookmark is drawn at x=57
     * only for index 0. No cover is drawn while the background is null.
     */
    private static Bitmap composeCell(Bitmap cover, Bitmap background, Bitmap bridge, Bitmap bookmark, int index){
        Bitmap bookCell = Bitmap.createBitmap(90, 105, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bookCell);
        if(null != background){
            c.drawBitmap(background, 1, 1, null);
            if(null != cover){
                c.drawBitmap(cover, 4, 0, null);
            }else{
                Bitmap temp = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.widget_reader_book_cover);
                Bitmap pressedBitmap = scaleToCoverSize(temp);
                c.drawBitmap(pressedBitmap, 4, 0, null);
            }
        }
        if(null != bridge){
            c.drawBitmap(bridge, 3, 0, null);
        }
        if (index == 0&&null != bookmark){
            c.drawBitmap(bookmark, 57, 0, null);
        }

        c.save(Canvas.ALL_SAVE_FLAG);
        c.restore();
        
        return bookCell;
    }
    
    /**
     * Builds a 90x105 cell for one book. It looks for "<storage
     * path>/wowResource/book/.cover/<name>.jpg" on every known device, using the name up to its
     * last dot, so "a.b.txt" becomes "a.b" and a name with no dot is used whole. It draws the
     * found cover, or the default cover with the file name written over it.
     */
    private static Bitmap composeTitledCell(String bookName, Bitmap background, Bitmap bridge, Bitmap bookmark, int index){
        
        int dotPosition = bookName.lastIndexOf('.');
        String coverName;
        if(-1 != dotPosition){
        	coverName = bookName.substring(0, dotPosition);
        }else{
        	coverName = bookName;
        }
        
        String coverPath ;
    	ArrayList<String> coverPathList = new ArrayList<String>();
        if(storageDevices != null){
        	// With zero or one device known, the list is reloaded on each call, so a device
        	// mounted since the last call can still be searched.
        	if(storageDevices.size() == 0 || storageDevices.size() == 1){
        		UpdateWigetService.loadStorageDevices();
        	}
        	if(storageDevices.size() > 0){
        		for(int ii = 0; ii < storageDevices.size(); ii ++){
        			coverPath = ((ExtStorageInfo)storageDevices.get(ii)).path
        			+"/wowResource/book/.cover/"+coverName+".jpg";
        			coverPathList.add(coverPath);
        		}
        	}
        }

        //no cover file found
        boolean noFileFlg = true;
        Bitmap pressedBitmap = null;
        try{
        	if(coverPathList.size() > 0){
        		// The first existing path wins. Each missing one decodes the default cover, so
        		// when no path exists the default cover is what gets scaled and drawn.
        		for(int idx = 0; idx < coverPathList.size(); idx ++){
        			if(new File(coverPathList.get(idx)).exists()) {
	                    noFileFlg = false;
	                    pressedBitmap = BitmapFactory.decodeFile(coverPathList.get(idx));
	                    break;
	            	} else{
	            		pressedBitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.widget_reader_book_cover);
	            	}
	        	}
        	}
        }catch(OutOfMemoryError oe) {
            Log.e(TAG, "createCoverDrawable:" + oe);

            pressedBitmap = null;
            try {
            	BitmapPool.getInstance().clearAll();
	        } catch (Exception e) {
	        	Log.e(TAG,"Exception happens when try to free all bitmaps");
	        }
            System.gc();
            System.gc();
            System.gc();
        }

        // scaleToCoverSize recycles the unscaled bitmap, so only the returned one may be drawn.
        if (pressedBitmap != null) {
        	pressedBitmap = scaleToCoverSize(pressedBitmap);
        }
        
        Bitmap bookCell = Bitmap.createBitmap(90, 105, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bookCell);
        if(null != background){
            c.drawBitmap(background, 0, 0, null);
            if(null != pressedBitmap){
                // Cover drawn 3.5 px left of the cell edge and 2 px down, over the background
                // drawn at the origin.
                c.drawBitmap(pressedBitmap, -3.5f, 2, null);
            }else{
                Bitmap temp = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.widget_reader_book_cover);
                Bitmap scaled = scaleToCoverSize(temp);
                c.drawBitmap(scaled, -3.5f, 2, null);
            }
            // The full file name, with its extension, is written 14 px high in lines of five
            // characters, 14 px apart from y=28. For example, "MobyDickWhale" (13 chars) gives
            // "MobyD", "ickWh" and "ale" at y=28, 42 and 56. A name of five characters or fewer
            // takes one line.
            if(noFileFlg && null != bookName){
            	Paint mPaint = new Paint();
            	mPaint.setTextSize(14);
            	mPaint.setStyle(Paint.Style.FILL);
            	mPaint.setARGB(255, 51, 51, 51);
            	mPaint.setShadowLayer(0.18f, 0.18f, 0.18f, Color.BLACK);
            	if(bookName.length() > 5 && bookName.length() <= 10){
            		String bookNameTrim1 = bookName.substring(0, 5);
            		String bookNameTrim2 = bookName.substring(5);
            		c.drawText(bookNameTrim1, 8, 28, mPaint);
            		c.drawText(bookNameTrim2, 8, 42, mPaint);
            	}
            	else if(bookName.length() > 10 && bookName.length() <= 15){
            		String bookNameTrim1 = bookName.substring(0, 5);
            		String bookNameTrim2 = bookName.substring(5, 10);;
            		String bookNameTrim3 = bookName.substring(10);
            		c.drawText(bookNameTrim1, 8, 28, mPaint);
            		c.drawText(bookNameTrim2, 8, 42, mPaint);
            		c.drawText(bookNameTrim3, 8, 56, mPaint);
            	}
            	else if(bookName.length() > 15 && bookName.length() <= 20){
            		String bookNameTrim1 = bookName.substring(0, 5);
            		String bookNameTrim2 = bookName.substring(5, 10);;
            		String bookNameTrim3 = bookName.substring(10, 15);
            		String bookNameTrim4 = bookName.substring(15);
            		c.drawText(bookNameTrim1, 8, 28, mPaint);
            		c.drawText(bookNameTrim2, 8, 42, mPaint);
            		c.drawText(bookNameTrim3, 8, 56, mPaint);
            		c.drawText(bookNameTrim4, 8, 70, mPaint);
            	}
            	else if(bookName.length() > 20){
            		String bookNameTrim1 = bookName.substring(0, 5);
            		String bookNameTrim2 = bookName.substring(5, 10);;
            		String bookNameTrim3 = bookName.substring(10, 15);
            		String bookNameTrim4 = bookName.substring(15, 20);
            		c.drawText(bookNameTrim1, 8, 28, mPaint);
            		c.drawText(bookNameTrim2, 8, 42, mPaint);
            		c.drawText(bookNameTrim3, 8, 56, mPaint);
            		c.drawText(bookNameTrim4, 8, 70, mPaint);
            		c.drawText("...", 8, 84, mPaint);
            	}else{
            		c.drawText(bookName, 8, 28, mPaint);
            	}
            }
        }
        if(null != bridge){
            c.drawBitmap(bridge, -1, 0, null);
        }
        // Only the first cell, the most recent book, gets the bookmark overlay.
        if (index == 0&&null != bookmark){
            c.drawBitmap(bookmark, 57, 0, null);
        }
        c.save(Canvas.ALL_SAVE_FLAG);
        c.restore();
        
        return bookCell;
    }
    
    /**
     * Same cover lookup as composeTitledCell, but returns the scaled bitmap itself. It returns
     * null when no device is known or decoding ran out of memory, and the scaled default cover
     * when no candidate file exists.
     */
    private static Bitmap loadCoverBitmap(String bookName){
    	int dotPosition = bookName.lastIndexOf('.');
        String coverName;
        if(-1 != dotPosition){
        	coverName = bookName.substring(0, dotPosition);
        }else{
        	coverName = bookName;
        }
        
        String coverPath ;
    	ArrayList<String> coverPathList = new ArrayList<String>();
        if(storageDevices != null){
        	if(storageDevices.size() == 0 || storageDevices.size() == 1){
        		UpdateWigetService.loadStorageDevices();
        	}
        	if(storageDevices.size() > 0){
        		for(int ii = 0; ii < storageDevices.size(); ii ++){
        			coverPath = ((ExtStorageInfo)storageDevices.get(ii)).path
        			+"/wowResource/book/.cover/"+coverName+".jpg";
        			coverPathList.add(coverPath);
        		}
        	}
        }

        Bitmap pressedBitmap = null;
        try{
        	if(coverPathList.size() > 0){
        		for(int idx = 0; idx < coverPathList.size(); idx ++){
        			if(new File(coverPathList.get(idx)).exists()) {
	                    pressedBitmap = BitmapFactory.decodeFile(coverPathList.get(idx));
	                    break;
	            	} else{
	            		pressedBitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.widget_reader_book_cover);
	            	}
	        	}
        	}
        }catch(OutOfMemoryError oe) {
            Log.e(TAG, "createCoverDrawable:" + oe);
            try {
            	BitmapPool.getInstance().clearAll();
	        } catch (Exception e) {
	        	Log.e(TAG,"Exception happens when try to free all bitmaps");
	        }
            System.gc();
            System.gc();
            pressedBitmap = null;
            System.gc();
        }

        if (pressedBitmap != null) {
        	pressedBitmap = scaleToCoverSize(pressedBitmap);
        }
        
        return pressedBitmap;
    }
    
    /**
     * Returns true as soon as one device holds "<path>/wowResource/book/.cover/<name without
     * extension>.jpg". It returns false when none does or no device is known.
     */
    private static boolean hasCoverFile(String bookName){
    	int dotPosition = bookName.lastIndexOf('.');
        String coverName;
        if(-1 != dotPosition){
        	coverName = bookName.substring(0, dotPosition);
        }else{
        	coverName = bookName;
        }
        
        String coverPath ;
    	ArrayList<String> coverPathList = new ArrayList<String>();
        if(storageDevices != null){
        	if(storageDevices.size() == 0 || storageDevices.size() == 1){
        		UpdateWigetService.loadStorageDevices();
        	}
        	if(storageDevices.size() > 0){
        		for(int ii = 0; ii < storageDevices.size(); ii ++){
        			coverPath = ((ExtStorageInfo)storageDevices.get(ii)).path
        			+"/wowResource/book/.cover/"+coverName+".jpg";
        			coverPathList.add(coverPath);
        		}
        	}
        }

        if(coverPathList.size() > 0){
    		for(int idx = 0; idx < coverPathList.size(); idx ++){
    			if(new File(coverPathList.get(idx)).exists()) {
    			 return true ;
            	}
        	}
    		return false;
    	}
        return false;
    }
    
    /**
     * scale bitmap to adapt the book cover
     */
    private static Bitmap scaleToCoverSize(Bitmap bitmap) {
    	// Scales to exactly 80x105 regardless of aspect ratio. For example, a 160x210 cover gives
    	// scale 0.5 x 0.5, and a 160x105 cover gives 0.5 x 1.0. The input bitmap is recycled unless
    	// it is already 80x105 (createBitmap then returns it), so callers must use only the returned one.
    	Matrix matrix = new Matrix();
    	float scaleWidth = 80 / (float)bitmap.getWidth();
        float scaleHeight = 105 / (float)bitmap.getHeight();
        matrix.setScale(scaleWidth, scaleHeight);
        Bitmap bitmapTemp = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(), 
        		matrix,true);
        if (bitmapTemp != bitmap) bitmap.recycle();
        bitmap = bitmapTemp;
        return bitmap;
    }
    
    
    /**
     * Synchronized on the class so that concurrent refreshes don't interleave the root, list and
     * count. The count falls to 0 whenever the library gives a null or childless root.
     */
    synchronized static void refreshRecentBooks(){
        recentBooksRoot = Library.getInstance().refreshRecentBooks();
        if (recentBooksRoot != null && recentBooksRoot.hasChildren()) {
        	recentBooks = recentBooksRoot.items();
        	if(recentBooks != null ){
        		recentBooksCount = recentBooks.size();
        		if(recentBooksCount < 0 ){
        			recentBooksCount = 0;	
        		} 
        	}else{
        		recentBooksCount = 0;
        	}
        } else {
        	recentBooksCount = 0;
        }
        
        Log.i(TAG, "refreshRecentBooks  mRecentBooksCount[" + recentBooksCount +"]");
    }

    /**
     * Gets the storage messages from handleStorageState. Static, so the service's static methods
     * can post to it without a provider instance.
     */
    static Handler handler = new SdCardStatusHandler();
    
    /**
     * Ids collected across onUpdate calls without duplicates and cleared only on WIDGET_DELETED.
     * Each updateWidgetLayout pushes the same RemoteViews to all of them.
     */
    private static List<Integer> widgetIds = new ArrayList<Integer>();
    /**
     * Started-only service (onBind returns null) that does the widget work. It keeps a storage
     * controller and a media receiver registration, and routes actions to postBookUpdate or to
     * animationHandler.
     */
    public static class UpdateWigetService extends Service {

        /**
         * Created in onCreate only after widgetInitialized is true. postBookUpdate and
         * handleAction use it without a null check, so they depend on that setup having run.
         */
        static Handler animationHandler;
        /**
         * Set by registerWidgetIds to the provider's context, not the service's. It is used for
         * resources, toasts and RemoteViews.
         */
        static Context mContext;
        /**
         * Lets onStart call onCreate again when the first onCreate ran before the widget was
         * initialized and so skipped setup.
         */
        private static boolean serviceCreated = false;

        /**
         * sdCardReady lets a "no storage" state send MSG_SDCARD_IS_REMOVED only once after storage
         * was usable. storageMissing records that no device is present.
         */
        private static boolean sdCardReady = false;
        private static boolean storageMissing = false;


        private static void showToast(int StringResId){
            String countDown = mContext.getText(StringResId).toString();
            Toast toast = Toast.makeText(mContext, countDown, Toast.LENGTH_SHORT);
            toast.show();
        }
        
        /**
         * Indexes -1 (full update) and 100 (back from reading) start a WidgetRefreshThread. Any
         * other index replaces the pending MSG_UPDATE_WIDGET_BOOKSHELF_UI message, so a burst of
         * updates leaves only the latest index queued.
         */
        static void postBookUpdate(int bookIndex){
        	if (bookIndex != -1 && bookIndex != 100) {
                 animationHandler.removeMessages(MSG_UPDATE_WIDGET_BOOKSHELF_UI);
                 Message msg = animationHandler.obtainMessage( MSG_UPDATE_WIDGET_BOOKSHELF_UI,String.valueOf(bookIndex));
                 animationHandler.sendMessage(msg);
            }else{
                 final int bi = bookIndex;
                 new WidgetRefreshThread(bi).start();
            }
        }

        private static int layoutIndex = 0;
        /**
         * Picks the layout resource for idx, configures the "more" button and up to seven book
         * cells, and pushes the result to every registered widget id. Calling it three times with
         * idx 2 gives widget_layout0_2, widget_layout0_2_1, then widget_layout0_2 again. Any idx
         * other than -1 to 6, such as 100, uses slot 7. mContext must already be set.
         */
        static void updateWidgetLayout(int idx){
        	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
        	RemoteViews updateViews = null;
        	layoutIndex = idx;
        	Log.i(TAG, "layoutIdx: "+ layoutIndex);
	        if(layoutIndex == FLAG_OPENBOOK_UPDATE_ALL){
            	if(alternateLayout){
            		updateViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout_same);
	            	alternateLayout = false;
            	}
            	else{
            		updateViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout);
	            	alternateLayout = true;
            	}
            	layoutIndex = 0;
            }
        	else if (layoutIndex == 0){
            	if(layoutFlags[0] == 0){
        			updateViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout0_0);
        			layoutFlags[0] = 1;
        		}
            	else{
        			updateViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout0_0_1);
        			layoutFlags[0] = 0;
            	}
            	layoutIndex = 0;
            }
            else if (layoutIndex == 1){
            	if(layoutFlags[1] == 0){
        			updateViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout0_1);
        			layoutFlags[1] = 1;
            	}
            	else{
        			updateViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout0_1_1);
        			layoutFlags[1] = 0;
            	}
            	layoutIndex = 0;
            }
            else if (layoutIndex == 2){
            	if(layoutFlags[2] == 0){
        			updateViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout0_2);
        			layoutFlags[2] = 1;
            	}
            	else{
        			updateViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout0_2_1);
        			layoutFlags[2] = 0;
            	}
            	layoutIndex = 0;
            }
            else if (layoutIndex == 3){
            	if(layoutFlags[3] == 0){
        			updateViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout0_3);
        			layoutFlags[3] = 1;
            	}
            	else{
        			updateViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout0_3_1);
        			layoutFlags[3] = 0;
            	}
            	layoutIndex = 0;
            }
            else if (layoutIndex == 4){
            	if(layoutFlags[4] == 0){
        			updateViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout1_0);
        			layoutFlags[4] = 1;
            	}
            	else{
        			updateViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout1_0_1);
        			layoutFlags[4] = 0;
            	}
            	layoutIndex = 0;
            }
            else if (layoutIndex == 5){
            	if(layoutFlags[5] == 0){
        			updateViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout1_1);
        			layoutFlags[5] = 1;
            	}
            	else{
        			updateViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout1_1_1);
        			layoutFlags[5] = 0;
            	}
            	layoutIndex = 0;
            }
            else if (layoutIndex == 6){
            	if(layoutFlags[6] == 0){
        			updateViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout1_2);
        			layoutFlags[6] = 1;
            	}
            	else{
        			updateViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout1_2_1);
        			layoutFlags[6] = 0;
            	}
            	layoutIndex = 0;
            }
	        else{
            	if(layoutFlags[7] == 0){
        			updateViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout_another);
        			layoutFlags[7] = 1;
            	}
            	else{
        			updateViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout_another_same);
        			layoutFlags[7] = 0;
            	}
            }

            // The "more" button opens MovableBookShelvesActivity as a launcher-style main intent,
            // whether or not any books are shown.
            updateViews.setViewVisibility(R.id.book_more, View.VISIBLE);
            updateViews.setImageViewResource(R.id.book_more, R.drawable.widget_reader_more);

            Intent shelfIntent = new Intent();
            shelfIntent.setFlags( Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            shelfIntent.setAction(Intent.ACTION_MAIN);
            shelfIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            shelfIntent.setClass(mContext, MovableBookShelvesActivity.class);
            PendingIntent shelfPendingIntent = PendingIntent.getActivity(mContext, 0, shelfIntent, 0);
            updateViews.setOnClickPendingIntent(R.id.book_more, shelfPendingIntent);

        	// With no recent books, the widgets get the layout with only the "more" button set,
        	// and no cells are filled or wired.
        	if(recentBooksCount == 0){
        		for (int widgetId : widgetIds){
        			appWidgetManager.updateAppWidget(widgetId, updateViews);
        		}
        	} else {
                // Clearing first makes the copy below run on every call, so displayBooks always
                // mirrors the current recentBooks.
                displayBooks.clear();
                if(displayBooks.size() == 0){
                	for (Iterator i = recentBooks.iterator(); i.hasNext();) {
                        Object book = i.next();
                        displayBooks.add((BookListItem) book);
                    }
                }
                
                // keep at most seven books
                for(int idx2 = 0; idx2 < displayBooks.size(); idx2++){
                	if(idx2 > 6){
                		displayBooks.remove(idx2);
                		idx2--;
                	}
                }

                // Fresh WidgetBookItem objects on each call, so a cell beyond the displayed books
                // holds no book from an earlier update.
                bookCells.clear();
            	if(bookCells.size() == 0){
            		bookCells.add(new WidgetBookItem(R.id.cover_name_0_0, R.id.book_cover_0_0));
                    bookCells.add(new WidgetBookItem(R.id.cover_name_0_1, R.id.book_cover_0_1));
                    bookCells.add(new WidgetBookItem(R.id.cover_name_0_2, R.id.book_cover_0_2));
                    bookCells.add(new WidgetBookItem(R.id.cover_name_0_3, R.id.book_cover_0_3));
                    bookCells.add(new WidgetBookItem(R.id.cover_name_1_0, R.id.book_cover_1_0));
                    bookCells.add(new WidgetBookItem(R.id.cover_name_1_1, R.id.book_cover_1_1));
                    bookCells.add(new WidgetBookItem(R.id.cover_name_1_2, R.id.book_cover_1_2));
            	}

                if(displayBooks.size() > 0){
                    int recentBookSize = displayBooks.size();
                    Log.i("recentBookSize:",""+ recentBookSize);

                    // Cell i records its book and physical short name, hides the view whose id
                    // getWidth returns, and shows the composed cover bitmap in the view whose id
                    // getHeight returns.
                    for(int i = 0 ; i < recentBookSize; i++){

                        ((WidgetBookItem) bookCells.get(i)).setBook(((BookListItem) displayBooks.get(i)).book);
                        ((WidgetBookItem) bookCells.get(i)).setName(((BookListItem) displayBooks.get(i)).book.file.getPhysicalFile().getShortName());

                        Bitmap widgetBook = composeTitledCell(
                                ((BookListItem) displayBooks.get(i)).book.file.getShortName(),
                                bookBackground,
                                bookBridge,
                                bookmarkImage, i);
                        updateViews.setViewVisibility(((WidgetBookItem) bookCells.get(i)).getWidth(), View.GONE);
                        updateViews.setViewVisibility(((WidgetBookItem) bookCells.get(i)).getHeight(), View.VISIBLE);
                        updateViews.setImageViewBitmap(((WidgetBookItem) bookCells.get(i)).getHeight(),widgetBook);
                    }
                }

                // All seven cells get a click intent, including empty ones. A tap restarts the
                // service with ANIMATION_WIDGET_SHOW and the cell index, which onStart passes to
                // handleAction.
                for(int j = 0 ; j < bookCells.size(); j++){

                    Log.i(TAG,"widgetBook bookname " + ((WidgetBookItem) bookCells.get(j)).getName());
                    Intent intent = new Intent(mContext, UpdateWigetService.class)
                           .setAction(ANIMATION_WIDGET_SHOW)
                            .putExtra("bookindex",j);
                    // One request code per cell: intents that differ only in extras would
                    // otherwise share one PendingIntent, and every cell would open book 0.
                    PendingIntent pIntent2 = PendingIntent.getService(mContext,
                            j,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    updateViews.setOnClickPendingIntent(((WidgetBookItem) bookCells.get(j)).getHeight(), pIntent2);
                }
                
        		for (int widgetId : widgetIds){
        			appWidgetManager.updateAppWidget(widgetId, updateViews);
        		}
            }
        }


        /**
         * Stores the context used by the service's static methods and appends each id not already
         * present. Repeated onUpdate calls with the same ids leave the list unchanged.
         */
        private static void registerWidgetIds(int[] appWidgetIds, Context c) {
        	mContext = c;
            for (int widgetId : appWidgetIds) {
                if (!widgetIds.contains(widgetId)) {
                    widgetIds.add(widgetId);
                }
            }
        }

        private static IntentFilter mediaFilter; 
        private static StorageManager storageController = null;

        /**
         * Needs storageController to be set. Single-card devices listen for the platform mount and
         * bad-removal actions, and multi-card devices for the StorageUtils external-media actions.
         * The "file" scheme is needed because these media broadcasts carry file: URIs, and a
         * filter with no data scheme does not match intents that have data.
         */
        private static void setupMediaFilter() {
            //mount state
            if (!storageController .isMultiCards()) {
            	mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            	mediaFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            }else{
            	mediaFilter = new IntentFilter(StorageUtils.ACTION_MEDIA_EXT_MOUNTED);
                mediaFilter.addAction(StorageUtils.ACTION_MEDIA_EXT_BAD_REMOVAL);
            }
            mediaFilter.addAction(ATCTION_MEDIA_SCANNER_FINISHED);
            mediaFilter.addDataScheme("file");
        }
        /**
         * Synchronized on the service instance. A delete resets the shared flags and the id list
         * before stopping the service. A show replaces any queued show message with one for the
         * new index. Unknown actions fall through with no effect.
         */
        final synchronized void handleAction(String action, int animationBookIndex){
        	
            if (ANIMATION_WIDGET_START.equals(action) || ANIMATION_WIDGET_UPDATE.equals(action) ) {
                 postBookUpdate(animationBookIndex);
            }else if(WIDGET_DELETED.equals(action)){
            	 Log.i(TAG,"WIDGET_DELETED");
                 widgetInitialized = false;
                 widgetAnimating = false;
                 widgetIds.clear();
                 stopSelf();
            }else if(ANIMATION_WIDGET_SHOW.equals(action)){
            	animationHandler.removeMessages(HANDLER_MSG_SHOW_ANIMATION);
                Message msg = animationHandler.obtainMessage( HANDLER_MSG_SHOW_ANIMATION,String.valueOf(animationBookIndex));
                animationHandler.sendMessage(msg);
        	}
            return;
        }
        
        /**
         * Shows a short toast only when exactly one storage device is loaded. The label starts
         * with "SD" for type 0, "USB" for type 1, or nothing otherwise, followed by the
         * storage_label string, the device name and ":) ", and is put into
         * change_default_storage_info.
         */
        static void showDefaultStorageToast(Context context){
        	String strDev = "";
        	loadStorageDevices();
        	if (storageDevices.size() != 1) {
				Log.v(TAG, "there is more than 1 storage dev!");
				return;
			}
        	ExtStorageInfo storage = (ExtStorageInfo)storageDevices.get(0);
			if(null == storage) return;
			if (0 == storage.type) {
				strDev = "SD";
			}else if (1 == storage.type) {
				strDev = "USB";
			} 
			strDev = strDev+context.getResources().getString(R.string.storage_label)+storage.name+":) ";
			String msg = mContext.getString(R.string.change_default_storage_info, strDev);
			Toast toast = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.setText(msg);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.show();
        }
        /**
         * Rebuilds storageDevices while holding its lock. Multi-card devices split
         * StorageUtils.getVolumeList() on ':' and keep only volumes whose state is "mounted". Any
         * exception empties the list. On a single-card device a status other than 4 adds one entry
         * named "C" at the sdcard path.
         */
        private static void loadStorageDevices() {
    		synchronized(storageDevices) {
    			storageDevices.clear();
    			if(storageController.isMultiCards()){ //multi cards
    				try {
    					String[] volumeNameList = StorageUtils.getVolumeList().split(":");
    					for (int i=0; i<volumeNameList.length; ++i){
    						ExtStorageInfo extStorage = new ExtStorageInfo();
    						extStorage.name = volumeNameList[i];
    						extStorage.path = StorageUtils.getPathOf(volumeNameList[i]);
    						extStorage.label = StorageUtils.getStateOf(volumeNameList[i]);
    						
    						// Volumes reported as "udisk" get type 1 and all others type 0, which
    						// showDefaultStorageToast turns into "USB" or "SD".
    						if ("udisk".equalsIgnoreCase(StorageUtils.getTypeOf(volumeNameList[i]))){
    	            			extStorage.type = 1;
    	            		}else{
    	            			extStorage.type = 0;
    	            		}
    						Log.v(TAG, new StringBuilder("dev[").append(i).append("]name[")
    								.append(extStorage.name).append("]path[").append(extStorage.path).append("]state[")
    								.append(extStorage.label).append("]").toString());
    						String bp = StorageUtils.getBindPath();
    						// A volume is primary when its path matches the bind path, ignoring
    						// case.
    						if (extStorage.path.equalsIgnoreCase(bp)){
    	            			extStorage.primary = 1;
    	            		}
    	            		else{
    	            			extStorage.primary = 0;
    	            		}
    						if ("mounted".equalsIgnoreCase(extStorage.label)){//only mounted devices are kept
    	    					storageDevices.add(extStorage);
    	            		}
    					}
    				}catch(Exception ex) {
    					Log.e(TAG, "Exception happens:"+ ex);
    					storageDevices.clear();
    				}
    			}else{ //single card
    				Log.v(TAG, "setupExternalStorageInfo: single cards!");
    				int currentStorageStatus = storageController.getStorageDevStatus();
    				if (currentStorageStatus != 4){ // 4 means no storage device
    					ExtStorageInfo extStorage = new ExtStorageInfo();
    					extStorage.name = "C";
    					extStorage.path = AppPaths.getSdcardPath();
    					extStorage.label = "mounted";
    					extStorage.type = 0;
    					storageDevices.add(extStorage);
    				}
    				return;
    			}
    		}
        }
    	/**
    	 * Maps the controller's status code to flags and handler messages. 0 and 1 report mounted,
    	 * and 1 first creates the book directory. 2 reloads devices, 3 reports switching, and 4
    	 * reports removal. For example, the sequence 0, 4, 4 sends MOUNTED, then REMOVED, then
    	 * nothing, because the first 4 clears sdCardReady.
    	 */
    	private static void handleStorageState() {
			int currentStorageStatus = storageController.getStorageDevStatus();
            switch (currentStorageStatus){
			case 0:{
				Log.v(TAG, "valid,hide storage dialog if ...");
                handler.sendEmptyMessage(MSG_SDCARD_IS_MOUNTED);
                sdCardReady = true;
				storageMissing = false;
				break;
			}
			case 1:{
				Log.v(TAG, "valid,init book directory");
				storageController.initBookDirectory();
				sdCardReady = true;
				handler.sendEmptyMessage(MSG_SDCARD_IS_MOUNTED);
				break;
			}
			case 2:{
				Log.v(TAG, "show storage dialog!!!!!!!");
				sdCardReady = true;
				loadStorageDevices();
				break;
			}
			case 3:{
				Log.v(TAG, "change storage silently");
				sdCardReady = true;
	            handler.sendEmptyMessage(MSG_SDCARD_SWITCHING);
				break;
			}
			case 4:{
				Log.v(TAG, "there is no storage dev");
				Log.v(TAG, "mIsSDCardOk" + sdCardReady);
		
				if(sdCardReady)
					handler.sendEmptyMessage(MSG_SDCARD_IS_REMOVED);
		
				sdCardReady = false;
				storageMissing = true;
				break;
			}
			default:{
				Log.v(TAG, "unknow dev status");
				break;
			}
			}
		}
        
        /**
         * Entry point used by onCreate, and at present only a wrapper around handleStorageState.
         */
        static void checkStorage() {
        		 handleStorageState();
        }
        
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        /*
        * Once the widget is initialized: get the storage controller,
        * build the storage intent filter, check the storage state and
        * create the animation handler.
        * */
        @Override
        public void onCreate() {
            Log.i(TAG,"UpdateWigetService onCreate");
            super.onCreate();
            // Before onUpdate has run, the service only asks the provider to force an update. That
            // onUpdate sets widgetInitialized and starts the service again, and onStart then calls
            // onCreate because serviceCreated is still false.
            if (!widgetInitialized){
                sendBroadcast(new Intent(this, WowReaderWidgetProvider.class)
                .setAction(ATCTION_REPEAT_INIT_UPADTE_WIDGET));
            }
            else{
                serviceCreated = true;
                // Uses mContext, so registerWidgetIds must have run. The filter has to exist
                // before onStart registers mediaReceiver with it.
                storageController = StorageManager.getInstance(mContext, mContext.getContentResolver());
                setupMediaFilter();
                checkStorage();
           //Creating a Handler 
	            try {
	            	// If creating the handler throws, a long toast shows the message and
	            	// animationHandler keeps whatever value it had before.
	            	animationHandler = new WidgetUpdateHandler(this);
	           	} catch (Exception e) {
	               Toast.makeText(getApplicationContext(), "AnimationWidget [" + e.getMessage()+ "]", Toast.LENGTH_LONG)
	               .show();
	           	}
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Pairs with the registerReceiver call made in onStart.
            unregisterReceiver(mediaReceiver);
        }

        /**
         * if service was not created, create it
         *
         * */
        @Override
        public void onStart(Intent intent, int startId) {
            super.onStart(intent,startId);
            Log.i(TAG,"UpdateWigetService onStart");

            // Nothing is handled until the provider's onUpdate has set widgetInitialized.
            if (widgetInitialized){
                if(!serviceCreated){
                    onCreate();
                }
                
                registerReceiver(mediaReceiver, mediaFilter);
                String action = intent.getAction();
                // START and SHOW read "bookindex" from the extras. getInt yields 0 when the key is
                // absent. Other actions, apart from the two below, are ignored.
                if (action.equals(ANIMATION_WIDGET_START) || action.equals(ANIMATION_WIDGET_SHOW)) {
                    Bundle bundle = intent.getExtras();
                    int bookIndex= bundle.getInt("bookindex");
                    
                    Log.i(TAG, "book index: "+ bookIndex);                    
                    
                    handleAction(action, bookIndex);
                } else if (action.equals("COM.UPDATE.WIDGETBOOK")){
                	
                    // Returning from the reader sends index 100, so postBookUpdate uses a
                    // WidgetRefreshThread.
                    postBookUpdate(FLAG_OPENBOOK_BACK);
                } else if(action.equals(WIDGET_DELETED)){
                    handleAction(action, -1);
                }
            }
        }


        @Override
        public boolean onUnbind(Intent intent) {
            return super.onUnbind(intent);
        }
    }

    /**
     * One receiver shared by every service instance, registered in onStart and unregistered in
     * onDestroy.
     */
    private static BroadcastReceiver mediaReceiver = new MediaStateReceiver();

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.i(TAG, "onDeleted");

        context.startService(new Intent(context, WowReaderWidgetProvider.UpdateWigetService.class)
                .setAction(WIDGET_DELETED).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

    }

    @Override
    public void onDisabled(Context context) {
        Log.i(TAG, "onDisabled");
    }

    @Override
    public void onEnabled(Context context) {
        Log.i(TAG, "onEnabled");
		if(BooksDatabase.getInstance() == null){
            new SQLiteBooksDatabase(context,"widget");
		}
        bookBackground = BitmapFactory.decodeResource(context.getResources(),R.drawable.widget_book_bg);
        bookBridge = BitmapFactory.decodeResource(context.getResources(),R.drawable.widget_book_bridge);
        bookmarkImage = BitmapFactory.decodeResource(context.getResources(),R.drawable.widget_bookshelf_bookmark);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        boolean updateWidget = false;
        // Only the reset broadcast and the external update action get extra handling here.
        // super.onReceive still runs for all actions, so the standard widget callbacks are still
        // dispatched.
        if (action.equals(ATCTION_REPEAT_INIT_UPADTE_WIDGET) || action.equals(ATCTION_FROM_EXTERNAL_APP_UPADTE_WOWREADER_WIDGET)){
            //force update
       	
        	Log.i(TAG,"UPADTE_WOWREADER_WIDGET");
        	
        	if ( action.equals(ATCTION_FROM_EXTERNAL_APP_UPADTE_WOWREADER_WIDGET) ) {
        	    //判断key值
        		if (intent.getStringExtra("op") != null &&
        			intent.getStringExtra("path") != null &&
        			intent.getStringExtra("op").equals("delete")){ 
        			// Compares the deleted path with the book file of each displayed cell,
        			// checking only as many cells as displayBooks holds. Any other "op" value, or
        			// a path not on show, causes no update.
        			if(bookCells != null && bookCells.size() > 0 && displayBooks != null && displayBooks.size() > 0){
        				for(int idx = 0; idx < displayBooks.size(); idx ++){
            				if(((WidgetBookItem)bookCells.get(idx)).getBook().file.getPath().equals(intent.getStringExtra("path"))){
                    			Log.i(TAG, "Update books[" + intent.getStringExtra("path")+ "]");
            					updateWidget = true;
            					break ;            			
            				}
            			}
        			}
        		}
        	}else{
        		updateWidget = true;
        	}
        	// A forced update reloads the bitmaps and runs onUpdate with every id this provider
        	// currently has.
        	if(updateWidget){
        		 AppWidgetManager m = AppWidgetManager.getInstance(context);
        		 onEnabled(context);
        		 ComponentName cn = new ComponentName(context, WowReaderWidgetProvider.class);	 
        		 onUpdate(context, m , m.getAppWidgetIds(cn));
        	}
        }

        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, final AppWidgetManager appWidgetManager, final int[]  aWidgetIds) {
        Log.i(TAG, "onUpdate");
        
        mContext = context;
        this.appWidgetManager = appWidgetManager;
        appWidgetIds = aWidgetIds;
        if(BooksDatabase.getInstance() == null){
                new SQLiteBooksDatabase(context,"widget");
        }
		
        widgetInitialized = true;
        int [] aids = aWidgetIds;
        if (aids==null){
             aids = appWidgetManager.getAppWidgetIds(
                      new ComponentName(context,WowReaderWidgetProvider.class)
                         );
        }
        UpdateWigetService.registerWidgetIds(aids, mContext);

        // Index -1 makes postBookUpdate start a WidgetRefreshThread for a full update.
        context.startService(new Intent(context, WowReaderWidgetProvider.UpdateWigetService.class)
                .setAction(ANIMATION_WIDGET_START)
                .putExtra("bookindex", -1) );

    }
}
