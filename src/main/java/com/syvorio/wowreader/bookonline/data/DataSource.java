/*
 * Query backend that DataManager delegates paged comment, stats, rating and list requests to, each
 * returning a ResultSummary.
 */
package com.syvorio.wowreader.bookonline.data;

public interface DataSource {
    ResultSummary fetchComments(String key, String name, int start, int count);
    ResultSummary fetchStats(String key, String name, int start, int count);
    ResultSummary fetchRatings(String key, String name,  int start, int count, int type);
    ResultSummary fetchBookList(String name, String key, int start, int count);
}
