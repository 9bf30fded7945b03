package com.syvorio.wowreader.bookonline.download;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

import com.syvorio.wowreader.bookonline.util.AppConfig;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

/**
 * Downloads one file into a .part file, resuming with an HTTP Range request when the saved mark
 * bytes match, then renames it.
 */
class NormalDownloadWorker implements DownloadWorker
{
	private static final String TAG = "NormalDownloadWorker";
	
	private final DownloadManager manager;
	final DownloadTaskInfo task;
	
	volatile boolean quitRequested = false;
	RandomAccessFile partFile = null;

	public NormalDownloadWorker(DownloadManager manager, 
			DownloadTaskInfo task) {
		this.manager = manager;
		this.task = task;
	}

	@Override
	public DownloadTaskInfo getTask() {
		return task;
	}

	@Override
	public boolean isQuitRequested() {
		return quitRequested;
	}

	@Override
	public void quit() {
		quitRequested = true;
	}

	/**
	 * Generates new download link for this task, check if link changed
	 * and clear file buffer.
	 * 
	 * @param isPartFileValid	whether current part file is valid
	 * @return	returns new link of file
	 */
	private String checkLinkChanged(boolean isPartFileValid) {
		String oldLink = task.currentLink();
		String link = task.nextDownloadLink();

		// A different link may serve different content, so the partial data is closed and deleted.
		if (oldLink != null && !oldLink.equals(link))
		{
			Log.d(TAG, "Task link has been changed, delete former downloaded file.");
			try {
				if (partFile != null)
					partFile.close();
			} catch (IOException e1) {
			}
			ResourceHelper.deleteFileOrDirectory(AppConfig.getResourceFilePath(task.name, task.savePath) + PART_SUFIX);
			partFile = null;
		}
		
		return link;
	}	

	/**
	 * Check out part file exists or not, validate it based on records
	 * 
	 * @return returns true if part file exists, valid and successfully opened
	 */
	private boolean checkPartFile(String partFile) 
	{
		File partFileObj = new File(partFile);
		if (partFileObj.exists())
		{
			if (partFileObj.isDirectory())
			{
				// if is a directory
				partFileObj.delete();
				
				return false;
			}
			
			// Resume only for a known size, a recorded partial offset and a saved mark, and only
			// if the file on disk covers the offset but is not complete.
			if (task.size > 0 && task.offset > 0 && 
					task.markBuffer != null && task.offset < task.size && 
					partFileObj.length() >= task.offset && partFileObj.length() < task.size)
			{
				RandomAccessFile randFile = null;
				try
				{
					randFile = new RandomAccessFile(partFileObj, "rwd");
					byte[] markBuffer = new byte[DownloadTaskInfo.MARK_BUFFER_LENGTH];
					// The first MARK_BUFFER_LENGTH bytes on disk must equal the bytes saved from
					// the first read. A mismatch clears the saved mark.
					randFile.read(markBuffer);
	
					int i = 0;
					for (; i < markBuffer.length; i++)
					{
						if (task.markBuffer[i] != markBuffer[i])
						{
							// mark data not match
							task.markBuffer = null;
							break;
						}
					}
					
					// Check that all mark buffer bytes matched
					if (i >= markBuffer.length)
					{
						// mark match ..assume file correct
						Log.d(TAG,"Download part file is correct, continue to download.");
						this.partFile = randFile;
						// Appends after everything on disk, which may be past task.offset. The
						// Range header uses this same length.
						this.partFile.seek(this.partFile.length());
						return true;
					}
					
				}
				catch (Exception e)
				{
					Log.w(TAG,"Mark check exception[" + e +"]");
	
					// for case that randFile exists but exception raised
					// close it and delete it
					if (randFile != null)
					{
						try {
							randFile.close();
						} catch (IOException e1) {
						}
					}
					
					partFileObj.delete();
				}
			}
			else
			{
				// wrong part file, delete it..
				Log.v(TAG,"Wrong download part file, delete it!" + 
						" File length[" + partFileObj.length() + "] " +
						task);
				// Starts the record over along with the deleted file.
				task.offset = 0;
				partFileObj.delete();
			}
		}
		
		return false;
	}
	
