/*
 * Formats an int with a comma between each group of three digits, so 1234567 becomes "1,234,567".
 */
package com.syvorio.wowreader.bookonline.common;

public class ThousandsFormatter {
	public static String format(int value) {
		StringBuffer sb = new StringBuffer();
		int remained = value;
		do {
			int base = remained%1000;
			
			// Inner groups are zero-padded to three digits, so 1005 yields ",005" then ",1"; the
			// leading group is never padded.
			if (base<10 && remained/1000!=0) {
				sb.insert(0, base).insert(0, "00").insert(0, ',');
			} else if (base<100 && remained/1000!=0) {
				sb.insert(0, base).insert(0, "0").insert(0, ',');
			} else {
				sb.insert(0, base).insert(0, ',');
			}
			
			remained /= 1000;
		}while(remained/1000!=0 || remained!=0);
		
		// Each group was prefixed with a comma, so the first character is always a surplus comma.
		return sb.deleteCharAt(0).toString();
	}	
}
