/*
 * Runs the update flow for one package in two phases. checkUpdate validates the UpdateContext and
 * starts ServerConnectThread, which queries the server, stores the reply in this object's fields
 * and then passes the manager to the context through setController, the only way a caller receives
 * it. download then starts EventFireThread, which launches the UpdateWorker, prunes the download
 * folder and reports downloadInfo to the listener each second. The callbacks onDownloadComplete,
 * onInstalling and onDownloadCanceled set finished under the eventThread lock and notify it, which
 * ends that loop.
 */
package com.syvorio.update;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**Update manager is an general controller and packager class for auto update functionality. 
 * 
 * Auto update feature helps applications delivering new version easily.
 * 
 * You may imagine that an update process may be like this: <br>
 * Step 1. See if update available; <br>
 * Step 2. Start download if update available and user accepts; <br>
 * Step 3. Install apk after downloading finished; <br>
 * So this update utility has three main operation: <br>
 * I. Try to connect update server and send request to see if update available for current apk by calling function <code>checkUpdate(UpdateContext)</code>
 * II. Get most recent update info from this object such as package size, checksum and version information etc through corresponding getter functions.
 * III. Start file download and use local install method to call the update. 
 * 
 */
public class UpdateManager
{
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Fields
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static final String TAG = "update:UpdateManager";

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Members
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////
	private final UpdateContext			connection;
	/**
	 * Set by download and cleared by the thread when its loop ends; the callbacks lock and notify
	 * on it, so they expect that thread to be running.
	 */
	private EventFireThread	eventThread = null;
	private UpdateWorker	worker		= null;
	/**
	 * Stop signal for the event loop, set only while holding the eventThread lock.
	 */
	private boolean			finished;
	private String			errorMessage;

	/* 所有的成员变量来源服务器返回数据 */
	private int				flag		= FLAG_NO_CONNECTION;
	private String			mVersionName;
	private int				mVersionCode;
	private String			releaseNote;
	private String			releaseAt;
	private long			size		= -1;
	String					mUrl;
	String					checksum;

	/** 与服务器连接有异常 */
	public static final int	FLAG_NO_CONNECTION			= -1;
	/** 非强制性升级 */
	public static final int	FLAG_UPDATE_NOT_MANDATORY	= 1;
	/** 强制性升级 */
	public static final int	FLAG_UPDATE_MANDATORY		= 2;
	/** 连接服务器成功，但是没有升级信息 */
	public static final int	FLAG_NO_UPDATE				= 15;

	/**
	 * Null until the first accepted download call and again after onInstalling; a non-null entry
	 * with a negative status lets download retry with the same file name.
	 */
	DownloadInfo			downloadInfo= null;
	UpdateListener			listener;

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors, etc.
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////
	protected UpdateManager(UpdateContext connection)
	{
		this.connection = connection;
	}

	/**Ask server to see if update available for 
	 * 
	 * @param conn
	 */
	public static synchronized void checkUpdate(UpdateContext conn)
	{
		// Validation runs on the caller's thread, so bad input throws here, while the network work
		// runs later on ServerConnectThread and this method returns at once.
		if (conn == null) throw new IllegalArgumentException("conn is null");
		if (conn.getPackageName() == null || "".equals(conn.getPackageName().trim())) { throw new IllegalArgumentException(
				"package name is null or empty string"); }
		if (conn.getVersionName() == null || "".equals(conn.getVersionName().trim())) { throw new IllegalArgumentException(
				"edition is null or empty string"); }
		if (conn.getVersionCode() <= 0) { throw new IllegalArgumentException("wrong version code"); }

		UpdateManager obj = new UpdateManager(conn);
		obj.startServerConnect();
	}

