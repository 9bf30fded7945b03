/*
 * Static helpers around a flat file cache of JSON objects: readCache checks a file's age and
 * parses it, fetchJson downloads and parses, and writeCache stores through saveJson, which writes
 * a .part file and renames it over the target. None throws; failures are logged and come back as
 * null or are dropped.
 */
package com.syvorio.wowreader.bookonline.api;

import android.util.Log;

import com.syvorio.wowreader.bookonline.util.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Fetches JSON over HTTP GET and keeps responses in the .cache directory, one file per URL
 * (the URL-encoded URL is the file name). A cached copy is fresh for AppConfig.getJsonCacheLimit()
 * hours.
 */
public class JsonCache {
    private static final String TAG = "JsonCache";
    private static final String ENCODING = "UTF-8";

    private static File cacheFile(String url) {
        // The one-argument URLEncoder.encode escapes characters such as '/', ':' and '?' using the
        // platform default charset, so each URL becomes a single file name directly under the
        // cache directory.
        return new File(AppConfig.getCacheDir() + "/" + URLEncoder.encode(url));
    }

    /**
     * Returns the cached response of url, or null when there is none, it does not parse, or it is
     * older than the cache limit and allowStale is false.
     */
    public static JSONObject readCache(String url, boolean allowStale) {
        File file = cacheFile(url);
        if (!file.isFile()) {
            return null;
        }
        // lastModified returns 0 when it cannot be read, which makes the age huge and the copy
        // count as stale.
        long age = System.currentTimeMillis() - file.lastModified();
        // Example: a limit of 24 hours is 24 × 3600 × 1000 = 86,400,000 ms; the long literals keep
        // the product from overflowing int.
        if (!allowStale && age > AppConfig.getJsonCacheLimit() * 3600L * 1000L) {
            return null;
        }
        try {
            return new JSONObject(readText(file));
        } catch (Exception e) {
            Log.e(TAG, "read cache of [" + url + "] failed");
            return null;
        }
    }

    /**
     * GETs url on the calling thread; null on any failure, a non-2xx status or a body that is not
     * a JSON object.
     */
    public static JSONObject fetchJson(String url) {
        try {
            HttpGet request = new HttpGet(url);
            // A fresh client per call; execute blocks the calling thread until the response
            // arrives.
            HttpResponse response = new DefaultHttpClient().execute(request);
            int status = response.getStatusLine().getStatusCode();
            if (status < 200 || status >= 300) {
                Log.e(TAG, "fetch [" + url + "] status " + status);
                return null;
            }
            // UTF-8 is used only when the response names no charset.
            return new JSONObject(EntityUtils.toString(response.getEntity(), ENCODING));
        } catch (Exception e) {
            Log.e(TAG, "fetch [" + url + "] failed: " + e);
            return null;
        }
    }

    public static void writeCache(String url, JSONObject json) {
        saveJson(cacheFile(url).getPath(), json);
    }

    /**
     * Writes json to path through a ".part" file, creating the parent directories. A failure is
     * only logged.
     */
    public static void saveJson(String path, JSONObject json) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        File part = new File(path + ".part");
        try {
            FileOutputStream out = new FileOutputStream(part);
            try {
                out.write(json.toString().getBytes(ENCODING));
            } finally {
                out.close();
            }
            // The old file is deleted before the rename; between the two steps no cache file
            // exists, and readCache then returns null.
            if (file.exists()) {
                file.delete();
            }
            // After a failed rename the .part file stays behind and the target is missing until
            // the next write.
            if (!part.renameTo(file)) {
                Log.e(TAG, "rename " + part + " failed");
            }
        } catch (IOException e) {
            Log.e(TAG, "write " + path + " failed: " + e);
        }
    }

    private static String readText(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            // Decoding once after all the reads keeps a multi-byte character from being split
            // across two buffers.
            return bytes.toString(ENCODING);
        } finally {
            in.close();
        }
    }
}
