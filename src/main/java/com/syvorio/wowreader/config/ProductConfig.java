/*
 * Reads product feature settings once per process and exposes them as string and boolean
 * accessors. The first getInstance call builds the singleton with its Context, and the constructor
 * parses the XML straight away. It takes the system file when that file exists and the bundled
 * wowreader_config resource otherwise. Each item element under the config root is handed to
 * ProductConfigData, and the accessors forward to that object.
 */
package com.syvorio.wowreader.config;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.syvorio.wowreader.R;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads the product configuration from wowreader_config.xml, preferring the
 * system file and falling back to the bundled resource.
 */
public final class ProductConfig {

	private static final String TAG = "wowReader.ProductConfig";

	/**
	 * Attribute names and values of the item element. ProductConfigData compares its fields
	 * against the page-formatting disable value and the storage-card single value, ignoring case.
	 */
	public static final String PAGE_FORMATTING_TYPE = "page_formatting";
	public static final String PAGE_FORMATTING_TYPE_ENABLE = "1";
	public static final String PAGE_FORMATTING_TYPE_DISABLE = "0";

	public static final String PAGE_FLIPPING_TYPE = "page_flipping";
	public static final String PAGE_FLIPPING_TYPE_2D = "2D";
	public static final String PAGE_FLIPPING_TYPE_3D = "3D";

	public static final String DEBUG_INFO_TYPE = "debug_info";
	public static final String DEBUG_INFO_TYPE_ENABLE = "1";
	public static final String DEBUG_INFO_TYPE_DISABLE = "0";

	public static final String STORAGE_CARD_TYPE = "storage_card";
	public static final String STORAGE_CARD_TYPE_SINGLE = "single";
	public static final String STORAGE_CARD_TYPE_MULTIPLE = "multiple";

	private static final String WOWREADER_CONFIG = "/system/etc/eee168/com.syvorio.wowreader/wowreader_config.xml";

	private static ProductConfig instance = null;
	private Context mContext;
	private static final String TAG_CONFIG = "config";
	private static final String TAG_ITEM = "item";
	private ProductConfigData configData = new ProductConfigData();

	private ProductConfig(Context context) {
		mContext = context;
		configData = loadConfig();
	}

	/**
	 * Only the first caller's Context is kept; later calls return the same instance whatever
	 * context they pass.
	 */
	public static synchronized ProductConfig getInstance(Context context) {
		if (instance == null) {
			instance = new ProductConfig(context);
		}
		return instance;
	}

	private ProductConfigData loadConfig() {

		try {

			XmlPullParser parser = null;

			File attrs = new File(WOWREADER_CONFIG);

			FileReader fd = null;
			if (attrs.exists()) {

				fd = new FileReader(attrs);
				parser = android.util.Xml.newPullParser();
				parser.setInput(fd);
			}

			else {

				Log.e(TAG, "Not load config file");
				int resourceId = R.xml.wowreader_config;
				parser = mContext.getResources().getXml(resourceId);
			}

			XmlHelper.beginDocument(parser, TAG_CONFIG);

			// Items are read until an element with another name, or with no name, appears. Because
			// parse clears all fields first, a later item overwrites an earlier one: with two
			// items only the last counts, and any attribute it omits reads as null.
			while (true) {
				XmlHelper.nextElement(parser);

				String element = parser.getName();

				if (!TAG_ITEM.equals(element)) {
					break;
				}
				configData.parse(parser);
			}

			if (fd != null) {
				fd.close();
			}

		} catch (XmlPullParserException xppe) {
			// Parse and read errors are only logged. Whatever was parsed before the error is
			// returned, and the accessors fall back to their defaults for fields still null.
			Log.w(TAG, "Got exception parsing favorites.", xppe);
		} catch (IOException ioe) {
			Log.w(TAG, "Got exception parsing favorites.", ioe);
		}
		return configData;
	}

	public String getPageFormatting() {
		return configData.getPageFormatting();
	}

	public boolean isPageFormattingEnabled() {
		return configData.isPageFormattingEnabled();
	}

	public String getPageFlipping() {
		return configData.getPageFlipping();
	}

	public boolean isPageFlippingEnabled() {
		return configData.isPageFlippingEnabled();
	}

	public boolean isWowsoEnabled() {
		return configData.isWowsoEnabled();
	}
	
	public String getDebugInfo() {
		return configData.getDebugInfo();
	}

	public boolean isDebugInfoEnabled() {
		return configData.isDebugInfoEnabled();
	}
	
	public boolean isStorageCardNotSingle() {
		return configData.isStorageCardNotSingle();
	}

}
