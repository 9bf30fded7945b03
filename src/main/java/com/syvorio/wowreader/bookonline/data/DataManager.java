/*
 * Singleton front for the online catalogue: it builds request URLs through ApiConfig, reads JSON
 * through JsonCache and turns replies into data objects. Home data, three category lists and one
 * CommentStats are held in fields and reused until clear() or the stale flag drops them. Home data
 * and category lists are loaded lazily on first request. Cached lookups follow one pattern: read
 * the cache, otherwise fetch and write the fetched JSON back, then parse. Comment, rating and list
 * queries are delegated to a DataSource, and most failures are printed and reported as a null
 * result rather than thrown.
 */
package com.syvorio.wowreader.bookonline.data;

import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.syvorio.wowreader.bookonline.api.ApiConfig;
import com.syvorio.wowreader.bookonline.api.HttpUtil;
import com.syvorio.wowreader.bookonline.api.JsonCache;
import com.syvorio.wowreader.bookonline.online.DataList;
import com.syvorio.wowreader.bookonline.online.NovelItem;
import com.syvorio.wowreader.bookonline.online.OnlineDataListLoader;
import com.syvorio.wowreader.bookonline.online.VideoItem;

public class DataManager {
    private static final String TAG = "DataManager";
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static DataManager instance = new DataManager();
    private HomeData homeData;
    private CategoryListData allCategories;
    private CategoryListData singleCategories;
    private CategoryListData serialCategories;
    /**
     * One CommentStats for whichever book was loaded last. It is not keyed by id or channel, so a
     * getter for another book gets the cached values until setStale(true) is called.
     */
    private CommentStats stats;
    private static final String STATS_PATH = "/api/stats";
    /**
     * True makes the next stats getter reload; it starts true and each reload clears it.
     */
    private boolean stale;
    private DataSource dataSource;


    private DataManager() {
        homeData = null;
        // All fetchComments, fetchRatings, fetchStats and fetchBookList calls below go through
        // this loader.
        dataSource = new OnlineDataListLoader();
        stats = null;
        stale = true;
        allCategories = null;
        serialCategories = null;
        singleCategories = null;
    }