	private void parseResponse(JSONObject serverReturn)
	{
		// Convert upper server connection to final resource
		try
		{
			// errcode 0 means the data block is read; any other value becomes the flag itself, so
			// getFlag can return server codes beyond the listed constants.
			int errcode = serverReturn.getInt("errcode");
			if (errcode == 0)
			{
				JSONObject data = serverReturn.getJSONObject("data");
				// Values are read as strings and then parsed; a missing key, or a flag or vcode
				// that is not numeric, throws into the outer catch, which sets FLAG_NO_CONNECTION
				// even though earlier fields may already be filled.
				flag = Integer.valueOf(data.getString("flag"));
				mVersionCode = Integer.valueOf(data.getString("vcode"));
				mVersionName = data.getString("vname");
				mUrl = data.getString("url");
				checksum = data.getString("checksum");
				releaseAt = data.getString("release_at");
				releaseNote = data.getString("relnote");
				try
				{
					// A bad size only logs a warning and keeps the previous value, -1 on the first
					// parse, without rejecting the reply.
					size = Long.parseLong(data.getString("size"));
				} catch (NumberFormatException ex)
				{
					Log.w(TAG, "Wrong number format for package size!");
				}
			} else
			{
				Log.d(TAG, "No available update for package: " + connection.getPackageName());
				flag = errcode;
				errorMessage = serverReturn.getString("errmsg");
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, "Connection data load failed!!");
			flag = FLAG_NO_CONNECTION;
		}
	}

	private static JSONObject fetchJson(String url)
	{
		// A new client with 5-second connect and read timeouts is built on each call; every caught
		// failure, out-of-memory included, yields null, and other runtime exceptions reach the
		// caller.
		JSONObject json = null;
		try
		{
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = null;
			DefaultHttpClient client = new DefaultHttpClient();

			BasicHttpParams httpParams = new BasicHttpParams();
			httpParams.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5 * 1000); // 设置请求超时5秒
			httpParams.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5 * 1000); // 设置等待数据超时5秒
			client.setParams(httpParams);

