/*
 * Drives the in-app update: checkVersion asks the update server off the main thread and shows a
 * dialog on the shelves activity when a package URL comes back. downloadUpdate opens an
 * app-private file named after the package, and a background task fetches the update info again
 * and streams the APK into it. When the download completes, the handler compares the archive's
 * signatures with those of the installed package and only then launches the system installer. The
 * instance keeps shared state: mActivity and apkFileName are set by downloadUpdate and read by the
 * completion handler, and mContext is replaced by checkVersion.
 */
package com.syvorio.wowreader.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.syvorio.wowreader.bookonline.util.AppConfig;
import com.syvorio.wowreader.ui.MovableBookShelvesActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

//wow app auto update process
public final class VersionChecker 
{
	private static final String TAG = "VersionChecker";
	/**
	 * Server errcode reported as "no available package". It is final with a constant initialiser,
	 * which lets it serve as a case label in fetchUpdateInfo.
	 */
	private final int noPackageCode = 15;
	
	final private static String UPDATE_URL = "/device/appupd?";
	/**
	 * 30 seconds, used for both the connect timeout and the socket read timeout.
	 */
	final private static int CONNECTION_TIMEOUT = 30 * 1000;
	
	public static final String ACTION_CHECK_VERSION = "com.syvorio.wowreader.action.check_version";
	public static final String ACTION_UPDATE_APP = "com.syvorio.wowreader.action.update_app";
	
	/**
	 * One shared handler serves every download started from this instance.
	 */
	private DownloadListener downloadListener = new DownloadCompleteHandler();
	/**
	 * Both stay null until downloadUpdate sets them; the completion handler and the signature
	 * check dereference them.
	 */
	private String apkFileName = null;
	private Activity mActivity = null;
	
