/*
 * Shared constants with no behaviour of their own: field-name strings (TAG_*), intent actions and
 * extras, status and progress codes, content-provider URI parts, storage directory names and file
 * suffixes. Other classes compare against these values, so changing one changes the matching
 * wherever it is used. For example, AppConfig maps every resource type to LOCAL_DIR_BOOK, and
 * ResourceHelper uses the STATUS_* and RESOURCE_* codes when it checks downloads.
 */
package com.syvorio.wowreader.bookonline.util;

public class AppConstants {

	/**
	 * Android system property keys for the device model, hardware, revision and board platform.
	 */
	public static final String SYS_PROPERTY_TAG_MODEL = "ro.product.model";
	public static final String SYS_PROPERTY_TAG_HW = "ro.hardware";
	public static final String SYS_PROPERTY_TAG_HW_VERSION = "ro.revision";
	public static final String SYS_PROPERTY_TAG_BOARD = "ro.board.platform";
	
	/**
	 * Package names of this app and a companion app, in the form ResourceHelper.launchPackageApp
	 * accepts.
	 */
	public static final String WOWREADER = "com.syvorio.wowreader";
	public static final String WOWVPLAYER = "com.syvorio.wowvplayer";
	
	public static final String INTENT_EXTRA_ROUTE_TYPE = "routeType";
	
	public static final String INTENT_WOWREADER_UPDATE = "com.syvorio.wowreader.action.UPDATE_BOOKS";
	
	public static final int STAR_UPDATE_SINGLE_ITEM = 1;
	public static final int STAR_UPDATE_SINGLE_ADAPTER = 2;
	public static final int STAR_UPDATE_MULTI_ADAPTER = 3;
	public static final String JSONSTRING = "json_string";
	
	public static final String TAG_DATA = "data";//data
	public static final String TAG_COUNT = "count";//total num of results
	public static final String TAG_EXTRA = "extra";//extra param
	public static final String TAG_EXTRA_OOR = "oor";//is query out of range
	public static final String TAG_EXTRA_TOTAL = "total";//total items of the query
	public static final String TAG_EXTRA_START = "start";//start of the query
	
	public static final String TAG_VLOG = "vlog";//vlog
	public static final String TAG_ID = "id";//resource id
	public static final String TAG_HLNAME = "name_hl";//highlighted title
	public static final String TAG_NAME = "name";//name
	public static final String TAG_THUMB = "thumb";//thumbnail
	public static final String TAG_STAR ="star";//star
	public static final String TAG_COMMENTS ="comments";//comment amount ...
	public static final String TAG_DOWNLOADS ="downloads";//downloads
	public static final String TAG_DLOG ="dlog";
	public static final String TAG_DHEADERS ="dheaders";
	public static final String TAG_URLS ="urls";//urls
	public static final String TAG_URL = "url";
	public static final String TAG_SRC_URL = "src_url";//src url
	public static final String TAG_SRC_CLICKABLE = "src_clickable";
	public static final String TAG_Q = "q";
	public static final String TAG_CONTENT = "content";//related content
	public static final String TAG_PROGRESS = "progress";//download progress
	public static final String TAG_CODE= "code";
	public static final String TAG_TITLE= "title";
	public static final String TAG_APIVER= "apiver";
	public static final String TAG_UNID= "unid";
	public static final String TAG_TYPE= "type";
	public static final String TAG_RELATED_URL= "related_url";
	
	public static final String TAG_FILENAME= "filename";
	public static final String TAG_FILESIZE= "filesize";
	public static final String TAG_FORMAT= "format";
	
	public static final String TAG_STAR_COUNT = "star_count";//star amount ...
	public static final String TAG_COMMENT_COUNT = "comment_count";//comment amount ...
	public static final String TAG_MY_COMMENTS = "my_comment";//my comment ...
	public static final String TAG_CODES = "codes";
	public static final String UUID = "uuid";
	
	public static final String TAG_PARTS_URL = "parts_url";
	public static final String TAG_CHAPTERS_URL = "chapters_url";

	/**
	 * COMPOSITION_SINGLE, COMPOSITION_PART and COMPOSITION_CHAPTER are the distinct values 0, 1
	 * and 2 for the composition field.
	 */
	public static final int COMPOSITION_SINGLE = 0;
	public static final String TAG_COMPOSITION = "composition";

	public static final String TAG_CATEGORY = "category";

	public static final String TAG_WORD_COUNT = "word_count";

