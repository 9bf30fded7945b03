package com.syvorio.wowreader.bookonline.api;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.BaseExpandableListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

import com.syvorio.wowreader.bookonline.adapter.BaseBookAdapter;
import com.syvorio.wowreader.bookonline.adapter.ListItem;
import com.syvorio.wowreader.bookonline.util.AppConfig;

/**
 * Downloads list thumbnails on a background thread.
 * The start methods do not queue work: they return immediately and stop
 * the download loop that was running before.
 */
public class ThumbnailDownloader{

    private final static String TAG = "ThumbnailDownloader";
    private final static String FILE_SUFFIX = ".part";
    
    /**
     * 2048-byte copy buffer (1<<11), shared by every download; only the worker thread calls
     * loadThumbnail, so one download uses it at a time.
     */
    private final static int BUFFER_SIZE = (1<<11);
    /**
     * Used as the connection timeout in the constructor: 2 * 1000 = 2000 ms to set up a
     * connection.
     */
    private final static int SO_TIMEOUT = 2 * 1000; // connection timeout in ms
    
    /**
     * True: the worker walks currentList. False: it walks every adapter in thumbList.
     */
    private boolean singleMode = true;
    private boolean quitRequested = false;
    private boolean taskPending = false;
    /**
     * Every start method, reset and quit clear this so the worker's inner loops stop after the
     * item in progress; the worker sets it again when it takes a new task.
     */
    private boolean loopActive = true;
    
    private final byte[] buffer = new byte[BUFFER_SIZE];
    
    List<?> thumbList = null;
    BaseBookAdapter currentList = null;
    BaseExpandableListAdapter adapter; // if null, the list update notification is skipped
    
    /**
     * Handler() binds to the looper of the constructing thread, so the downloader must be built on
     * a looper thread (normally the UI thread) for the adapter refresh to run there.
     */
    Handler handler = new ThumbnailHandler(this);
    
    private static final int MSG_UPDATE_THUMB = 0;
    
    private final ThumbnailDownloader.ThumbnailThread worker;
    
    private final DefaultHttpClient httpClient = new DefaultHttpClient(); // used by the worker thread only, one request at a time
    
