/*
 * Holds a key, a display value and a checked flag, and orders items by reading their keys as
 * integers.
 */
package com.syvorio.wowreader.bookonline.adapter;

public class CheckableItem implements Comparable {
	private String key = null;
	private String mValue = null;
	private boolean checked = false;
	
	public CheckableItem(String key, String value) {
		this.key = key;
		mValue = value;
	}

	public int compareTo(Object obj) {
		return this.compareByKey((CheckableItem)obj);
	}
	
	public int compareByKey(CheckableItem item) {
		// Keys must parse as int or NumberFormatException is thrown; numeric order puts "9" before
		// "10", unlike string order.
		int a = Integer.valueOf(this.getKey());
		int b = Integer.valueOf(item.getKey());
		
		if(a < b) {
			return -1;
		} else if(a > b) {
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
	
	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