	@Override
	public void run() 
	{
		String partFile = null;		// file buffer path
		HttpGet httpget = null;
		InputStream in = null;

		try {
			partFile = AppConfig.
				getResourceFilePath(task.name, task.savePath) + PART_SUFIX;
			
			// The part file is checked before checkLinkChanged, which may close and delete it if
			// the link moved.
			boolean needToResume = checkPartFile(partFile);
			String link = checkLinkChanged(needToResume);
			
			// A null link means the task's retry budget is spent.
			if (link == null)
			{
				Log.e(TAG, "Wrong logic, shouldn't get here!");
				return;
			}

			DefaultHttpClient httpclient = new DefaultHttpClient();

			link = ResourceHelper.encodeForFileName(link);
			httpget = new HttpGet(link);

			// Set timeout
			HttpParams httpParameters = new BasicHttpParams();
			httpParameters.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, manager.connectionTimeout);
			httpParameters.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, manager.connectionTimeout);
			httpclient.setParams(httpParameters);

			if (task.getHeaders() != null)
			{
				Set<Map.Entry> headers = (Set<Map.Entry>)task.getHeaders().entrySet();
				for (Map.Entry entry : headers)
				{
					httpget.addHeader((String)entry.getKey(), (String)entry.getValue());
				}
			}

			// Requests only the bytes after those already on disk.
			if (needToResume && this.partFile != null) {
				// add to header
				httpget.addHeader("RANGE", "bytes=" + this.partFile.length() + "-");
			}

			manager.markTaskConnecting(this);
			
			HttpResponse response = httpclient.execute(httpget);

			if (response == null || httpget.isAborted()) {
				manager.onWorkerError(this);
				return;
			}

            int statusCode = response.getStatusLine().getStatusCode();
			// 416 (range not satisfiable) is accepted along with any 2xx status.
			if (!((statusCode >= 200 && statusCode < 300) || statusCode == 416)) {
				// connection not OK 
				if (needToResume)
				{
					// file corrupted, clear resume info
					try {
						// A rejected resume discards the part file, so the next attempt downloads
						// from the start.
						this.partFile.close();
					} catch (IOException e1) {
					}
					task.offset = 0;
					ResourceHelper.deleteFileOrDirectory(partFile);
					this.partFile = null;
				}

				manager.onWorkerError(this);
				
				return;
			}

			HttpEntity entity = response.getEntity();
			String contentType = entity.getContentType().toString();
			
			// An HTML or XML response is not the expected file
			Log.d(TAG, "Connection established successfully, ContentType:" + contentType);
			// An HTML or XML body is an error page, not the file.
			if (contentType.contains("text/html") ||
					contentType.contains("text/xml")) {
				Log.d(TAG, "ContentType Error!!!");
				manager.onWorkerError(this);
				return;
			}

			if (quitRequested)
			{
				// cancelled
				manager.onWorkerCancelled(this);
				return;
			}
			
			long contSize = entity.getContentLength();
			
			// Check out Range support
			if (needToResume && this.partFile != null)
			{
				// A length equal to the full size means the server sent the whole file instead of
				// the range, so writing restarts at byte 0.
				if (contSize == task.size)
				{
					// the server doesn't support range download ..
					// redownload the file
					Log.d(TAG,
							"The server doesn't support range download, redownload the file!");
					this.partFile.seek(0);
					task.offset = 0;
				}
				else
				{
					// resume point file buffer
					task.offset = this.partFile.length();
				}
			}
			else
			{
				// for new download or failure redownload
				task.size = contSize;
				task.offset = 0;
								
				// reset file flow writer
				this.partFile = new RandomAccessFile(partFile, "rwd");
			}

			// Mark task as downloading and update the schedule
			if (!quitRequested)
			{
				task.status = DownloadTaskInfo.STATUS_DOWNLOADING;
			}
			manager.requestScheduleUpdate();
			
