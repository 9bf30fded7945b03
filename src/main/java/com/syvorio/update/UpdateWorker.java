/*
 * Downloads an update package over HTTP, checks its MD5 against the controller's checksum and
 * launches the system installer, all on the thread that calls run. run first tries a package that
 * is already present; otherwise downloadFile fetches into a part file with retries and byte-range
 * resume, and then verifyDownload hashes the result. Progress is shared through fields of the
 * task, which the worker writes before notifying the controller. Setting cancelled from another
 * thread stops the read loop.
 */
package com.syvorio.update;

import android.content.Intent;
import android.net.Uri;
import android.os.FileUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 新客户端工作线程
 */
class UpdateWorker implements Runnable {
	private static final String TAG = "update:UpdateWorker";
	
	private final UpdateManager controller;
	private final DownloadInfo task;
	volatile boolean cancelled = false;
	
	public UpdateWorker(UpdateManager controller, DownloadInfo task){
		this.controller = controller;
		this.task = task;
	}
	
	/**
	 * 安装客户端
	 */
	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Android requires this flag when an activity is started from a context that is not an
		// Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(controller.listener.getDownloadDir() + "/" + task.fileName)), "application/vnd.android.package-archive");
		controller.listener.getContext().startActivity(intent);

		controller.onInstalling();
	}

	/**
	 * 校验下载
	 */
	private boolean verifyDownload(){
		Log.d(TAG, "Download successfully, verify check sum now");
		// Status 103 is published before hashing so the event thread can report it; if the check
		// fails, status -2 is set and the download ends through onDownloadComplete.
		task.status = 103;
		controller.notifyEventThread();

		boolean success = false;
		if (checkChecksum()) {// 验证checksum
			success = true;
		} else {
			task.status = -2;
			controller.onDownloadComplete();
		}
		
		return success;
	}

	/**
	 * 校验文件
	 */
	private boolean checkChecksum() {
		FileInputStream in = null;
		try{
			File binFile = new File(controller.listener.getDownloadDir() + "/" + task.fileName);
			in = new FileInputStream(binFile);
			
			// Hashes the whole file in 8 KB chunks and compares the hex digest case-insensitively;
			// a missing file, read error or unavailable algorithm all give false.
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[UpdateConstants.DOWNLOAD_STEP_BUFFER_SIZE];
			int len = 0;
			while((len = in.read(buffer)) > 0){
				md.update(buffer, 0, len);
			}
			
			String localChecksum = UpdateHelper.toHex(md.digest());
			if (controller.checksum.equalsIgnoreCase(localChecksum)) {
				Log.d(TAG, "Check sum verification passed");
				
				return true;
			} else {
				Log.d(TAG, "Check sum verifying failed, Right: " + controller.checksum + " Wrong: " + localChecksum);
				
				return false;
			}
		}catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}catch (FileNotFoundException e2) {
			e2.printStackTrace();
		}catch (IOException e3) {
			e3.printStackTrace();
		}finally{
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
			
		return false;
	}

	/**
	 * 下载apk文件
	 */
	private boolean downloadFile() {
		boolean success = false;
		
		String path = controller.listener.getDownloadDir() + "/" + task.fileName + UpdateConstants.DOWNLOAD_PART_SUFIX;
		Log.d(TAG, "apk download path: " + controller.listener.getDownloadDir());
		InputStream in = null;
		RandomAccessFile raf = null;
		HttpGet get = null;
		// Each pass re-derives the resume point from the part file's length, so flushed bytes
		// survive a failed attempt, while bytes still buffered in memory are fetched again.
		for (int i = 0; i < UpdateConstants.DOWNLOAD_RETRY_TIMES; ++i) {
			try {
				int readStep = 0;
				
				File tempFile = new File(path);
				boolean isResume = tempFile.exists();

				DefaultHttpClient client = new DefaultHttpClient();
				String url = UpdateHelper.encodeUrl(controller.mUrl);
				get = new HttpGet(url);
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, UpdateConstants.DOWNLOAD_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, UpdateConstants.DOWNLOAD_TIMEOUT);
				client.setParams(httpParams);
				
				// 支持断点续传
				if(isResume){
					// Example: a 1000-byte part file sends bytes=1000-, asking only for the rest.
					get.addHeader("RANGE", "bytes=" + tempFile.length() + "-");
				}
				
				HttpResponse response = client.execute(get);
				if (response != null && !get.isAborted()) {
					int statusCode = response.getStatusLine().getStatusCode();
					// 416 is accepted so that a stale part file can be discarded below; any other
					// non-2xx status moves on to the next attempt.
					if ((statusCode >= 200 && statusCode < 300) || statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
						HttpEntity entity = response.getEntity();
						
						String contentType = entity.getContentType().toString();
						Log.d(TAG, "Connection established successfully, ContentType:" + contentType);
						// An HTML or XML body leaves the retry loop at once and counts as a failed
						// download.
						if(contentType.contains("text/html") || contentType.contains("text/xml")){
							Log.d(TAG, "ContentType Error!!!");
							break;
						}
						
						if(cancelled){
							controller.onDownloadCanceled();
							return false;
						}
						
						long contentLength = entity.getContentLength();

						raf = new RandomAccessFile(tempFile, "rwd");
						// 支持断点续传
						if(isResume && statusCode == HttpStatus.SC_PARTIAL_CONTENT){
							task.size = contentLength + raf.length();
							task.mOffset = raf.length();
							raf.seek(task.mOffset);
						}else{
							// On 416 the part file is deleted and the next attempt downloads from
							// the start, which uses up one retry.
							if(statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE){
								raf.close();
								tempFile.delete();
								continue;
							}
							// Any other 2xx reply carries the whole file, so existing part content
							// is truncated.
							raf.setLength(0);
							task.size = contentLength;
							task.mOffset = 0;
						}
						in = entity.getContent();
						
						if (null != in) {
							byte[] buf8K = new byte[UpdateConstants.DOWNLOAD_STEP_BUFFER_SIZE];
							byte[] buf40K = new byte[UpdateConstants.DOWNLOAD_FLUSH_BLOCK_SIZE];
							
				            int l = 0;  
				            int inStep = 0;
				            long beginTime = System.currentTimeMillis();
				            long fireTime = beginTime;
				            long readed = 0;
				            while (!cancelled && (l = in.read(buf8K)) != -1) {  
				            	if(l > 0){
					            	inStep = l;
				            		readed += inStep;
					            	
				            		
				            		// Example: five full 8 KB reads fill 40960 bytes, so the sixth
				            		// read writes them out and starts the block with its own 8192
				            		// bytes.
				            		if((readStep + inStep) > buf40K.length){
				            			raf.write(buf40K, 0, readStep);//written out 40K
				            			task.mOffset += readStep;
				            			
				            			System.arraycopy(buf8K, 0, buf40K, 0, l);
				            			readStep = l;
				            			
				            			// download speed in bytes per second, updated on each flush
				            			long current = System.currentTimeMillis();
				            			if(current - fireTime > UpdateConstants.EVENT_FIRE_INTERVAL){
				            				// Average since this attempt began; e.g. 300000 bytes
				            				// read after 3000 ms gives 100000. It is computed only
				            				// on a flush more than a second after the attempt
				            				// started.
				            				task.downloaded = (long) (readed / ((current - beginTime)/1000.0));
				            			}
				            		}else{
				            			System.arraycopy(buf8K, 0, buf40K, readStep, l);
				            			readStep += l;
				            		}
				            	}
				            }
							if(cancelled){
								controller.onDownloadCanceled();
								return false;
							}else{
								raf.write(buf40K, 0, readStep);//written out last bytes
								raf.close();
								
								// Cutting at the last dot drops the part suffix, e.g.
								// name.apk.part becomes name.apk.
								File dstFile = new File(path.substring(0, path.lastIndexOf('.')));
							    tempFile.renameTo(dstFile);
							    FileUtils.setPermissions(dstFile.getPath(), 0664, -1, -1);
							    
								//after download completed, reset next status.
								task.downloaded = 0;
								task.status = 2;
								controller.notifyEventThread();
								
								success = true;
								break;
							}
						}
					} else {
						continue;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Download failed[" + e + "]" + task.fileName);
				e.printStackTrace();
				success = false;
				task.downloaded = 0;
			} finally {
				if(raf != null){
					try {
						raf.close();
					} catch (IOException e4) {
					}
				}
				
				// A cancelled request is aborted instead of having its stream closed.
				if(cancelled){
					if(get != null) {
						try{
							get.abort();
						}catch(Exception e){}
					}
				}else{
					if(in != null){
						try {
							in.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
		
		// Failure sets status -4 when a known size would fit in the download directory, otherwise
		// -1, then ends through onDownloadComplete.
		if(!success){
			if(task.size > 0 && UpdateHelper.hasEnoughSpace(controller.listener.getDownloadDir(), task.size)){
				task.status = -4;
			}else{
				task.status = -1;
			}
			
			task.downloaded = 0;
			controller.onDownloadComplete();
		}
		
		return success;
	}

	/**
	 * This function is running in a separated worker thread.
	 */
	@Override
	public void run() {
		Log.d(TAG, "UpdateWorker is running for " + task.getTitle());

		File apk = new File(controller.listener.getDownloadDir() + "/" + task.fileName);
		// A package that is already present with a matching checksum is installed without
		// downloading; otherwise installation follows only if both download and verification
		// succeed.
		if(apk.exists() && checkChecksum()){
			installApk();
		}else if(downloadFile() && verifyDownload()){
			installApk();
		}
		
		Log.d(TAG, "UpdateWorker terminated for " + task.getTitle());
	}

	
}