			response = client.execute(httpGet);
			String strResult = EntityUtils.toString(response.getEntity());
			json = new JSONObject(strResult);

		} catch (ClientProtocolException e)
		{
			Log.d(TAG, "getJson ClientProtocolException============== " + e.getMessage());
			e.printStackTrace();
		} catch (ParseException e)
		{
			Log.d(TAG, "getJson ParseException============== " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e)
		{
			Log.d(TAG, "getJson IOException============== " + e.getMessage());
			e.printStackTrace();
		} catch (JSONException e)
		{
			Log.d(TAG, "getJson JSONException============== " + e.getMessage());
			e.printStackTrace();
		} catch (OutOfMemoryError error)
		{
			Log.w(TAG, "OOM happened when getJson for: " + error.getMessage());
			System.gc();
			System.gc();
			System.gc();
			json = null;
		}
		return json;
	}

	/**
	 * Create a lasting thread to check update. Just keep silently during this connection will never change user view.
	 * 
	 */
	private void startServerConnect()
	{
		// Resetting first means getFlag reports FLAG_NO_CONNECTION until a reply is parsed, and
		// the flag stays at that value when the fetch fails.
		flag = FLAG_NO_CONNECTION;
		new ServerConnectThread("update:ServerConnectThread").start();
	}

	/**整理空间，删除多余文件。比如所有不是downloadInfo对应的.part文件，以及不是最新版本的apk文件等
	 * 
	 */
	private void clearUselessFiles()
	{
		try
		{
			// getDownloadDir may be an empty string, which makes ensureDirectory throw; that
			// exception, like one from a null listing, ends in the catch below.
			UpdateHelper.ensureDirectory(listener.getDownloadDir());
			File cacheFileDir = new File(listener.getDownloadDir());
			File[] relicApks = cacheFileDir.listFiles(new ApkFileFilter(this, cacheFileDir));
			for (File f : relicApks)
				f.delete();

			File[] relicPartFiles = cacheFileDir.listFiles(new PartFileFilter(this, cacheFileDir));
			for (File f : relicPartFiles)
				if (!f.getName().startsWith(downloadInfo.getFileName())) f.delete();
		} catch (Exception ex)
		{
			ex.printStackTrace();
			Log.d(TAG, "Encounter exception when clear useless files!");
		}
	}

	/**
	 * Start update download. Make sure you have called <code>checkUpdate</code> before use this function. Otherwise
	 * there will be no download fired.
	 * 
	 */
	public synchronized void download(UpdateListener handler)
	{
		if (handler == null) throw new IllegalArgumentException("handler is null");
		if (handler.getContext() == null) throw new IllegalArgumentException("handler contains null context");

		// A download starts only when the server offered an update (flag 1 or 2) and nothing is in
		// progress, meaning downloadInfo is null or its status is negative. Any other call,
		// including one after a finished download (status 2), is silently ignored.
		if ((flag == FLAG_UPDATE_MANDATORY || flag == FLAG_UPDATE_NOT_MANDATORY)
				&& (downloadInfo == null || downloadInfo.status < 0))
		{
			listener = handler;
			if (downloadInfo == null)
			{
				// For example, a URL ending in /files/app.apk gives the title app.apk, and package
				// com.a with version code 12 gives the file name com.a_12.apk.
				String title = mUrl.substring(mUrl.lastIndexOf('/') + 1);
				String fileName = connection.getPackageName() + "_" + mVersionCode + ".apk";
				downloadInfo = new DownloadInfo(title, fileName);
			}
			// A retry after a failed or cancelled download must not see the old finished flag.
			finished = false;
			eventThread = new EventFireThread("update:EventFireThread");
			eventThread.start();
		}
	}

	/**Return the release at string from server if available
	 * 
	 * @return
	 */
	public String getReleaseAt()
	{
		return releaseAt;
	}

	/**Return the apk package size, may return <0 if the value not available yet.
	 * 
	 * @return
	 */
	public long getSize()
	{
		return size;
	}

	/**Return the download url of the update package
	 * 
	 * @return
	 */
	public String getUrl()
	{
		return mUrl;
	}

	/**Return the update version name
	 * 
	 * @return
	 */
	public String getVersionName()
	{
		return mVersionName;
	}

	/**
	 * 
	 * 
	 * <pre>
	 * flag=0：当前请求的包不存在更新，当前请求的包为内部测试包
	 * flag=1：更新提示非强制更新，且该版本不是内部测试包
	 * flag=2：更新提示为强制跟新，且该版本不是内部测试包
	 * flag=15：为内部测试包，注意，此时返回的version是内部测试包的版本号，主要是方面游戏内部版本统一
	 * </pre>
	 * 
	 * @return
	 */
	public int getFlag()
	{
		return flag;
	}

	/**Return the update version code
	 * 
	 * @return
	 */
	public int getVersionCode()
	{
		return mVersionCode;
	}

	/**Return the update version real info
	 * 
	 * @return
	 */
	public String getReleaseNote()
	{
		return releaseNote;
	}

	/**
	 * When the update manager cannot get new version properly. You can fetch the error message from server by this
	 * function.
	 * 
	 * @return
	 */
	public String getErrorMessage()
	{
		return errorMessage;
	}

	/**
	 * Only when you download update from server, you can cancel the download at mid way.
	 * 
	 */
	public void cancelDownload()
	{
		// Only sets the worker's cancelled field; the call does nothing before a download starts
		// or after onDownloadCanceled has cleared worker.
		if (this.worker != null)
		{
			this.worker.cancelled = true;
		}
	}

	/**Callback function when update worker finish.
	 * 
	 */
	void onDownloadComplete()
	{
		// Notifying while holding the lock cuts the loop's wait short so it stops promptly; the
		// listener is then called directly on the calling thread.
		synchronized (eventThread)
		{
			finished = true;
			eventThread.notify();
		}
		listener.onDownloadComplete(downloadInfo);
	}

	/**Callback function when update file is going to install
	 * 
	 */
	void onInstalling()
	{
		synchronized (eventThread)
		{
			finished = true;
			eventThread.notify();
		}
		// Clearing downloadInfo after the listener call lets the next download call build a fresh
		// DownloadInfo.
		downloadInfo.status = DownloadInfo.STATUS_INSTALLING;
		listener.onInstalling(downloadInfo);
		this.downloadInfo = null;
	}

	/**Callback function when update cancelled
	 * 
	 */
	void onDownloadCanceled()
	{
		synchronized (eventThread)
		{
			finished = true;
			eventThread.notify();
		}
		worker = null;
		// The negative status and zeroed byte count let download accept a retry; the event loop
		// skips negative statuses, so the cancel is reported here.
		downloadInfo.status = DownloadInfo.STATUS_DOWNLOAD_CANCELED;
		downloadInfo.downloaded = 0;
		listener.onStatusChanged(downloadInfo);
	}

	/**Wake the event fire thread so that it fires the current status at once.
	 * 
	 */
	void notifyEventThread()
	{
		synchronized (eventThread)
		{
			// Ends the current one-second wait early, so the loop fires the latest status at once
			// and then goes back to its interval.
			eventThread.notify();
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Threads
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**Event fire thread refreshes GUI tier every second when update downloading.
	 * 
	 */
	private class EventFireThread extends Thread
	{
		public EventFireThread(String thread)
		{
			super(thread);
		}

		@Override
		public void run()
		{
			Log.d(TAG, "Event fire thread started");

			// Clears a negative status left by a failed or cancelled attempt before the worker
			// starts.
			downloadInfo.status = DownloadInfo.STATUS_DOWNLOADING;
			worker = new UpdateWorker(UpdateManager.this, downloadInfo);
			new Thread(worker, "update:Updateworker").start();

			// Runs after the worker thread has started, so pruning the folder overlaps the start
			// of the download.
			clearUselessFiles();

			while (true)
			{
				synchronized (this)
				{
					// Listener exceptions are caught so that a failing callback cannot end the
					// loop.
					try
					{
						// Only installing is reported as such; checksum verifying (103) is not yet.
						if (downloadInfo.status == DownloadInfo.STATUS_INSTALLING)
							listener.onInstalling(downloadInfo);
						else if (downloadInfo.status > 0)
							listener.onStatusChanged(downloadInfo);
					} catch (Exception ex)
					{
						ex.printStackTrace();
						Log.e(TAG, "Event fire exception[" + ex + "]");
					}
					if (!finished)
					{
						try
						{
							// The timeout sets the one-second report interval; callbacks and
							// notifyEventThread can wake it sooner, and an interrupt is only
							// logged.
							this.wait(1000);
						} catch (InterruptedException ex)
						{
							Log.w(TAG, "The event fire thread was interrupted!");
						}
					}
				}
				if (finished) break;
			}

			eventThread = null;
			Log.d(TAG, "Event fire thread quit");
		}

	}

	/**Request thread saves the network time consumed when requesting from server. 
	 * 
	 */
	private class ServerConnectThread extends Thread
	{
		public ServerConnectThread(String thread)
		{
			super(thread);
		}

		@Override
		public void run()
		{
			// The system property wowreader.server points the update host elsewhere (a local stand-in).
			String urlBase = System.getProperty("wowreader.server", "http://updates.vendor.example") + "/device/appupd?package=" + connection.getPackageName();
			urlBase += "&vcode=" + connection.getVersionCode();
			urlBase += "&edition=" + connection.getVersionName();
			// encodeUrl keeps the delimiters : / = & ? so the query stays intact while other
			// characters are escaped; a version name "1.0 beta" is sent as "1.0+beta".
			String url = UpdateHelper.encodeUrl(urlBase);
			Log.d(TAG, "Update url: " + url);
			JSONObject result = fetchJson(url);
			if (result != null) parseResponse(result);
			// Runs on every outcome and only after parsing, so the context never receives the
			// manager before its fields are settled.
			connection.setController(UpdateManager.this);
		}
	}
}
