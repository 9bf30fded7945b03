/*
 * Divides by 1024 until the value is below 1024 or the unit is GB, so GB values are not divided
 * further: 2199023255552 gives "2048.0GB".
 */
package com.syvorio.wowreader.update;

import java.text.DecimalFormat;

/**
 * Formats a file size in bytes for display with one decimal and the largest fitting unit:
 * 500 gives "500B", 1536 gives "1.5KB" and 5000000 gives "4.8MB".
 */
public class SizeFormatter {
	private static final String[] UNITS = { "B", "KB", "MB", "GB" };

	public static String format(long size) {
		// Below 1 KB the bytes are shown plainly with no decimal, and negative sizes take this
		// branch too.
		if (size < 1024) {
			return size + UNITS[0];
		}
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return new DecimalFormat("0.0").format(value) + UNITS[unit];
	}
}
