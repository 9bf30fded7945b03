/*
 * Static helpers for the update code: hex formatting, a StatFs free-space comparison, URL
 * encoding, and directory creation and deletion. Most of them catch their own exceptions and only
 * print them, so callers get a default result instead of an error.
 */
package com.syvorio.update;

import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**Helper for update utility.
 * 
 */
class UpdateHelper
{
	private static final String TAG = "update:Helper";
	private static final String PERCENT_SIGN = "%";
	private static final String PERCENT_SIGN_ENCODE = "%25";
	/**
	 * Maps the upper-case escapes that URLEncoder produces for these delimiters back to the raw
	 * characters, so encodeUrl keeps a query's structure.
	 */
	private static Map ESCAPE_MAP = new HashMap();
	static {
		ESCAPE_MAP.put("%3A", ":");
		ESCAPE_MAP.put("%2F", "/");
		ESCAPE_MAP.put("%3D", "=");
		ESCAPE_MAP.put("%26", "&");
		ESCAPE_MAP.put("%3F", "?");
	}

	/**Make byte[] var readable
	 * 
	 * @param bs input
	 * 
	 * @return readable result
	 */
	public static String toHex(byte[] bs)
	{
		String result = "";
		for (int i = 0; i < bs.length; i++)
		{
			// Negative bytes are shifted into 128..255, which always gives two digits: -1 gives
			// "ff", while 10 gives "a", padded to "0a", so the output is twice the array length.
			if (bs[i] < 0)
				result += Integer.toHexString(256 + bs[i]);
			else
			{
				String temp = Integer.toHexString(bs[i]);
				result += (temp.length() == 1 ? "0" + temp : temp);
			}
		}

		return result;
	}

	/**Compare the available space at path with the apk size
	 * 
	 * @param path update path in sdcard
	 * @param size apk size
	 * 
	 * @return true if the available space is less than size, else false (also on error)
	 */
	public static boolean hasEnoughSpace(String path, long size)
	{
		boolean result = false;
		try
		{
			StatFs stat = new StatFs(path);
			long blockSize = stat.getBlockSize();
			// The int block count is promoted to long by blockSize, so 1000 blocks of 4096 bytes
			// give 4096000 without int overflow.
			long availSize = stat.getAvailableBlocks() * blockSize;
			result = availSize < size;
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	/**Like URLEncoder.encode(), but leaves the symbols : / = & ? and % unencoded
	 * 
	 * @param url
	 * 
	 * @return null if url is null or blank
	 */
	public static String encodeUrl(String url)
	{
		if (url == null || "".equals(url.trim())) return null;
		String result = URLEncoder.encode(url);
		Iterator it = ESCAPE_MAP.keySet().iterator();
		String key = null;
		// Escapes already in the input survive: "%3A" encodes to "%253A", which no map key
		// matches, and the %25 step then restores "%3A"; a space still becomes "+".
		while (it.hasNext())
		{
			key = (String) it.next();
			result = result.replace(key, (String) (ESCAPE_MAP.get(key)));
		}
		// Convert encoded % back to %
		result = result.replace(PERCENT_SIGN_ENCODE, PERCENT_SIGN);
		return result;
	}

	public static void ensureDirectory(String filePath)
	{
		if (filePath == null || "".equals(filePath)) throw new IllegalArgumentException("Path is null or empty string!");
		File file = new File(filePath);
		if (!file.exists())
			file.mkdirs();
		else if (!file.isDirectory())
		{
			// A plain file at the path is removed so the directories can be created in its place.
			file.delete();
			file.mkdirs();
		}
	}

	public static void deleteFile(String path)
	{
		try
		{
			File f = new File(path);
			if (f.exists())
			{
				if (f.isFile())
				{
					f.delete();
					Log.d(TAG, "delete file -------------------- " + path);
				} else if (f.isDirectory())
				{
					deleteRecursive(path);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();

		}
	}

	public static void deleteRecursive(String path)
	{
		try
		{
			File f = new File(path);
			if (f != null)
			{

				if (f.exists())
				{
					File[] files = f.listFiles();
					for (int i = 0; i < files.length; i++)
					{
						if (files[i].isFile())
						{
							files[i].delete();
							Log.d(TAG, "delete file -------------------- " + files[i].getPath());
						} else if (files[i].isDirectory())
						{
							deleteRecursive(path + "/" + files[i].getName());
						}
					}
					// Children go first because File.delete fails on a non-empty directory; a path
					// that is not a directory gives a null listing, and the resulting exception is
					// caught and printed.
					f.delete();
				}
			}

		} catch (Exception e)
		{
			e.printStackTrace();

		}
	}

}
