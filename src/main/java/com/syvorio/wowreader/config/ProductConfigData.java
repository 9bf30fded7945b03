/*
 * Holds the raw attribute strings of one config item and turns them into feature flags, each with
 * its own default when the attribute is missing.
 */
package com.syvorio.wowreader.config;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class ProductConfigData {
	private static final String TAG = "wowReader.ProductConfigData";

	private static final String attr_page_formatting_type = "page_formatting";
	private static final String attr_page_flipping_type = "page_flipping";
	private static final String attr_wowso = "wowso";
	private static final String attr_debug_info = "debug_info";
	private static final String attr_storage_card = "storage_card";

	/**
	 * Raw attribute text, null when the attribute is absent from the last parsed item.
	 */
	String pageFormatting;
	String pageFlipping;
	String wowso;
	String debugInfo;
	String storageCard;

	void parse(XmlPullParser parser) {
		if (parser == null) {
			Log.d(TAG, "parser is null, failed to load attr");
			return;
		}

		// Clearing first means an attribute missing from this item stays null instead of keeping a
		// value from an earlier item.
		clear();

		pageFormatting = parser.getAttributeValue(null, attr_page_formatting_type);
		pageFlipping = parser.getAttributeValue(null, attr_page_flipping_type);
		wowso = parser.getAttributeValue(null, attr_wowso);
		debugInfo = parser.getAttributeValue(null, attr_debug_info);
		storageCard = parser.getAttributeValue(null, attr_storage_card);
	}

	void clear() {
		pageFormatting = null;
		pageFlipping = null;
		wowso = null;
		debugInfo = null;
		storageCard = null;
	}

	public String getPageFormatting() {
		return pageFormatting;
	}

	public boolean isPageFormattingEnabled() {
		if (pageFormatting == null)
			return true; // by default, page_formatting is enabled
		else
			return !(pageFormatting.equalsIgnoreCase(ProductConfig.PAGE_FORMATTING_TYPE_DISABLE));
	}

	public String getPageFlipping() {
		return pageFlipping;
	}

	/**
	 * Only "0" disables flipping, so both 2D and 3D count as enabled.
	 */
	public boolean isPageFlippingEnabled() {
		if (pageFlipping == null)
			return true; // by default, page_flipping is enabled
		else
			return !(pageFlipping.equalsIgnoreCase("0"));
	}

	public boolean isWowsoEnabled() {
		if (wowso == null)
			return true; // by default, wowso is enabled

		return !(wowso.equalsIgnoreCase("0"));
	}

	public String getDebugInfo() {
		return debugInfo;
	}

	/**
	 * Only "1" turns debug info on; a value such as "true" leaves it off.
	 */
	public boolean isDebugInfoEnabled() {
		if (debugInfo == null)
			return false; // by default, debugInfo is disabled

		return debugInfo.equalsIgnoreCase("1");
	}

	/**
	 * True unless the value is single in any case, so "multiple" and any unknown value both give
	 * true.
	 */
	public boolean isStorageCardNotSingle() {
		if (storageCard == null)
			return true; //If no setting, make sure storage card display.

		return !(storageCard.equalsIgnoreCase(ProductConfig.STORAGE_CARD_TYPE_SINGLE));
	}
}