			/*
			 * Read the content
			 */
			in = entity.getContent();
			if (in == null) {
				manager.onWorkerError(this);
				return;
			}

			// Reads are batched into a buffer five times larger, so the "rwd" file, whose content
			// writes are synchronous, is written less often.
			byte[] buff = new byte[manager.bufferSize];		// download buffer
			byte[] byteBuffer = new byte[manager.bufferSize * 5];		// I/O buffer

			long lastCountTime = System.currentTimeMillis();
			long length = 0;
			int buffLength, byteBufferLast = 0;
			while (!quitRequested && (buffLength = in.read(buff)) != -1) 
			{
				if (buffLength > 0)
				{
					// take the mark buffer from a read of more than 20 bytes
					if (task.markBuffer == null && buffLength > DownloadTaskInfo.MARK_BUFFER_LENGTH)
					{
						// Set only from a read longer than MARK_BUFFER_LENGTH while no mark
						// exists, so a resume keeps its original mark.
						task.markBuffer = new byte[DownloadTaskInfo.MARK_BUFFER_LENGTH];
						System.arraycopy(buff, 0, task.markBuffer, 0, DownloadTaskInfo.MARK_BUFFER_LENGTH);
					}
					
					length += buffLength;
					
					// write out data
					if (byteBufferLast + buffLength > byteBuffer.length)
					{
						// write out buffer, and then clear it
						this.partFile.write(byteBuffer, 0, byteBufferLast);
						// The offset advances only when a batch is flushed, so it can trail the
						// received data by up to one batch.
						task.offset += byteBufferLast;
						
						// The read that did not fit starts the next batch.
						System.arraycopy(buff, 0, byteBuffer, 0, buffLength);
						byteBufferLast = buffLength;
					
						long curTime = System.currentTimeMillis();
						if (curTime - lastCountTime > 1000)
						{
							// An average since the worker started, because length and
							// lastCountTime are never reset. For example, 300000 bytes in 1500 ms
							// give 200000 bytes/s.
							task.speed = (long)(length / ((curTime - lastCountTime) / 1000.0));
						}
						
						// update Speed ..ignore float error
						manager.requestScheduleRefresh();
					}
					else
					{
						// append buffer
						System.arraycopy(buff, 0, byteBuffer, byteBufferLast, buffLength);
						byteBufferLast += buffLength;
					}
				}
			}

			// The final partial batch has not been written yet.
			if (!quitRequested)
			{
				// write out remain I/O buffer
				this.partFile.write(byteBuffer, 0, byteBufferLast);

				this.partFile.close();

				// Download finished
				File old = new File(partFile.substring(0, partFile.lastIndexOf('.')));
				File newFile = new File(partFile);
				newFile.renameTo(old);

				manager.onWorkerFinished(this);
				
				return;
			}
			else
			{
				// download cancelled
				task.speed = 0;
				manager.onWorkerCancelled(this);
			}
		} 
		catch (Exception e)
		{
			Log.e(TAG, "Download failed[" + e +"]" + task);
			e.printStackTrace();
			
			// fail exceptionally and flag task
			try
			{
				// A failed worker reports no speed. Errors raised while reporting are swallowed.
				task.speed = 0;
				manager.onWorkerError(this);
			}
			catch (Exception e1)
			{
				// ignore failures while reporting the error
			}
		}
		finally
		{
			// Covers every return path above.
			if (this.partFile != null)
			{
				// Close part file writing flow which was opened in main body
				try {
					this.partFile.close();
				} catch (IOException e1) {
				}
			}

			// when quitting, abort the request instead of closing the stream
			if (quitRequested) {
				// On quit, aborting ends the connection at once instead of closing the content
				// stream.
				try {
					if (httpget != null)
						httpget.abort();
				} catch (Exception e) {
				}
			} else if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			
			Log.d(TAG, "Download worker for " + task.savePath + " terminated");
		}
	}
}
