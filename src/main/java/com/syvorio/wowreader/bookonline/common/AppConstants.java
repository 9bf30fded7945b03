/*
 * Shared constants for the app: the application name and default host, URL fragments that embed
 * that name, JSON keys, task and sort-order codes, settings and preference keys, time spans in
 * milliseconds and a timestamp pattern. As interface fields they are static final compile-time
 * constants.
 */
package com.syvorio.wowreader.bookonline.common;

public interface AppConstants {
	public static final String APPLICATION = "wowReader";
	
	public static final String DEFAULT_HOST = "http://m.bookstore.example";
	
	/**
	 * Built by concatenating APPLICATION, so changing that name changes this request string; the
	 * trailing "&id=" expects the caller to append an id.
	 */
	public static final String URL_CN_DETAIL_ID = "/api/detail?type=book&cn=" + APPLICATION + "&id=";
	/**
	 * Starts with "&", so it must follow an existing query string, with a sequence value appended
	 * after "last_seq=".
	 */
	public static final String URL_CN_LAST_SEQ = "&cn=" + APPLICATION + "&last_seq=";
	
	// Item Json Define
	public static final String ID = "id";
	public static final String JSON_NAME = "name";
	public static final String JSON_DATA = "data";
	public static final String JSON_BOOK = "book";
	public static final String JSON_LCHAPTER_URL = "lchapter_url";
	public static final String JSON_LCHAPTER_TITLE = "lchapter_title";
	public static final String JSON_CHAPTERS_URL = "chapters_url";
	public static final String JSON_LCHAPTER_SEQ = "lchapter_seq";
	public static final String JSON_ITEMS = "items";
	public static final String JSON_TOTAL = "total";
	
	// Task
	public static final int MORE_LOADING_TASK = 0;
	public static final int SORT_LOADING_TASK = 1;
	
	// Order
	public static final int ORDERBY_NEW = 1;
	public static final int ORDERBY_HOT = 2;
	public static final int ORDERBY_SIZE = 3;
	
	public static final String BOOKSHELF_MODEL = "shelfmodel";
	
	// Setting for developer
	public static final String SETTINGS = "settings";
	
	public static final String SETTINGS_DEVELOPER = "developer";
	public static final String SETTINGS_DEVELOPER_ERROR = "settings_developer_error_report";
	public static final String SETTINGS_DISABLE_LOAD_THUMBNAIL = "settings_disable_load_thumbnail";
	
	// Sharepreference for Client
	public static final String SP_NOW = "now";
	public static final String SP_LAST = "serial_check_time";
	
	/**
	 * 12 hours in milliseconds: 12 × 60 × 60 × 1000 = 43200000.
	 */
	public static final long HALF_A_DAY = 43200000;
	/**
	 * 24 hours in milliseconds, twice HALF_A_DAY.
	 */
	public static final long TIME_A_DAY = 86400000;
	public static final String WOWREADER_LAST_CLEAN = "cache_clean_time";
	
	// Datetime Format
	public static final String TIME_FORMAT_YYYYMMDDHHMMSS = "yyyyMMddHHmmss";
	
	public static final String EMPTY_STR = "";
}
