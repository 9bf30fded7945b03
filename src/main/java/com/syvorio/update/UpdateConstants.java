/*
 * Holds the fixed values shared by the update classes: query fragments for the check URL, reply
 * field tags, timeouts, retry count, buffer sizes and file suffixes.
 */
package com.syvorio.update;

/**
 * Global constant definitions. 
 */
class UpdateConstants{
	public final static String UPDATE_URL = "http://update-server.example/device/appupd";
	
	/**
	 * The package fragment starts with '?', so it must come first, with the '&' fragments after
	 * it.
	 */
	public final static String UPDATE_PARAM_PACKAGE = "?package=";
	public final static String UPDATE_PARAM_VCODE = "&vcode=";
	public final static String UPDATE_PARAM_EDITION = "&edition=";
	
	public final static String TAG_ERRCODE = "errcode";
	public final static String TAG_ERRMSG = "errmsg";
	public final static String TAG_DATA = "data";
	public final static String TAG_FLAG = "flag";
	public final static String TAG_VNAME = "vname";
	public final static String TAG_VCODE = "vcode";
	public final static String TAG_SIZE = "size";
	public final static String TAG_RELEASE_NOTE = "relnote";
	public final static String TAG_RELEASE_AT = "release_at";
	public final static String TAG_URL = "url";
	public final static String TAG_CHECKSUM = "checksum";
	
	/**
	 * Milliseconds; the download timeout is used both for connecting and for each socket read.
	 */
	public static final int CONNECTION_TIMEOUT = 5000;
	public static final int DOWNLOAD_TIMEOUT = 10000;
	public static final int DOWNLOAD_RETRY_TIMES = 5;
	/**
	 * Downloads read up to 8 KB at a time and write to disk in blocks of up to 40 KB.
	 */
	public static final int DOWNLOAD_FLUSH_BLOCK_SIZE = 40*1024; // byte
	public static final int DOWNLOAD_STEP_BUFFER_SIZE = 8*1024; // byte
	public static final long EVENT_FIRE_INTERVAL = 1000; // MS
	
	public static final String DOWNLOAD_PART_SUFIX = ".part";
	public static final String APK_SUFIX = ".apk";
	
}
