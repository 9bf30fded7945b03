/*
 * Pairs a key and display value with a count, and sorts by reading keys as integers.
 */
package com.syvorio.wowreader.bookonline.adapter;

public class KeyValueItem implements Comparable {
    private String key = null;
    private String mValue = null;
    /**
     * Starts at 0 until setCount is called.
     */
    private int count = 0;

    public KeyValueItem(String key, String value) {
	this.key = key;
	mValue = value;
    }

    public int compareTo(Object obj) {
	return this.compareByKey((KeyValueItem) obj);
    }

    public int compareByKey(KeyValueItem item) {
	// Non-numeric or null keys throw NumberFormatException; "2" sorts before "11" here, the
	// reverse of string order.
	int a = Integer.valueOf(this.getKey());
	int b = Integer.valueOf(item.getKey());

	if (a < b) {
	    return -1;
	} else if (a > b) {
	    return 1;
	}
	return 0;
    }

    public String getKey() {
	return key;
    }

    public String getValue() {
	return mValue;
    }

    public int getCount() {
	return count;
    }

    public void setCount(int count) {
	this.count = count;
    }
}
