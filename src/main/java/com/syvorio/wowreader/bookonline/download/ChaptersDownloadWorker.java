/*
 * Downloads every chapter of a multi-chapter task over HTTP, one after another, each into a
 * ".part" file that is renamed once the chapter is complete. The manager supplies the timeout and
 * buffer size, and it receives the connecting, error, cancelled, refresh and finished callbacks.
 * The task's offset, speed, status and per-chapter finished flags are updated as bytes arrive and
 * are read by other code. quit() sets a flag that the read loop polls, and on cancellation the
 * finally block aborts the HTTP request instead of closing the stream.
 */
package com.syvorio.wowreader.bookonline.download;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Map;

import com.syvorio.wowreader.bookonline.util.AppConfig;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

/**
 * A worker used for downloading DownloadTasks
 * 
 */
class ChaptersDownloadWorker implements DownloadWorker {
	private static final String TAG = "wowReader.ChaptersDownloadWorker";
	
	private final DownloadManager manager;
	final ChaptersDownloadTaskInfo task;
	/**
	 * Volatile so that a quit() call from another thread is seen by the read loop without locking.
	 */
	volatile boolean cancelled = false;
	/**
	 * Kept as a field so the finally block can close whichever chapter file was open when run()
	 * left.
	 */
	RandomAccessFile outputFile = null;
	
	public ChaptersDownloadWorker(DownloadManager manager, DownloadTaskInfo task){
		this.manager = manager;
		this.task = (ChaptersDownloadTaskInfo) task;
	}
	
	/**
	 * Returns true for null or for a name with no '/' and no platform separator, so the title
	 * stays a single path segment inside the task's folder.
	 */
	private static boolean isPlainFileName(String name) {
		if (name == null) {
			return true;
		}
		return name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
	}

	/**
	 * Subtracting the leftover length keeps task.offset counting only bytes that are still on
	 * disk. For example, offset 5000 with a 2000-byte leftover becomes 3000 before the chapter
	 * starts again.
	 */
	private void deletePartialFile(String filePath) {
		// delete any left-over partial file and take its length off the offset
		File file = new File(filePath);
		if (file.exists()) {
			if (!file.isDirectory()) {
				task.offset -= file.length();
			}
			file.delete();
		}
	}

	@Override
	public DownloadTaskInfo getTask() {
		return this.task;
	}

	@Override
	public boolean isQuitRequested() {
		return this.cancelled;
	}

	@Override
	public void quit() {
		this.cancelled = true;
	}

