/*
 * Immutable holder pairing a star value with a map from comment code to count; the map may be
 * null.
 */
package com.syvorio.wowreader.bookonline.data;

import java.util.Map;

public class StarDistribution {
    public StarDistribution(int i, Map map)
    {
        star = i;
        counts = map;
    }

    public int getStar()
    {
        return star;
    }

    public Map getCounts()
    {
        return counts;
    }

    private final int star;
    private final Map counts;
}
