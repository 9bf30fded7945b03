/*
 * Immutable holder: the constructor fixes name, url and type, the getters read them back, and none
 * is checked for null.
 */
package com.syvorio.wowreader.bookonline.data;

/**
 * One sub-category of the category list: its name, its page path on the API host and its type.
 */
public class BookCategory {
    private final String name;
    private final String url;
    private final String type;

    public BookCategory(String name, String url, String type) {
        this.name = name;
        this.url = url;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }
}