	@Override
	public void run() {
		InputStream in = null;
		HttpGet httpget = null;
		
		try {
			Log.d(TAG, "ChaptersDownloadWorker running for " + task.getSavePath() + ", " 
					+ task.chapters.size() + " chapters to download.");
			long startTime = System.currentTimeMillis();
			long totalReads = 0l;
			// 1. get download link (Chapter loop)
			while(true){
				// A null link means no link is left; the loop ends only if every chapter is
				// finished, otherwise the thrown exception reaches the catch and is reported as a
				// worker error.
				String downloadLink = task.nextDownloadLink();
				if(downloadLink == null) {
					if(task.allChaptersFinished()){
						Log.d(TAG, "All subTask for " + task.savePath + " downloaded!");
						break;
					}else{
						Log.w(TAG, "Not all subTask finished, need re-schedule the thread");
						throw new RuntimeException("re-schedule the download thread");
					}
				}
				// The file written is for the chapter at currentChapterIndex as it stands after
				// nextDownloadLink returned.
				SubTaskInfo subTask = (SubTaskInfo) task.chapters.get(task.currentChapterIndex);
				if (!isPlainFileName(subTask.title)) {
					throw new IOException("Invalid chapter title: " + subTask.title);
				}
				// The path is the resource path of savePath/title.lts with ".part" appended; the
				// rename below strips the last extension to get the final name.
				String subTaskFilePath = AppConfig.getResourceFilePath(task.name, 
						task.savePath + "/" + subTask.title + ".lts") + ".part";
				// The file is reopened at position 0, so a longer stale file would otherwise keep
				// its old trailing bytes.
				deletePartialFile(subTaskFilePath);
				
				DefaultHttpClient httpclient = new DefaultHttpClient();
				httpget = new HttpGet(ResourceHelper.encodeForFileName(downloadLink));
				
				//set timeout
				HttpParams httpParameters = new BasicHttpParams();
				// The same manager value serves as both the connect timeout and the socket read
				// timeout.
				httpParameters.setIntParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, this.manager.connectionTimeout);
				httpParameters.setIntParameter(
						CoreConnectionPNames.SO_TIMEOUT, this.manager.connectionTimeout);
				httpclient.setParams(httpParameters);
				
				// set headers
				if (task.getHeaders() != null) {
					Iterator<Map.Entry<String, String>> it = task.getHeaders().entrySet().iterator();
					Map.Entry<String, String> entry;
					while (it.hasNext()) {
						entry = it.next();
						httpget.addHeader(entry.getKey(), entry.getValue());
					}
				}
				manager.markTaskConnecting(this);
				HttpResponse response = httpclient.execute(httpget);
				
				if ((response == null) || httpget.isAborted()) {
					Log.d(TAG, "request aborted");
					this.manager.onWorkerError(this);
					return;
				}
				
				StatusLine status = response.getStatusLine();
				int statusCode = status.getStatusCode();
				// Any 2xx status, or 416, is accepted; for example 206 proceeds while 404 reports
				// an error and returns, with finally still closing resources.
				if (!((statusCode >= 200 && statusCode < 300) || statusCode == 416)) {
					Log.d(TAG, "Wrong return code: " + statusCode + " for chapter: " + subTask.title);
					this.manager.onWorkerError(this);
					return;
				}
				HttpEntity entity = response.getEntity();
				Log.d(TAG, "Connection established successfully, ContentType:"
						+ entity.getContentType().toString());
				
				if (this.cancelled) {
					this.manager.onWorkerCancelled(this);
					return;
				}
				
				// HttpEntity reports -1 when the length is unknown, and that value is passed on
				// unchanged.
				long filesize = entity.getContentLength();
				this.task.updateTotalSize(filesize);
				subTask.size = filesize;
				task.estimateTotalSize();
				
				// Mode "rwd" makes each write reach storage synchronously.
				this.outputFile = new RandomAccessFile(subTaskFilePath, "rwd");
				if (!this.cancelled) {
					task.status = DownloadTaskInfo.STATUS_DOWNLOADING;
				}
				this.manager.requestScheduleUpdate();
				in= entity.getContent();
				if (in == null) {
					Log.d(TAG, "in is null");
					this.manager.onWorkerError(this);
					return;
				}
				
				// Reads land in readBuf and collect in buf, which is five times larger and written
				// only when the next read would overflow it. With bufferSize 1024, buf holds 5120
				// bytes; at bufOffset 4800 a 400-byte read gives 5200, so 4800 bytes are written
				// and the 400 start the buffer again.
				int bufferSize = this.manager.bufferSize;
				byte[] readBuf = new byte[bufferSize];
				byte[] buf = new byte[5 * bufferSize];
				int bufOffset = 0;
				int reads = 0;
				
				while (!this.cancelled) {
					reads = in.read(readBuf);
					if (reads == -1) {
						break;
					}
					if (reads > 0) {
					    totalReads += reads;
					    if((bufOffset + reads) > buf.length){
					    	this.outputFile.write(buf, 0, bufOffset);
					    	this.task.offset += bufOffset;
					    	System.arraycopy(readBuf, 0, buf, 0, reads);
					    	
					    	// update download speed in bytes per second
					    	long current = System.currentTimeMillis();
					    	// Speed is set only after more than one second has passed, as total
					    	// bytes since run() began over elapsed seconds; 300000 bytes in 2.5 s
					    	// gives 120000.
					    	if (current - startTime > 1000) {
					    		task.speed = (long) (totalReads / ((current - startTime) / 1000.0));
					    	}
					    	manager.requestScheduleRefresh();
					    	bufOffset = reads;
					    }else{
					    	System.arraycopy(readBuf, 0, buf, bufOffset, reads);
					    	bufOffset += reads;
					    }
					}
				}

				// On a normal end of stream, the remaining buffered bytes are written and counted,
				// and the chapter is marked finished before its file is renamed.
				if (!this.cancelled) {
					this.outputFile.write(buf, 0, bufOffset);
					this.outputFile.close();
					Log.d(TAG, "SubTask: " + task.savePath + "/" + subTask.title + " down finished");
					subTask.finished = true;
					task.offset+=bufOffset;
					
					long current = System.currentTimeMillis();
				    task.speed = (long) (totalReads / ((current - startTime) / 1000.0));
				    manager.requestScheduleRefresh();
					
					// rename the temporary file to the final file
					File tmpFile = new File(subTaskFilePath);
					File file = new File(subTaskFilePath.substring(0, subTaskFilePath.lastIndexOf('.')));
					tmpFile.renameTo(file);
					try {
						in.close();
					} catch (IOException e) {
						// ignore
					}
					// Goes on to request the next link, which may be the next chapter.
					continue;
				} else {
					// A cancelled run breaks out here and skips onWorkerFinished, because the
					// check after the loop sees the flag.
					task.speed=0;
					this.manager.onWorkerCancelled(this);
					break;
				}
			}
			
			if (!this.cancelled) {
				// Update the status of the worker in the Worker Map
				this.manager.onWorkerFinished(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Download failed[" + e + "]" + task);
			// The nested try keeps a failing error callback from leaving the catch block.
			try {
				task.speed=0;
				this.manager.onWorkerError(this);
			} catch (Exception ex) {
				// ignore
			}
		} finally {
			if (this.outputFile != null) {
				try {
					this.outputFile.close();
				} catch (IOException e) {
					// Even if this is called, it's alright
				}
			}
			// When cancelled, the request is aborted rather than the stream being closed;
			// otherwise only the stream is closed.
			if (this.cancelled) {
				if (httpget != null) {
					try {
						// Abort the get request
						httpget.abort();
					} catch (Exception e) {
						// Nothing to do
					}
				}
			} else {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// Nothing to do
					}
				}
			}
			Log.d(TAG, "Download worker for " + task.savePath + " terminated");
		}
	}

}