    public ThumbnailDownloader(){
        HttpParams params = new BasicHttpParams();
        params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, SO_TIMEOUT);
        params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, SO_TIMEOUT);
        httpClient.setParams(params);
        // The single worker is started here and lives until quit; priority is lowest so downloads
        // yield to the UI.
        worker = new ThumbnailThread();
        worker.setName(TAG);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }
    
    /**
     * Updates the matching list item once its thumbnail has been downloaded.
     * @param bookAdapter Adapter
     * @param position position of the list item
     * @param expandableListAdapter ExpandableListAdapter
     */
    private void postThumbUpdate(BaseBookAdapter bookAdapter, int position, BaseExpandableListAdapter expandableListAdapter){
        Log.v(TAG, "[sending] message");
        Message msg = Message.obtain();
        msg.what = MSG_UPDATE_THUMB;
        msg.obj = bookAdapter;
        msg.arg1 = position;
        handler.sendMessage(msg);
    }
    
    /**
     * Downloads the url into the thumbnail cache file.
     * @param url thumbnail url
     * @return boolean false if the download failed
     */
    private boolean loadThumbnail(String url) {
        Log.v(TAG, "[loading] thumbnail based on thumbnail url");
        String thumbPath = AppConfig.getImageTempDir()+ "/"+ URLEncoder.encode(url);
        File thumbFile = new File(thumbPath);
        // An existing file is a cache hit and no request is made; a directory at that path is
        // deleted so the file can be written.
        if(thumbFile.exists()){
            if(!thumbFile.isDirectory()){ // validity check
                thumbFile.setLastModified(System.currentTimeMillis());// refresh the timestamp
                Log.v(TAG, "return true");
                return true;
            }else{
                thumbFile.delete();
            }
        }
        
        
        InputStream is = null;
        FileOutputStream fos = null;
        // Bytes go to a ".part" file and are renamed only after the whole body is read, so an
        // interrupted download leaves no file under the final name.
        File dstFile = new File(thumbPath+FILE_SUFFIX);
        try {
            Log.v(TAG, "[downloading] begin");
            HttpGet request = new HttpGet(url );
            final HttpResponse response = httpClient.execute(request);
            is = response.getEntity().getContent();
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                Log.e(TAG, "Download thumb[" + url + "] failed!");
                return false;
            }
            
            fos = new FileOutputStream(dstFile);
            while (true) {
                final int read = is.read(buffer);
                if (read == -1)
                    break;
                fos.write(buffer,0, read);
            }
            Log.v(TAG, "[downloading] end");
            
            if (dstFile.renameTo(new File(thumbPath))) {
                return true;
            } else {
                Log.e(TAG, "rename thumb[" + url + "] failed!");
            }
            
        }catch (Exception e) {
            Log.e(TAG, "Download thumb[" + url + "] failed!");
            return false;
        }finally{
            if (fos != null) 
                try {fos.close(); } catch (Exception e){}
            if (is != null) 
                try { is.close(); } catch (IOException e) {}
        }
        return true;
    }

    /**
     * Starts downloading the thumbnails of one list.
     * @param list list whose thumbnails are downloaded
     */
    public synchronized void startLoadItems(BaseBookAdapter list) {
        singleMode = true;
        loopActive = false;         // stops the running download loop
        currentList = list;
        thumbList = null;
        // The worker checks taskPending under this same monitor before waiting, so setting it here
        // and notifying cannot be missed between its check and its wait.
        synchronized (worker) {
            taskPending = true;
            worker.notify();
        }
    }

    /**
     * Starts downloading the thumbnails of one list; the ExpandableListAdapter is notified to refresh the whole list.
     * @param list list whose thumbnails are downloaded
     * @param expandableListAdapter  ExpandableListAdapter
     */
    public synchronized void startLoadItemsWithAdapter(BaseBookAdapter list, BaseExpandableListAdapter expandableListAdapter) {
        singleMode = true;
        loopActive = false;         // stops the running download loop
        currentList = list;
        thumbList = null;
        // The adapter stays until replaced or reset; startLoadItems and startLoadList keep the
        // previous one.
        adapter = expandableListAdapter;
        synchronized (worker) {
            taskPending = true;
            worker.notify();
        }
    }
    
    /**
     * Starts downloading the thumbnails of several lists; the ExpandableListAdapter is notified to refresh the whole list.
     * @param list lists whose thumbnails are downloaded
     * @param expandableListAdapter  ExpandableListAdapter
     */
    public synchronized void startLoadListWithAdapter(List<?> list, BaseExpandableListAdapter expandableListAdapter) {
        singleMode = false;
        loopActive = false;         // stops the running download loop
        thumbList = list;
        currentList = null;
        adapter = expandableListAdapter;
        synchronized (worker) {
            taskPending = true;
            Log.v(TAG, "[notify] thumbnail down thread");
            worker.notify();
        }
    }
    
    /**
     * Starts downloading the thumbnails of several lists without setting an ExpandableListAdapter.
     * @param list lists whose thumbnails are downloaded
     */
    public synchronized void startLoadList(List<?> list) {
        singleMode = false;
        loopActive = false;         // stops the running download loop
        thumbList = list;
        currentList = null;
        synchronized (worker){
            taskPending = true;
            Log.v(TAG, "[notify] thumbnail down thread");
            worker.notify();
        }
    }
    
    /**
     * Stops the current download and clears the pending work.
     */
    public synchronized void reset(){
        // No notify: this only ends the running loop and drops the pending task, and the worker
        // goes back to waiting.
        loopActive = false;
        taskPending = false;
        currentList = null;
        thumbList = null;
        adapter = null;
    }
    
    public synchronized void quit(){
        loopActive = false;        
        // quitRequested is set under the worker's monitor and notified, so a waiting worker wakes,
        // sees it and returns from run. The thread cannot be restarted.
        synchronized (worker){
            taskPending = false;
            quitRequested = true;
            worker.notify();
        }
    }
    
    /**
     * Background download thread.
     */
    private class ThumbnailThread extends Thread {
        public void run() {
            while (!quitRequested) {
                synchronized (this) {
                    // It waits only if nothing is pending, so a notify sent before it got here is
                    // not lost.
                    if (!quitRequested && !taskPending){
                        try{
                            wait();
                        }catch(InterruptedException ie){
                            ie.printStackTrace();
                        }
                    }
                }
                // Any exception, such as a null list or a wrong element type, ends only the
                // current task; the outer loop keeps running.
                try{
                    if (taskPending) {
                        // Cleared before walking the list, so a start call made during the
                        // downloads sets it again and is taken on the next pass.
                        taskPending = false;
                        loopActive = true; // enter the download loop
                        if (singleMode) { // thumbnails of a single list
                            // A local copy, so a later start call that replaces currentList does
                            // not change the list being walked.
                            BaseBookAdapter bookList = currentList;
                            // loopActive is checked for every item, so a new start call takes
                            // effect after the item in progress.
                            for(int i=0; i<bookList.getCount() && loopActive; i++) {
                                final ListItem item= (ListItem) bookList.getItem(i);
                                if (loadThumbnail(item.getIconPath())) {
                                    Log.v(TAG, "single=" + singleMode);
                                    postThumbUpdate(bookList, i, adapter);
                                }
                            }

                        }else { // thumbnails of every list in the list
                            List<?> bookList = thumbList;
                            for (int i=0; i< bookList.size() && loopActive;i++) {
                                // Each element of thumbList must be a BaseBookAdapter. This local
                                // shadows the adapter field, which is reached through
                                // ThumbnailDownloader.this.
                                final BaseBookAdapter adapter = (BaseBookAdapter) bookList.get(i);
                                for (int j=0; j<adapter.getCount() && loopActive; j++) {
                                    final ListItem row = (ListItem) adapter.getItem(j);
                                    if( loadThumbnail(row.getIconPath()) ) { // update the thumbnail
                                        Log.v(TAG, "single=" + singleMode);
                                        postThumbUpdate(adapter ,j , ThumbnailDownloader.this.adapter);
                                    }
                                }
                            }
                        }
                    }
                }catch(Exception e){
                    // any failure is ignored; the thumbnail is simply not shown
                }
            }
            Log.d(TAG, "ThumbDownThread quit");
        }
        
        
    }
    
}
