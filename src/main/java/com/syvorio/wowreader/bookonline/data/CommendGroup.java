/*
 * Key for one recommendation group on the home page, holding its name, total, type and URL.
 * Ordering and hashCode both come only from the name's hash code, while equals is inherited, so
 * HashMap lookups in HomeData match only the same instance.
 */
package com.syvorio.wowreader.bookonline.data;

public class CommendGroup implements Comparable {

    /**
     * Two-argument form used for home groups: type defaults to "book" and url to an empty string.
     */
    public CommendGroup(String s, String s1) {
       name = s;
        total = s1;
        type = "book";
        url = "";
    }

    public CommendGroup(String s, String s1, String s2, String s3) {
        name = s;
        url = s1;
        type = s2;
        total = s3;
    }

    /**
     * Orders by the names' hash codes rather than by their text; equal hashes give 0.
     */
    public int compareName(CommendGroup commendgroup)
    {
        if(name.hashCode() == commendgroup.name.hashCode())
            return 0;
        return name.hashCode() <= commendgroup.name.hashCode()? -1 : 1;
    }

    public String getTotal()
    {
        return total;
    }

    /**
     * Casts its argument, so comparing with anything other than a CommendGroup throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object obj)
    {
        return compareName((CommendGroup)obj);
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }

    public String getUrl()
    {
        return url;
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    private final String name;
    private final String total;
    private final String type;
    private final String url;
}
