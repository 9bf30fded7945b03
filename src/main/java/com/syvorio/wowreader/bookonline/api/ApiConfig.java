/*
 * Builds the request URLs for the online book service from a configuration the server supplies. On
 * construction, load reads the config JSON from JsonCache or fetches it over the network, and
 * parseConfig stores the API version, the api and file host lists, and the endpoint paths. Each
 * URL builder puts the first api host in front of a stored or given path, then appends the shared
 * device and locale query parameters through appendCommonParams. Some builders also add page size,
 * page, category or sort parameters. Static state holds the singleton, a guard flag for the init
 * thread, cached device properties, and views disabled by disableView and re-enabled together by
 * enableDisabledViews.
 */
package com.syvorio.wowreader.bookonline.api;

import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.syvorio.sysprop.SystemProperties;
import com.syvorio.wowreader.bookonline.data.BookCategory;
import com.syvorio.wowreader.bookonline.data.DataManager;
import com.syvorio.wowreader.bookonline.data.NavigationItem;
import com.syvorio.wowreader.bookonline.util.AppConfig;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiConfig {
    private static final String TAG = "wowReader.ApiConfig";

    private static final String HTTP_PREFIX = "http://";
    /**
     * The "&" form is used when the URL already has a query string, and the "?" form starts one;
     * both appendCommonParams and buildConfigUrl choose by looking for '?'.
     */
    private static final String URL_CN = "&cn=wowreader";
    private static final String URL_CN_FIRST = "?cn=wowreader";

    private static final String URL_ID = "&id=";
    private static final String URL_UNID = "&unid=";
    private static final String URL_MODEL = "&model=";
    private static final String URL_HARDWARE = "&hardware=";
    private static final String URL_BOARD = "&board=";

    private static final String URL_LANG = "&lang=";
    private static final String URL_SDK = "&sdk=";
    private static final String URL_COMMENTS = "&comment_codes=";

    private static final String URL_CATEGORY_TOTAL = "";
    /**
     * Category filters: catType 1 adds URL_CATEGORY_SERIAL, catType 2 adds URL_CATEGORY_COMPLETE,
     * and any other value adds nothing.
     */
    private static final String URL_CATEGORY_SERIAL = "&composition=2&prog_id=1";
    private static final String URL_CATEGORY_COMPLETE = "&prog_id=2";

    private static final String URL_ORDERBY_NEW = "&orderby=new";
    private static final String URL_ORDERBY_HOT = "&orderby=hot";
    private static final String URL_ORDERBY_SIZE = "&orderby=size";

    private static final String URL_ITEMS_NUM = "&ps=";
    private static final String URL_PAGE_NUM = "&p=";
    private static final String URL_STAR = "&star=";
    private static final String URL_KEYWORD_SEARCH = "&q=";
    private static final String URL_RESOLUTION = "&resolution=";

    private static final String TAG_APIVER = "apiver";
    private static final String TAG_EXTRA = "extra";
    private static final String TAG_API_HOSTS = "api_hosts";

    private static final String TAG_FILE_HOSTS = "file_hosts";

    private static final String TAG_DATA = "data";
    private static final String TAG_SEARCH = "search";
    private static final String TAG_HOME = "home";
    private static final String TAG_GETID = "getid";
    private static final String TAG_TOPCAT_LIST = "topcat_list";
    private static final String TAG_CATEGORY_LIST = "category_list";
    private static final String TAG_REQUISITE = "requisite";
    private static final String TAG_SUGGEST = "suggest";
    private static final String TAG_HOT_WORDS = "hot_words";
    private static final String TAG_PARTNERS = "partners";
    private static final String TAG_ALL = "all";
    private static final String TAG_ALLOW_INVALIDATE_CACHE = "allow_invalidate_cache";

    /**
     * Filled lazily by the getters below with URL-encoded system properties, so each property is
     * read only once per process.
     */
    private static String cachedBoardPlatform = null;
    private static String cachedModel = null;
    private static String cachedHardware = null;
    /**
     * Set from outside through setResolution; if it was never set, string concatenation appends
     * the literal text "null".
     */
    private static String resolution = null;

    public static void setResolution(String dim) {
        resolution = dim;
    }

    private String appendCommonParams(String url) {
        String ret = null;
        if (url.indexOf('?') < 0) {
            ret = url + URL_CN_FIRST;
        } else {
            ret = url + URL_CN;
        }
        
        ret += URL_UNID + AppConfig.getUnid();
        ret += URL_BOARD + getBoardPlatform();
        ret += URL_SDK + Build.VERSION.SDK_INT;
        ret += URL_MODEL + getModel();
        ret += URL_HARDWARE + getHardware();
        ret += URL_RESOLUTION + resolution;

        // The language is read on every call so a locale change shows up at once, while the device
        // properties stay cached.
        String lang = Locale.getDefault().getLanguage();
        ret += URL_LANG + lang;

        return ret;
    }

    /**
     * The page size from AppConfig goes after all the common parameters, as "&ps=N".
     */
    private String appendCommonParamsWithPageSize(String url) {
        int size = AppConfig.getItemsPerPage();

        String ret = appendCommonParams(url);
        ret += URL_ITEMS_NUM + size;
        return ret;
    }
    
    /**
     * Any missing key or wrong type makes the org.json getters throw, and that is rethrown as
     * ConfigLoadException so load can retry with fresh data. Fields assigned before the failing
     * key keep their new values.
     */
    private void parseConfig(JSONObject json) {
    	try {
	        version = json.getInt(TAG_APIVER);

	        //handle extra for api host configure
	        JSONObject extra = json.getJSONObject(TAG_EXTRA);

	        JSONArray api_hosts = extra.getJSONArray(TAG_API_HOSTS);
	        apiHosts = new ArrayList();
	        for (int i = 0; i < api_hosts.length(); i++) {
	            String host = api_hosts.getString(i);
	            if (!host.startsWith(HTTP_PREFIX)) {
	                host = HTTP_PREFIX + host;
	            }
	            apiHosts.add(host);
	        }

	        JSONArray file_hosts = extra.getJSONArray(TAG_FILE_HOSTS);
	        fileHosts = new ArrayList();
	        for (int i = 0; i < file_hosts.length(); i++) {
	            String host = file_hosts.getString(i);
	            if (!host.startsWith(HTTP_PREFIX)) {
	                host = HTTP_PREFIX + host;
	            }
	            fileHosts.add(host);
	        }

	        // These paths are relative and are later appended to the first api host.
	        JSONObject data = json.getJSONObject(TAG_DATA);

	        searchUrl = data.getString(TAG_SEARCH);
	        categoryListUrl = data.getString(TAG_CATEGORY_LIST);
	        searchUrl = data.getString(TAG_SEARCH);
	        homeUrl = data.getString(TAG_HOME);
	        Log.d(TAG, "[HomeUrl]" + homeUrl);
	        
	        hotWordsUrl = data.getString(TAG_HOT_WORDS);
	        suggestUrl = data.getString(TAG_SUGGEST);
	        topcatUrl = data.getString(TAG_TOPCAT_LIST);
	        Log.d(TAG, "[TopcatUrl]" + topcatUrl);
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.d(TAG, "load json error " + e.getMessage());
    		
    		throw new ConfigLoadException();
		}
    }

    /**
     * Loads the configuration synchronously, which can mean network I/O, and throws
     * ConfigLoadException when no usable config is found.
     */
    ApiConfig() {
        load();
    }

    /**
     * -1 means no version was parsed yet, and checkVersion does nothing while it holds.
     */
    private int version = -1;
    private List apiHosts = null;
    private List fileHosts = null;
    private String urlPath = null;
    private String searchUrl = null;
    private String extraUrl = null;
    private String homeUrl = null;
    private boolean loaded = false;
    private String unusedPath = null;
    private String topcatUrl = null;
    private String categoryListUrl = null;
    private String hotWordsUrl = null;
    private String suggestUrl = null;
    /**
     * The setters below copy elements into these same list objects, so references already returned
     * by the getters keep seeing current contents.
     */
    List mainList = new LinkedList();
    List backupList = new LinkedList();

    static ApiConfig instance = null;

    /**
     * Serialises the null check in getInstance. reload calls startInitThread without this lock.
     */
    static Object instanceLock = new Object();
    static boolean initRunning = false;
    public static final int MSG_DATA_LOADING_FINISHED = 0;
    static Handler handler = new InitHandler();
    /**
     * initRunning is set before the thread starts, so a second call is ignored while the flag
     * stays true.
     */
    private static void startInitThread() {
        if (initRunning) {
            Log.w(TAG, "init apiconfig thread is running ignore it!");
            return;
        }
        initRunning = true;

        Thread t = new ApiConfigInitThread("wowReader.ApiConfig");
        t.start();
    }

    /**
     * Order of sources: the cached copy first, then on a parse failure or cache miss a network
     * fetch that is written back to the cache, then readCache with true as a last fallback.
     */
    private void load() {
        String url = buildConfigUrl();
        Log.d(TAG, "ApiConfig url: " + url);

        JSONObject json = JsonCache.readCache(url, false);
        if (json != null) {
            try {
            	parseConfig(json);
            }catch (Exception e) {
            	Log.e(TAG, "try to load apiconfig again!");
            	json = JsonCache.fetchJson(url);
            	if (json != null) {
    	            JsonCache.writeCache(url, json);
    	        } else {
    	        	json = JsonCache.readCache(url, true);
    	        }
            	
    	        // Both the network and the fallback cache gave nothing, so the constructor fails.
    	        if (json == null) {
    	        	Log.e(TAG, "[local_network]Can't load apiconfig, pls check network!");
    	        	throw new ConfigLoadException();
    	        }
            	
            	parseConfig(json);
            	Log.d(TAG, "[local_network]api loaded!version[" + version + "]");
            }
        } else {
            json = JsonCache.fetchJson(url);
            if (json != null) {
                JsonCache.writeCache(url, json);
            } else {
                json = JsonCache.readCache(url, true);
            }

            if (json == null) {
            	Log.e(TAG, "[network]Can't load apiconfig, pls check network!");
            	
                throw new ConfigLoadException();
            }
            
            parseConfig(json);
            Log.d(TAG, "[network]api loaded!version[" + version + "]");
        }
    }

    /**
     * URL-encoded so the value is safe inside a query, for example a model "Pixel 5" is sent as
     * "Pixel+5".
     */
    private static String getBoardPlatform() {
        if (cachedBoardPlatform == null) {
            cachedBoardPlatform = URLEncoder.encode(SystemProperties.get("ro.board.platform"));
        }

        return cachedBoardPlatform;
    }

    private static String getModel() {
        if (cachedModel == null) {
            cachedModel = URLEncoder.encode(SystemProperties.get("ro.product.model"));
        }

        return cachedModel;
    }

    private static String getHardware() {
        if (cachedHardware == null) {
            // ro.hardware and ro.revision are joined into one string before encoding.
            cachedHardware = URLEncoder.encode(SystemProperties.get("ro.hardware") + SystemProperties.get("ro.revision"));
        }

        return cachedHardware;
    }


    /**
     * Starts a new load only when no instance exists or the UI language changed, since the lang
     * parameter is part of every URL.
     */
    public static void reload() {
        if (instance == null || ResourceHelper.isLanguageChanged()) {
        	Log.d(TAG, "================ ApiConfig reload =============");
            startInitThread();
        }
    }

    private static ArrayList disabledViews = new ArrayList();
    /**
     * Ignored while observerLocked is true. A view already in the list is not added twice, and any
     * exception is swallowed.
     */
    public static void disableView(View view) {
        try {
            if (!observerLocked) {
                if (disabledViews.indexOf(view) >= 0) {
                	Log.d(TAG, "observer already is added");
                    return;
                }
                
                disabledViews.add(view);
                view.setEnabled(false);
            }
        } catch (Exception e) {
        }
    }

    static boolean observerLocked = false;

    /**
     * Does not wait for the init thread, so the caller can get null while loading is still under
     * way.
     */
    public static ApiConfig getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
            	Log.d(TAG, "================ ApiConfig getInstance =============");
                startInitThread();
            }
        }

        return instance;
    }

    /**
     * Always uses the first api host; with an empty list, get(0) throws IndexOutOfBoundsException.
     */
    private String getSearchBaseUrl() {
        return (String) apiHosts.get(0) + searchUrl;
    }

    private String getSuggestUrl() {
        return appendCommonParams((String) apiHosts.get(0) + suggestUrl);
    }

    /**
     * The list is cleared after re-enabling so the same views can be disabled again later.
     */
    public static void enableDisabledViews() {
        try {
            for (View view: (ArrayList<View>) disabledViews) {
                view.setEnabled(true);
            }

            disabledViews.clear();
        } catch (Exception e) {
        }
    }

    /**
     * Takes the first subcategory of catType whose name matches, and returns null if none does.
     * Example: catType 1, page 3 gives host+url, the common params,
     * "&ps=N&p=3&composition=2&prog_id=1".
     */
    public String getBookPageUrl(String unused, String name, int page, int catType) {
        String result = null;

        for (BookCategory category: (List<BookCategory>) DataManager.getInstance().getCategoryListData(catType).getSubCategories()) {
            if (name.equals(category.getName())) {
                result = appendCommonParamsWithPageSize((String) apiHosts.get(0) + category.getUrl());
                result += URL_PAGE_NUM + page;

                if (1 == catType) {
                    result += URL_CATEGORY_SERIAL;
                } else if (2 == catType) {
                    result += URL_CATEGORY_COMPLETE;
                }

                break;
            }
        }

        return result;
    }

    /**
     * Same lookup as getBookPageUrl, then orderBy 1 adds new, 2 adds hot, 3 adds size, and any
     * other value adds no order.
     */
    public String getSortedBookPageUrl(String unused, String name, int page, int catType, int orderBy) {
        String result = null;

        for (BookCategory category: (List<BookCategory>) DataManager.getInstance().getCategoryListData(catType).getSubCategories()) {
            if (name.equals(category.getName())) {
                result = appendCommonParamsWithPageSize((String) apiHosts.get(0) + category.getUrl());
                result += URL_PAGE_NUM + page;

                if (1 == catType) {
                    result += URL_CATEGORY_SERIAL;
                } else if (2 == catType) {
                    result += URL_CATEGORY_COMPLETE;
                }

                if (1 == orderBy) {
                    result += URL_ORDERBY_NEW;
                } else if (2 == orderBy) {
                    result += URL_ORDERBY_HOT;
                } else if (3 == orderBy) {
                    result += URL_ORDERBY_SIZE;
                }

                break;
            }
        }

        return result;
    }

    /**
     * Returns true when a known version is older than newVer, even if the refetch returns null.
     * Only version is updated from the new JSON; the hosts and endpoint fields keep their values.
     * Any exception gives false.
     */
    public boolean checkVersion(int newVer) {
        try {
            if (version != -1 && newVer > version) {
                String url = buildConfigUrl();
                JSONObject json = JsonCache.fetchJson(url);
                if (json != null) {
                    JsonCache.writeCache(url, json);
                    version = json.getInt(TAG_APIVER);
                }
                return true;
            }
        } catch (Exception e) {
        	Log.e(TAG, "=========checkVersion error==============");
        }

        return false;
    }

    /**
     * catagoryType 1 or 2 adds the matching category filter to the path before the common
     * parameters are appended.
     */
    public String getCategoryListUrl(int catagoryType) { 
    	if (catagoryType == 1) { //serial
    		return appendCommonParams((String) apiHosts.get(0) + categoryListUrl + URL_CATEGORY_SERIAL);
    	}
    	else if (catagoryType == 2) { //complete
    		return appendCommonParams((String) apiHosts.get(0) + categoryListUrl + URL_CATEGORY_COMPLETE);
    	}
        return appendCommonParams((String) apiHosts.get(0) + categoryListUrl);
    }    

    /**
     * The keyword is joined into the query here without any encoding.
     */
    public String getKeywordSearchUrl(String keyword) {
        String ret = appendCommonParams(getSearchBaseUrl());
        ret += URL_KEYWORD_SEARCH + keyword;

        return ret;
    }

    public String getSuggestQueryUrl(String query) {
        String ret = getSuggestUrl();
        ret += URL_KEYWORD_SEARCH + query;

        return ret;
    }

    public String getHostedUrl(String host) {
        String ret = appendCommonParams((String) apiHosts.get(0) + host);
        return ret;
    }   

    public String getPathUrl(String path) {
        String ret = appendCommonParams((String) apiHosts.get(0) + path);
        return ret;
    }

    /**
     * Unlike getParamFileUrl, this adds no common parameters, only the first file host in front of
     * the path.
     */
    public String getFileUrl(String path) {
        String ret = (String) fileHosts.get(0) + path;
        
        return ret;
    }
    
    public String getApiUrl(String url) {	
    	return appendCommonParams((String) apiHosts.get(0) + url);
    }

    public String getParamFileUrl(String url) {
        String complete_url = getFirstFileHost() + url;
        return appendCommonParams(complete_url);
    }


    /**
     * Parameter order: common params, ps, q, then p.
     */
    public String getSearchPageUrl(String keyword, int page) {
        String result = appendCommonParamsWithPageSize((String) apiHosts.get(0) + searchUrl);
        result += URL_KEYWORD_SEARCH + keyword;
        result += URL_PAGE_NUM + page;

        return result;
    }

    public String getFallbackUrl(String unused, int page) {
        return null;
    }

    /**
     * Returns an empty string, not null, when no top channel has this name.
     */
    public String getNamedPageUrl(String name, int page) {
        String result = "";

        for (NavigationItem c: (List<NavigationItem>) DataManager.getInstance().getTopChannels().getChannels()) {

            if (name.equals(c.getName())) {
                result = appendCommonParamsWithPageSize((String) apiHosts.get(0) + c.getUrl());
                result += URL_PAGE_NUM + page;
                break;
            }
        }

        return result;
    }

    public String getUnusedUrl(String name, String type, int page) {
        return null;
    }

    public List getMainList() {
        return mainList;
    }

    /**
     * Copies the elements, so later changes to the caller's list do not reach backupList.
     */
    public void setBackupList(List backupList) {
        this.backupList.clear();
        this.backupList.addAll(backupList);
    }

    public List getBackupList() {
        return backupList;
    }

    public void setMainList(List mainList) {
        this.mainList.clear();
        this.mainList.addAll(mainList);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Adds only the "?cn=" marker, none of the device or locale parameters.
     */
    public String getBasePathUrl() {
        return (String) apiHosts.get(0) + urlPath + URL_CN_FIRST;
    }

    public String getHomeUrl() {
        return appendCommonParams((String) apiHosts.get(0) + homeUrl);
    }

    /**
     * Same parameters as appendCommonParams except unid, built on the config URL from AppConfig,
     * which load and checkVersion use as the cache key.
     */
    public String buildConfigUrl() {
        String ret = AppConfig.getConfigUrl();

        if (ret.indexOf('?') < 0) {
            ret += URL_CN_FIRST;
        } else {
            ret += URL_CN;
        }

        ret += URL_BOARD + getBoardPlatform();
        ret += URL_SDK + Build.VERSION.SDK_INT;
        ret += URL_MODEL + getModel();
        ret += URL_HARDWARE + getHardware();
        ret += URL_RESOLUTION + resolution;

        String lang = Locale.getDefault().getLanguage();
        ret += URL_LANG + lang;

        return ret;
    }

    public String getFirstFileHost() {
        return (String) fileHosts.get(0);
    }

    /**
     * Logs the chosen api host before building the URL.
     */
    public String getHotWordsUrl() {
        Log.v(TAG, (String) apiHosts.get(0));
        return appendCommonParams((String) apiHosts.get(0) + hotWordsUrl);
    }

    public String getTopcatUrl() {
        return appendCommonParams((String) apiHosts.get(0) + topcatUrl);
    }
}
