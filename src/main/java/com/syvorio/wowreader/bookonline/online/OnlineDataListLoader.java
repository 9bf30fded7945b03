/*
 * Implements the DataSource fetches: each builds RequestParams, turns them into a URL with
 * UrlSynthesizer, gets the JSON and parses it into a DataList. fetchRatings and fetchComments read
 * JsonCache first and go to the network only on a miss, writing a network response back to the
 * cache after parsing. fetchStats and fetchBookList always fetch and neither read nor write the
 * cache. Each returns null when no URL can be built, no JSON arrives, or parsing throws.
 */
package com.syvorio.wowreader.bookonline.online;

import android.util.Log;

import com.syvorio.wowreader.bookonline.api.JsonCache;
import com.syvorio.wowreader.bookonline.data.DataSource;

import org.json.JSONObject;

public class OnlineDataListLoader implements DataSource {

    private static final String TAG = "LtOnlineDataListLoader";

    /**
     * Uses the five-argument RequestParams, so keys becomes the flag and flags the order that
     * UrlSynthesizer uses to pick a sorted URL; the DataList gets loadPages as its mode.
     */
    @Override
    public DataList fetchRatings(String loadNames, String names, int loadPages, int keys, int flags) {
        final RequestParams params = new RequestParams(loadNames, names, loadPages, keys, flags);
        final String url = UrlSynthesizer.getInstance().synthesize(params);
        Log.v(TAG, "loadDataList[" + url + "]");

        if (url != null) {
            // use the cached result if present, otherwise load it and cache it after parsing
            boolean fromNetwork = false;
            JSONObject json = JsonCache.readCache(url, false);
            if (json == null) {
                fromNetwork = true;
                json = JsonCache.fetchJson(url);
            }

            if (json != null) {
                // DataList.parseJson catches its own JSON errors, so this catch sees only other
                // exceptions, and the response is cached unless one of those is thrown.
                DataList dataList = new DataList(loadNames, names, loadPages);
                try {
                    dataList.parseJson(json);
                    // Only network results are written back; a cache hit is not rewritten.
                    if (fromNetwork) {
                        JsonCache.writeCache(url, json);
                    }
                } catch (Exception ex) {
                    return null;
                }
                return dataList;
            }
        }
        return null;
    }
    
    @Override
    public DataList fetchComments(String categorys, String category, int page, int flag) {
        // With flag 3 the category argument becomes the search keyword instead of the subcategory.
        final RequestParams params = new RequestParams(categorys, category, page, flag);
        final String url = UrlSynthesizer.getInstance().synthesize(params);
        Log.v(TAG, "loadDataList[" + url + "]");
        if (url != null) {
            // use the cached result if present, otherwise load it and cache it after parsing
            boolean fromNetwork = false;
            JSONObject json = JsonCache.readCache(url, false);
            if (json == null) {
                fromNetwork = true;
                json = JsonCache.fetchJson(url);
            }

            if (json != null) {
                DataList dataList = new DataList(categorys, category, page);
                try {
                    dataList.parseJson(json);
                    if (fromNetwork) {
                        JsonCache.writeCache(url, json);
                    }
                } catch (Exception ex) {
                    return null;
                }
                return dataList;
            } else
                return null;
        } else
            return null;
    }

    @Override
    public DataList fetchStats(String title, String category, int page, int flag) {
        final RequestParams params = new RequestParams(title, category, page, flag);
        final String url = UrlSynthesizer.getInstance().synthesize(params);
        Log.v(TAG, "url[" + url + "]");

        if (url != null) {
            // Always fetched from the network; this result never goes into the cache.
            final JSONObject json = JsonCache.fetchJson(url);
            if (json != null) {
                // title labels the list, the category argument becomes the subkey returned by
                // getCategory, and page becomes the mode.
                DataList dataList = new DataList(title, null, category, page);
                try {
                    dataList.parseJson(json);
                } catch (Exception ex) {
                    return null;
                }
                return dataList;
            } else
                return null;
        } else
            return null;
    }

    @Override
    public DataList fetchBookList(String keys, String idss, int pages, int flags) {
        // Only idss, pages and flags reach the request, as name, page and flag; keys is used only
        // as the list title.
        final RequestParams params = new RequestParams(idss, pages, flags);
        final String url = UrlSynthesizer.getInstance().synthesize(params);
        Log.v(TAG, "url[" + url + "]");

        if (url != null) {
            JSONObject json = JsonCache.fetchJson(url);
            if (json != null) {
                DataList dataList = new DataList(keys, idss, pages);
                try {
                    dataList.parseJson(json);
                } catch (Exception ex) {
                    return null;
                }
                return dataList;
            } else
                return null;
        } else
            return null;
    }
}