	/**
	 * Set by the constructor and replaced with the activity by checkVersion; it supplies package
	 * data for the query and starts the installer.
	 */
	private Context mContext;
	/**
	 * Looks up this app's own PackageInfo with meta-data; a NameNotFoundException is logged and
	 * null is returned.
	 */
	public static PackageInfo getPackageInfo2(Context context)
	{
		PackageInfo info = null;
		try
		{
			info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, "e["+e.getMessage());
		}
		return info;
	}
	public VersionChecker(Context context)
	{
		mContext = context;
	}
	
	/**
	 * Static and synchronized, so only one download runs at a time across all instances. Returns
	 * false without touching os when info, its URL or os is null.
	 */
	public static synchronized boolean downloadApk(VersionInfo info, OutputStream os)
	{
		boolean retVal = false;
		if(info!=null && info.getUrl() !=null && os != null)
		{
			String url = info.getUrl();			
			int bytesRead = 0;
			InputStream is = null;
			try
			{
		
				URL updateUrl = new URL(url);
				is = updateUrl.openStream();
				byte bytesIn[] = new byte[1024];
				
				// read runs before the permission check, so one chunk may be read and then dropped
				// when downloading is no longer allowed.
				while((bytesRead = is.read(bytesIn)) != -1 
					&& org.geometerplus.library.Library.getInstance().isDownloadAllowed())
				{
					os.write(bytesIn, 0, bytesRead);
				}
			}
			catch(IOException exc)
			{
				Log.e(TAG, "read exception["+exc+"]");
				// The finally block still runs and closes both streams after this return.
				return false;
			}
			finally
			{
				try
				{
					is.close();
					os.close();
				}
				catch(Exception exc)
				{
					Log.e(TAG, "error in close stream!");
				}
			}			
			// Checking again tells a finished stream apart from a stopped one: if downloading was
			// turned off mid-way, the loop ends early, the partial file stays and false is
			// returned.
			retVal = org.geometerplus.library.Library.getInstance().isDownloadAllowed();
		}		
		return retVal;
	}
		
	/**
	 * Returns the response body decoded as UTF-8 with line breaks removed. Network errors
	 * propagate as IOException, and redirects are not followed because of createHttpParams.
	 */
	private String httpGet(String url) throws IOException
	{
        Log.v(TAG, "url["+url+"]");
        String jsonStr = null;
        
        DefaultHttpClient dhc = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        
        dhc.setParams(createHttpParams());
        
        final HttpResponse response = dhc.execute(get);
        final HttpEntity entity = response.getEntity();
        
        BufferedReader in
        	= new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 512);
        
        StringBuffer sb = new StringBuffer();
        String temp = "";
        
        while (( temp= in.readLine())!= null) 
        {
            sb.append(temp);
        }
        
        in.close();            
        dhc.getConnectionManager().shutdown();
        
        jsonStr = sb.toString();
        return jsonStr;
    }
	
	private String buildQueryString()
	{
		String packageName = SystemInfo.getPackageName(mContext);
		String packageVer = SystemInfo.getVersionCode(mContext);	
		
		StringBuilder builder = new StringBuilder();
		Formatter formatter = new Formatter(builder);
		
		// Example: package "a.b" with version code "12" gives "package=a.b&vcode=12". Only spaces
		// are replaced, by '+', and no other URL encoding is done.
		return formatter.format("package=%s&vcode=%s", packageName, packageVer)
			.toString().trim().replace(' ', '+');
	}
	
	private HttpParams createHttpParams() 
	{
		final HttpParams params = new BasicHttpParams();
		// Stale-connection checking is turned off and redirects are disabled, so a redirect
		// response is read as the body.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT);
		HttpClientParams.setRedirecting(params, false);
		return params;
	}
	
	/**
	 * Runs the fetch and the download on a worker thread and hands the result to the listener on
	 * the UI thread.
	 */
	class DownloadTask extends AsyncTask<Void, Void, Boolean>
	{
		private DownloadListener downloadListener;
		private FileOutputStream outputStream;
		private VersionInfo info;
		
		public DownloadTask(FileOutputStream os, DownloadListener listener)
		{
			outputStream = os;
			downloadListener = listener;
		}
		
		protected Boolean doInBackground(Void... params)
		{
			info = fetchUpdateInfo();
			// A null info (fetch failed or no package) or a null stream (file could not be opened)
			// makes downloadApk return false.
			return downloadApk(info, outputStream);
		}

		protected void onPostExecute(Boolean result)
		{
			notifyDownloadDone(result);
		}
		
		protected void notifyDownloadDone(Boolean isFinished)
		{
			downloadListener.onDownloadFinished(isFinished);
		} 
	}
	
	private interface DownloadListener
	{
		void onDownloadFinished(boolean isFinished);
	}

	/**
	 * Background check whose result is true only when the server returned a package URL.
	 */
	class VersionCheckTask extends AsyncTask<Void, Void, Boolean>
	{
		MovableBookShelvesActivity activity;
		private UpdateCheckListener listener;
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask publishes the background
		 * result to the UI thread before onPostExecute runs.
		 */
		private VersionInfo info;	
		public VersionCheckTask(MovableBookShelvesActivity activity, UpdateCheckListener listener)
		{
			this.activity = activity;
			this.listener = listener;
			info = null;
		}

		protected Boolean doInBackground(Void... params)
		{
			Log.v(TAG, "PackageVerCheckTask:doInBackground!!!");
			info = fetchUpdateInfo();
			return (info != null && info.getUrl() != null);
		}

		protected void onPostExecute(Boolean result)
		{
			notifyResult(result);
		}

		protected void notifyResult(Boolean isFinished)
		{
			listener.onCheckFinished(isFinished, info, activity);
		} 
	}

	public void downloadUpdate(Activity activity)
	{
		// These fields must be set before the task starts, because the completion handler reads
		// them. Example: package "com.x.y" writes "com.x.y.apk" in the app's files directory.
		mActivity = activity;	
		apkFileName = activity.getPackageName()+".apk";
		FileOutputStream outStream = null;	
		try
		{
			outStream = activity.openFileOutput(apkFileName, Context.MODE_WORLD_READABLE);
		}
		catch(FileNotFoundException e)
		{
			Log.e(TAG, "e[" + e.getMessage() + "]");
		}
		// If openFileOutput failed, outStream is null; the task then reports false and nothing is
		// installed.
		DownloadTask downloadTask = new DownloadTask(outStream, downloadListener);
		downloadTask.execute();
	}
	
	private void installTestApk(String fileName, OutputStream os)
	{
		try
		{
			FileInputStream fin = new FileInputStream("/sdcard/wowBook.apk");						
			byte buffer[] = new byte[1024];
			int bytesRead;
			try
			{
				while((bytesRead = fin.read(buffer)) != -1)
				{
					os.write(buffer, 0, bytesRead);
				}
			}
			catch(Exception exc)
			{
				Log.e(TAG, "e["+exc.getMessage()+"]");
			}
			finally
			{
				try
				{
					fin.close();
					os.close();
				}
				catch(Exception exc)
				{
					Log.e(TAG, "e["+exc.getMessage()+"]");
				}
			}
		}
		catch(Exception exc)
		{
			Log.e(TAG, "createTestApk issue["+exc.getMessage()+"]");
			return;
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(mActivity.getFileStreamPath(apkFileName)),
				"application/vnd.android.package-archive");
		mActivity.startActivity(intent);
	}

	private class DownloadCompleteHandler implements DownloadListener
	{
		@Override	
		public void onDownloadFinished(boolean isFinished)
		{
			// On a failed or stopped download only the log line is written; a mismatched signature
			// also stops the install.
			Log.d(TAG, "Download finished["+isFinished+"]");			
			
			if(isFinished)
			{
				if(!isSignedAsInstalledPackage(mActivity.getFileStreamPath(apkFileName).getAbsolutePath()))
				{
					Log.e(TAG, "downloaded package does not match the installed package signature");
					return;
				}
				//install the file after downloading
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(mActivity.getFileStreamPath(apkFileName)),
					"application/vnd.android.package-archive");
				// The installer is started through mContext, which checkVersion may have replaced
				// with the shelves activity.
				mContext.startActivity(intent);
			}
		}
	}

	/**
	 * Returns false when the archive cannot be parsed, has no signatures, or declares a different
	 * package name than this app. Signatures are compared as sets, so order is ignored, but the
	 * sets must match exactly: archive {A} against installed {A,B} is false.
	 */
	private boolean isSignedAsInstalledPackage(String apkPath)
	{
		PackageManager pm = mActivity.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if(archive == null || archive.signatures == null || archive.signatures.length == 0
			|| !mActivity.getPackageName().equals(archive.packageName))
		{
			return false;
		}
		try
		{
			PackageInfo installed = pm.getPackageInfo(mActivity.getPackageName(),
					PackageManager.GET_SIGNATURES);
			if(installed.signatures == null || installed.signatures.length == 0)
			{
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
				.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		}
		catch(PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, "e["+e.getMessage());
			return false;
		}
	}
		
	/**
	 * Does network I/O on the calling thread, so it is called from the background tasks. The URL
	 * is the configured server host plus UPDATE_URL plus the query string. The reply must be a
	 * JSON object whose errcode is a numeric string. Example:
	 * {"errcode":"0","data":{"url":"…","relnote":"…"}} yields a VersionInfo, while errcode equal
	 * to noPackageCode or any other value falls through to null.
	 */
	public VersionInfo fetchUpdateInfo()
	{
		try
		{
			String url = AppConfig.getServerHost("http://appupdate.example") + UPDATE_URL + buildQueryString();
			String response = httpGet(url);
			Log.e(TAG, "["+response+"]");
			
			// A reply that is not a JSON object, e.g. an array, throws ClassCastException; a
			// non-numeric errcode throws NumberFormatException, caught by the last handler. Every
			// failure returns null.
			JSONObject json = (JSONObject) new JSONTokener(response).nextValue();
			
			int errcode = Integer.parseInt(json.getString("errcode"));
			switch(errcode)
			{
			case 0:
				Log.e(TAG, "OK!!");
				JSONObject data = json.getJSONObject("data");
				String apkUrl = data.getString("url");
				Log.e(TAG, "url["+apkUrl+"]");
				String relnote = data.getString("relnote");
				Log.e(TAG, "relnote["+relnote+"]");
				return new VersionInfo(apkUrl, relnote);
			case noPackageCode:
				Log.e(TAG, "no available package!!");
				break;
			}
		} 
		catch (JSONException e) 
		{
			Log.e(TAG, "JSONException = " + e.toString());
		} 
		catch (ClassCastException e) 
		{
			Log.e(TAG, "JSONException = " + e.toString());
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "doLogin Exception = " + e.toString());
		} 
		return null;		
	}
	
	private interface UpdateCheckListener
	{
		void onCheckFinished(boolean isFinished, VersionInfo info, MovableBookShelvesActivity activity);
	}

	private class ShowDialogListener implements UpdateCheckListener
	{
		@Override
		public void onCheckFinished(boolean isFinished, VersionInfo info, MovableBookShelvesActivity activity)
		{
			// Nothing is shown when the check failed or found no package.
			if(isFinished && info!=null)
			{
				Log.d(TAG, "version check finished[" + isFinished + "]url["
					+ info.getUrl() + "]relnote[" + info.getReleaseNote()+"]");
				activity.showDialog(3);
			}
		}
	}
	private ShowDialogListener dialogListener = new ShowDialogListener();
	/**
	 * Replaces mContext with the activity, so later query strings and installer launches use it.
	 */
	public void checkVersion(MovableBookShelvesActivity activity)
	{
		mContext = activity;
		VersionCheckTask versionCheckTask = new VersionCheckTask(activity, dialogListener);
		versionCheckTask.execute();
	}

	/**
	 * Immutable pair of the APK URL and release note parsed from the server's data object.
	 */
	private class VersionInfo
	{
		private String mUrl;
		private String releaseNote;

		public VersionInfo(String url, String releaseNote)
		{
			mUrl = url;
			this.releaseNote = releaseNote;
		}	
		public String getUrl()
		{
			return mUrl;
		}	
		public String getReleaseNote()
		{
			return releaseNote;
		}	
	}
}
