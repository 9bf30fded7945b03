/*
 * One page of a paged query: counts and position, headings, the raw item list and its category.
 */
package com.syvorio.wowreader.bookonline.data;

import java.util.List;

public interface ResultSummary {
    int getTotal();
    int getStartCount();
    int getPage();
    int getSize();

    String getTitle();
    String getSubtitle();

    List getItems();
    String getCategory();
}