    /**
     * Loads and parses one category list, preferring the cached JSON. Returns null when no JSON is
     * available or an exception occurs. A parse failure inside CategoryListData still yields an
     * object whose list is null.
     */
    private CategoryListData loadCategory(int i) {
        CategoryListData categoryListData = null;
        try {

            String url = ApiConfig.getInstance().getCategoryListUrl(i);
            Log.d(TAG, (new StringBuilder()).append("get category data url ========= ").append(url).toString());
            JSONObject jsonobject = JsonCache.readCache(url, false);

            if(jsonobject == null) {
                jsonobject = JsonCache.fetchJson(url);
                // Only a non-null fetch is written back, so a failed request is retried on the
                // next call rather than cached.
                if(jsonobject != null)
                    JsonCache.writeCache(url, jsonobject);
            }

            if(jsonobject != null) {
                categoryListData = new CategoryListData();
                categoryListData.parseCategories(jsonobject);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        return categoryListData;
    }

    public static DataManager getInstance() {
        return instance;
    }

    /**
     * Comment statistics of one book from the API host's stats path. The callers pass the item
     * type as id and the book id as channel. A failed fetch or a reply without "data" yields null.
     */
    private CommentStats loadStats(String id, String channel) {
        // Always fetched over the network; stats replies are never read from or written to
        // JsonCache.
        JSONObject json = JsonCache.fetchJson(ApiConfig.getInstance().getApiUrl(STATS_PATH + "?type=" + id + "&id=" + channel));
        if (json == null || json.optJSONObject("data") == null) {
            return null;
        }
        CommentStats loaded = new CommentStats();
        loaded.parse(json);
        return loaded;
    }

    public ResultSummary fetchComments(String id, String channel, int start, int count) {
        return dataSource.fetchComments(id, channel, start, count);
    }

    /**
     * Setting true makes the next stats getter refetch; it does not touch home or category data.
     */
    public void setStale(boolean b) {
        this.stale = b;
    }

    public ResultSummary fetchRatings(String id, String channel, int start, int count, int type) {
        return dataSource.fetchRatings(id, channel, start, count, type);
    }

    /** Sends my star and comment codes for a book (same id/channel order as loadStats). */
    public void submitRating(String id, String channel, int star, int [] items) {
        // Example: star 4 with items {2,5} gives STATS_PATH +
        // "?type=ID&id=CHANNEL&star=4&code=2&code=5".
        String path = STATS_PATH + "?type=" + id + "&id=" + channel + "&star=" + star;
        for (int i = 0; i < items.length; i++) {
            path += "&code=" + items[i];
        }
        // The reply is ignored and stale is not set, so cached stats keep their earlier values
        // until setStale(true).
        JsonCache.fetchJson(ApiConfig.getInstance().getApiUrl(path));
    }

    /**
     * Synchronized so that concurrent callers trigger at most one load per kind. 1 selects the
     * serial list, 2 the single list and any other value the full list. Each list is cached after
     * its first non-null load, while a null result is loaded again on the next call.
     */
    public synchronized CategoryListData getCategoryListData(int i) {
        CategoryListData data;
        if(i == 1) {
            if(serialCategories == null)
                serialCategories = loadCategory(i);
            Log.v(TAG, "getCategoryListData:serial");
            data = serialCategories;
        } else if(i == 2) {
            if(singleCategories == null)
                singleCategories = loadCategory(i);
            Log.v(TAG, "getCategoryListData:singel");
            data = singleCategories;
        } else {
            if(allCategories == null && allCategories == null)
                allCategories = loadCategory(i);
            Log.v(TAG, "getCategoryListData:all");
            data = allCategories;
        }
        return data;
    }

    /**
     * Empties the cached lists before dropping the references, so lists handed out earlier also
     * become empty. Stats and the stale flag are left as they are.
     */
    public void clear() {
        if(homeData != null) {
            if(homeData.getCommendGroups() != null)
                homeData.getCommendGroups().clear();
            homeData = null;
        }

        if(allCategories != null) {
            if(allCategories.getSubCategories() != null)
                allCategories.getSubCategories().clear();
            allCategories = null;
        }

        if(serialCategories != null) {
            if(serialCategories.getSubCategories() != null)
                serialCategories.getSubCategories().clear();
            serialCategories = null;
        }

        if(singleCategories != null) {
            if(singleCategories.getSubCategories() != null)
                singleCategories.getSubCategories().clear();
            singleCategories = null;
        }
    }

    public ResultSummary fetchDetail(String id, int type) {
        // Reuses the comment query: type goes in the start slot, a fixed 2 goes in the count slot,
        // and channel is null.
        return dataSource.fetchComments(id, null, type, 2);
    }

    /**
     * Returns the non-empty suggestion strings for the encoded query, never using the cache.
     * Returns null when the request fails, the reply lacks a "suggestions" array, or that array is
     * empty.
     */
    public List fetchSuggestions(String id) {
        List list = null;
        try {
            // The one-argument URLEncoder.encode uses the platform default charset.
            String s = URLEncoder.encode(id);
            JSONObject json = JsonCache.fetchJson(ApiConfig.getInstance().getSuggestQueryUrl(s));
            if(json == null)
                list = null;
            else
            {
                JSONArray jsonarray = json.optJSONArray("suggestions");
                if(jsonarray != null && jsonarray.length() > 0) {
                    list = new ArrayList();
                    for(int i = 0; i < jsonarray.length(); i++)
                    {
                        String ss = jsonarray.getString(i);
                        // Empty entries are skipped, so a reply of only empty strings yields an
                        // empty, non-null list.
                        if(ss != null && !ss.equals(""))
                            list.add(ss);
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            list = null;
        }
        return list;
    }

    /**
     * Keyword search, always fetched live; returns null when the request fails. JSON errors inside
     * SearchResult.parse are caught there and leave total at -1 or only partly filled groups.
     */
    public SearchResult searchAll(String id)
    {
        SearchResult searchresult = null;
        try {
            String s = URLEncoder.encode(id);
            String url = ApiConfig.getInstance().getKeywordSearchUrl(s);
            Log.d(TAG, (new StringBuilder()).append("search all url ============ ").append(url).toString());
            JSONObject jsonobject = JsonCache.fetchJson(url);
            if(jsonobject != null) {
                searchresult = new SearchResult();
                searchresult.parse(jsonobject);
            }

        } catch (Exception exception1) {
            exception1.printStackTrace();
            searchresult = null;
        }
        return searchresult;
    }

    /**
     * Loads one page of a channel's list beginning at start, preferring the cache. The parsed
     * DataList is returned as its ResultSummary, or null if no JSON was obtained.
     */
    public ResultSummary fetchBookList(String channel, String name, int start) {
        ResultSummary summary = null;
        try {
            String url = ApiConfig.getInstance().getUnusedUrl(channel, name, start);
            JSONObject json = JsonCache.readCache(url, false);
            if(json == null){
                json = JsonCache.fetchJson(url);
                if(json != null)
                    JsonCache.writeCache(url, json);
            }
            if(json != null) {
                DataList list = new DataList(channel, null, start);
                list.parseJson(json);
                summary = list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return summary;
    }

    /**
     * Uses the first URL of the item and returns its chapter list. An item that is not a
     * NovelItem, or has no URLs, throws here; the catch only prints it and null is returned.
     */
    public synchronized List loadDetail(BookItem item) {
        List list;
        try {
            NovelItem novel = (NovelItem) item;
            String url = ApiConfig.getInstance().getPathUrl((String) novel.getUrls().get(0));
            JSONObject json = JsonCache.readCache(url, false);
            if(json == null) {
                json = JsonCache.fetchJson(url);
                if(json != null)
                    JsonCache.writeCache(url, json);
            }
            // When no JSON is obtained, the novel keeps whatever chapters it already has, and
            // those are returned.
            if(json != null)
                novel.loadChapters(json);
            list = novel.getChapters();
        } catch (Exception e) {
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    /**
     * Only this delegate URL-encodes channel before passing it on. count travels in the start slot
     * of fetchStats and the fixed 3 in its count slot.
     */
    public ResultSummary fetchBookRange(String id, String channel, int count) {
        channel = URLEncoder.encode(channel);
        return dataSource.fetchStats(id, channel, count, 3);
    }

    /**
     * Same cache-then-fetch path as loadDetail, but for a VideoItem, filling and returning its
     * parts. Any other item type, or an item without URLs, ends in a printed exception and a null
     * result.
     */
    public synchronized List loadSubList(BookItem item) {
        List list;
        try {
            VideoItem video = (VideoItem) item;
            String url = ApiConfig.getInstance().getPathUrl((String) video.getUrls().get(0));
            JSONObject json = JsonCache.readCache(url, false);
            if(json == null) {
                json = JsonCache.fetchJson(url);
                if(json != null)
                    JsonCache.writeCache(url, json);
            }
            if(json != null)
                video.loadParts(json);
            list = video.getParts();
        } catch (Exception e) {
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    public ResultSummary fetchRankList(String id, String channel, int count) {
        // Passes id as the name and channel as the key of fetchBookList, with count in the start
        // slot and a fixed 4 as count.
        return dataSource.fetchBookList(id, channel, count, 4);
    }

    /**
     * Sends a GET request to each string in the list. An empty list does nothing and a null list
     * throws NullPointerException.
     */
    public void removeCache(List arraylist) {
        if(arraylist.size() > 0) {
            // The raw list is cast element by element, so a non-String entry throws
            // ClassCastException.
            for(String s : (List<String>) arraylist)
                HttpUtil.sendGetRequest(s);
        }
    }

    /**
     * Behaves exactly like removeCache.
     */
    public void removeCacheEntries(List arraylist) {
        if(arraylist.size() > 0) {
            for(String s : (List<String>) arraylist)
                HttpUtil.sendGetRequest(s);
        }
    }

    /**
     * Main list taken straight from ApiConfig and not cached here; null if ApiConfig throws.
     */
    public List getSubCategories() {

        List subCategories = null;
        try {
            ApiConfig apiconfig = ApiConfig.getInstance();
            subCategories  = apiconfig.getMainList();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, (new StringBuilder()).append("Can't get SubCategory from ApiConfig!").toString());
        }

        return  subCategories;
    }

    /**
     * This and the other stats getters reload when nothing is cached or stale is set, and return 0
     * when the stats cannot be loaded.
     */
    public int getStar(String id, String channel) {
        // Example: after setStale(true), this call fetches once and clears stale. If that fetch
        // fails, stats is null and the next call fetches again.
        if(stats == null || stale) {
            stats = loadStats(id, channel);
            stale = false;
        }
        int i;
        if(stats == null)
            i = 0;
        else
            i = stats.star;
        return i;
    }

    public int getStarCount(String id, String channel) {
        if(stats == null || stale) {
            stats = loadStats(id, channel);
            stale = false;
        }
        int i;
        if(stats == null)
            i = 0;
        else
            i = stats.starCount;
        return i;
    }

    public int getCommentCount(String id, String channel) {
        if(stats == null || stale) {
            stats = loadStats(id, channel);
            stale = false;
        }
        int i;
        if(stats == null)
            i = 0;
        else
            i = stats.commentCount;
        return i;
    }

    public int getDownloads(String id, String channel) {
        if(stats == null || stale) {
            stats = loadStats(id, channel);
            stale = false;
        }
        int i;
        if(stats == null)
            i = 0;
        else
            i = stats.downloads;
        return i;
    }

    /**
     * Lazily loads the home page once, preferring cached JSON; synchronized so concurrent first
     * calls load it only once. A failed load leaves the field null and is retried on the next
     * call.
     */
    public synchronized HomeData getHomeData()
    {
        if(homeData == null)
            try {
                String s = (ApiConfig.getInstance()).getHomeUrl();
                Log.d(TAG, (new StringBuilder()).append("get home data url ========================== ").append(s).toString());
                JSONObject jsonobject = JsonCache.readCache(s, false);
                if(jsonobject == null) {
                    jsonobject = JsonCache.fetchJson(s);
                    if(jsonobject != null)
                        JsonCache.writeCache(s, jsonobject);
                }
                if(jsonobject != null) {
                    HomeData homeData1 = new HomeData();
                    homeData1.parseHome(jsonobject);
                    // Assigned only after parseHome returns, so the field holds either null or a
                    // fully parsed object.
                    homeData = homeData1;
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        return homeData;
    }

    public String getAppNotice() {
        return null;
    }

    /**
     * True only when ApiConfig reports it has loaded; any exception from ApiConfig counts as
     * false.
     */
    public boolean isAvailable() {
        boolean flag = false;
        try {
            flag = ((ApiConfig.getInstance()).isLoaded() ? true : false);
        }
        catch(Exception exception) { }
        return flag;
    }

    /**
     * Hot search words from the cache or the network, read from the "data" array with the same
     * empty-string filtering as fetchSuggestions. A missing reply surfaces as an exception caught
     * below, which gives null.
     */
    public List getHotWords()
    {
        List list = null;
        try {
            String s = (ApiConfig.getInstance()).getHotWordsUrl();
            JSONObject jsonobject = JsonCache.readCache(s, false);
            if(jsonobject == null) {
                jsonobject = JsonCache.fetchJson(s);
                if(jsonobject != null)
                    JsonCache.writeCache(s, jsonobject);
            }
            JSONArray jsonarray = jsonobject.optJSONArray("data");
            if(jsonarray != null && jsonarray.length() > 0) {
                list = new ArrayList();
                for(int i = 0; i < jsonarray.length(); i++)
                {
                    String ss = jsonarray.getString(i);
                    if(ss != null && !ss.equals(""))
                        list.add(ss);
                }

            } else {
                list = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            list = null;
        }
        return list;
    }

    /**
     * Loads the top-channel list, cache first. The result is not memoized, so each call parses
     * again. Returns null when no JSON is obtained or an exception occurs.
     */
    public synchronized TopChannelListData getTopChannels() {
        TopChannelListData topChannelListdata = null;
        try {
            String url = ApiConfig.getInstance().getTopcatUrl();
            Log.d(TAG, (new StringBuilder()).append("get top channel data url ========= ").append(url).toString());
            JSONObject jsonobject = JsonCache.readCache(url, false);
            if(jsonobject == null) {
                jsonobject = JsonCache.fetchJson(url);
                Log.e(TAG, jsonobject.toString());
                if(jsonobject != null)
                    JsonCache.writeCache(url, jsonobject);
            }

            if(jsonobject != null) {
                topChannelListdata = new TopChannelListData();
                topChannelListdata.parseChannels(jsonobject);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return topChannelListdata;
    }

    /**
     * Pairs the stats' star value with the per-code comment counts. The counts map is null when
     * the reply had no "comments" array.
     */
    public StarDistribution getStarDistribution(String id, String channel) {
        if(stats == null || stale) {
            stats = loadStats(id, channel);
            stale = false;
        }
        StarDistribution distribution = null;
        if(stats != null)
            distribution = new StarDistribution(stats.star, stats.commentCounts);
        return distribution;
    }

    /**
     * Wraps the user's own star and codes; with no "my_comment" in the reply these are 0 and null.
     */
    public MyComment getMyComment(String id, String channel) {
        if(stats == null || stale) {
            stats = loadStats(id, channel);
            stale = false;
        }
        MyComment comment = null;
        if(stats != null)
            comment = new MyComment(stats.myStar, stats.myCodes);
        return comment;
    }

    /**
     * Holder for one stats reply; its package-private fields are read directly by the getters
     * above.
     */
    static class CommentStats {

        /**
         * Called only after loadStats has checked that "data" exists, so data is non-null here.
         * Numeric fields use optInt, so absent keys become 0. The comments and my_comment parts
         * use strict getters, and a JSONException there stops parsing but keeps the values already
         * set.
         */
        void parse(JSONObject jsonobject) {
            try {
                JSONObject data = jsonobject.optJSONObject("data");
                starCount = data.optInt("star_count");
                commentCount = data.optInt("comment_count");
                star = data.optInt("star");
                downloads = data.optInt("downloads");
                JSONArray jsonarray = data.optJSONArray("comments");
                if(jsonarray != null)
                {
                    commentCounts = new HashMap();
                    for(int i = 0; i < jsonarray.length(); i++)
                    {
                        JSONObject comment1 = jsonarray.getJSONObject(i);
                        int j = comment1.getInt("code");
                        int k = comment1.getInt("count");
                        // Maps each comment code to its count; for example {code:3,count:12} puts
                        // 3→12, and a repeated code keeps the last count.
                        commentCounts.put(Integer.valueOf(j), Integer.valueOf(k));
                    }

                }
                JSONObject jsonobject2 = data.optJSONObject("my_comment");
                if(jsonobject2 != null) {
                    myStar = jsonobject2.getInt("star");
                    JSONArray jsonarray1 = jsonobject2.getJSONArray("codes");
                    // Sized from the reply, so an empty "codes" array gives a zero-length array
                    // rather than null.
                    myCodes = new int[jsonarray1.length()];
                    for(int l = 0; l < jsonarray1.length(); l++)
                        myCodes[l] = jsonarray1.getInt(l);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        int starCount;
        int commentCount;
        int star;
        int downloads;
        int myStar;
        int myCodes[] ;
        Map commentCounts;

        CommentStats(

        ) {
            myCodes = null;
            commentCounts = null;
        }
    }
}
