/*
 * Immutable pair of the user's own star value and chosen comment codes; the codes array is stored
 * and returned as passed and may be null.
 */
package com.syvorio.wowreader.bookonline.data;

public class MyComment {
    public MyComment(int i, int [] ai)
    {
        star = i;
        codes = ai;
    }

    public int getStar()
    {
        return star;
    }

    public int [] getCodes()
    {
        return codes;
    }

    private final int star;
    private final int [] codes;
}