	public static final String TAG_INTRO = "intro";

	public static final String TAG_AUTHOR = "author";
	
	public static final String TAG_UPDATED_AT = "updated_at";

	public static final int SEARCH_API_VERSION = 1;
	public static final int SEARCH_API_ERRCODE = 0;

	public static final int CATEGORY_TOTAL = 0;
	public static final int CATEGORY_SERIAL = 1;
	public static final int CATEGORY_COMPLETE = 2;

	public static final String TAG_SUGGESTIONS = "suggestions";

	/**
	 * The five flag values 0 to 4 are distinct, so each flag can be told apart by equality.
	 */
	public static final int FLAG_TOP_KEY = 4;
	public static final int FLAG_KEYWORD = 3;
	public static final int FLAG_TOP = 2;
	public static final int FLAG_NEW = 1;
	public static final int FLAG_HOT = 0;

	public static final String TAG_SEQ = "seq";

	public static final String FROM_START_CHAPTER = "start";

	public static final String RESOURCE_PROVIDER_SCHEME = "content://";
	public static final String RESOURCE_PROVIDER_AUTHORITY = "com.syvorio.wowreader.bookonline.provider.resourceprovider";

	public static final String RESOURCE_PROVIDER_PATH_BOOK = "book";
	public static final String RESOURCE_PROVIDER = RESOURCE_PROVIDER_SCHEME+RESOURCE_PROVIDER_AUTHORITY+"/";

	public static final String RESOURCE_TYPE_ALL = "all";
	/**
	 * Same text, book, as LOCAL_DIR_BOOK; refreshResourceStatus compares a book's type against
	 * this to choose the novel file-name rule.
	 */
	public static final String RESOURCE_TYPE_NOVEL = "book";

	public static final String HOME_RESOURCE_TYPE_ZJBB = "mobile";

	public static final String STATUS = "status";
	/**
	 * ResourceHelper.sendMediaScanRemove broadcasts REMOVE_DIR for directories and REMOVE_FILE
	 * otherwise.
	 */
	public static final String ACTION_MEDIA_SCANNER_REMOVE_DIR = "android.intent.action.MEDIA_SCANNER_REMOVE_DIR";
	public static final String ACTION_MEDIA_SCANNER_SCAN_DIR = "android.intent.action.MEDIA_SCANNER_SCAN_DIR";
	public static final String ACTION_MEDIA_SCANNER_REMOVE_FILE = "android.intent.action.MEDIA_SCANNER_REMOVE_FILE";
	/**
	 * The same text that sendMediaScanRemove checks for before mapping the mount point to C.
	 */
	public static final String MOUNT_POINT_SDCARD = "sdcard";

	/**
	 * Download record status: refreshResourceStatus treats QUEUED (0) as in progress and any other
	 * status as finished.
	 */
	public static final int STATUS_DOWNLOADED = 1;
	public static final int STATUS_QUEUED = 0;

	/**
	 * Progress values set on a BookListItem: 0 downloading, 1 not downloaded, 2 downloaded.
	 */
	public static final int RESOURCE_DOWNLOADED = 2;
	public static final int RESOURCE_NO_DOWNLOADED = 1;
	public static final int RESOURCE_DOWNLOADING = 0;

	public static final String OPEN_ONLINE_BOOK_CHAPTER_PARAM = "chapter";

	public static final String WOWREADER_PARAM_OPERATION = "op";
	public static final String WOWREADER_OP_ADD = "add";
	public static final String WOWREADER_OP_DELETE = "delete";
	public static final String WOWREADER_PARAM_PATH = "path";
	/**
	 * Passed as the duration argument to Toast.makeText by both toast helpers in ResourceHelper.
	 */
	public static final int TOAST_TIME = 4000;
	public static final String RELATED_PREFIX = "rid:";
	
	public static final int COMPOSITION_PART = 1;
	public static final int COMPOSITION_CHAPTER = 2;
	/**
	 * File suffixes for book chapter files, chapter content files and cover images.
	 */
	public final static String BOOK_CHAPTER_SUFIX = ".lts";
	public final static String BOOK_CHAPTER_CONTENT_SUFIX = ".ltb";
	public final static String BOOK_COVER_SUFFIX = ".jpg";
	
	/**
	 * The single sub-directory name that AppConfig.getResourceType returns for every resource
	 * type.
	 */
	public final static String LOCAL_DIR_BOOK = "book";
	public static final String LETOU = "letou";
	
}
