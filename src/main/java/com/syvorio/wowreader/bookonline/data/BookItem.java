/*
 * Read-only view of one book entry used across the online data layer: identity, descriptive text,
 * cover and source URLs, status, counts and an extras map.
 */
package com.syvorio.wowreader.bookonline.data;

import java.util.List;
import java.util.Map;

public interface BookItem {
    String getId();
    String getName();
    String getType();
    String getCoverUrl();
    String getSummary();
    String getFormat2();
    String getAuthor();
    String getDescription();
    String getPublisher();
    String getStatus();
    List getUrls();
    String getLastUpdate();

    Map getExtras();

    boolean isFinished();
    int getChapterCount();
    int getWordCount();
    int getRating();
}
