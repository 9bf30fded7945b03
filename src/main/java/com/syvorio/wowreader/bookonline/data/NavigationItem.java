/*
 * Immutable pair fixed by the constructor and read through getters; neither value is checked for
 * null.
 */
package com.syvorio.wowreader.bookonline.data;

/**
 * One top (ranking) channel: its name and its page path on the API host.
 */
public class NavigationItem {
    private final String name;
    private final String url;

    public NavigationItem(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
