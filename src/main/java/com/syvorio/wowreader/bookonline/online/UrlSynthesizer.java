/*
 * Maps a RequestParams onto one of the ApiConfig URL builders, chosen by the flag and, for flags 0
 * to 2, also by the order. It is a singleton with a protected constructor, and the Object overload
 * from Synthesizer casts its argument and forwards to the typed method.
 */
package com.syvorio.wowreader.bookonline.online;

import android.util.Log;

import com.syvorio.wowreader.bookonline.api.ApiConfig;
import com.syvorio.wowreader.bookonline.api.Synthesizer;

public class UrlSynthesizer implements Synthesizer{
	private final static String TAG = "LtUrlSynthesizer";
	
	private static UrlSynthesizer instance = new UrlSynthesizer();
	
	protected UrlSynthesizer() {
		
	}
	
	public static UrlSynthesizer getInstance() {
		return instance;
	}
	
	/**
	 * Flags 0 to 2 share one shape: order 0 calls getBookPageUrl with the flag, and orders 1 to 3
	 * call getSortedBookPageUrl with the flag and order. For example, flag 1 with order 2 gives
	 * getSortedBookPageUrl(category, subCategory, page, 1, 2). Any other order or flag leaves the
	 * URL null.
	 */
	public String synthesize(RequestParams data) {
		String url = null;
		try {
			switch (data.flag) {
			case 0:
				if (data.order == 0) {
					url = ApiConfig.getInstance().getBookPageUrl(
							data.category, data.subCategory, data.page, 0);
				} else if (data.order == 1) {
					url = ApiConfig.getInstance().getSortedBookPageUrl(
							data.category, data.subCategory, data.page, 0, 1);
				} else if (data.order == 2) {
					url = ApiConfig.getInstance().getSortedBookPageUrl(
							data.category, data.subCategory, data.page, 0, 2);
				} else if (data.order == 3) {
					url = ApiConfig.getInstance().getSortedBookPageUrl(
							data.category, data.subCategory, data.page, 0, 3);
				}
				break;
			case 1:
				if (data.order == 0) {
					url = ApiConfig.getInstance().getBookPageUrl(
							data.category, data.subCategory, data.page, 1);
				} else if (data.order == 1) {
					url = ApiConfig.getInstance().getSortedBookPageUrl(
							data.category, data.subCategory, data.page, 1, 1);
				} else if (data.order == 2) {
					url = ApiConfig.getInstance().getSortedBookPageUrl(
							data.category, data.subCategory, data.page, 1, 2);
				} else if (data.order == 3) {
					url = ApiConfig.getInstance().getSortedBookPageUrl(
							data.category, data.subCategory, data.page, 1, 3);
				}
				break;
			case 2:
				if (data.order == 0) {
					url = ApiConfig.getInstance().getBookPageUrl(
							data.category, data.subCategory, data.page, 2);
				} else if (data.order == 1) {
					url = ApiConfig.getInstance().getSortedBookPageUrl(
							data.category, data.subCategory, data.page, 2, 1);
				} else if (data.order == 2) {
					url = ApiConfig.getInstance().getSortedBookPageUrl(
							data.category, data.subCategory, data.page, 2, 2);
				} else if (data.order == 3) {
					url = ApiConfig.getInstance().getSortedBookPageUrl(
							data.category, data.subCategory, data.page, 2, 3);
				}
				break;
			case 3:
				// Search uses only keyword and page; category is ignored.
				url = ApiConfig.getInstance().getSearchPageUrl(data.keyword,
						data.page);
				break;
			case 4:
				// Uses name and page, as set by the three-argument RequestParams constructor.
				url = ApiConfig.getInstance()
						.getNamedPageUrl(data.name, data.page);
			}
		} catch (Exception ex) {
			// Any exception from ApiConfig, such as a missing instance, yields a null URL, which
			// the loader treats as no result.
			ex.printStackTrace();
			Log.d(TAG, "Synthesize failed due to ApiConfig not inited!");
			url = null;
		}
		Log.d(TAG, "[synthesize]url === " + url);
		return url;
	}

	@Override
	public String synthesize(Object decodee) {
		// The cast happens before the typed method's try block, so an argument that is not a
		// RequestParams throws ClassCastException to the caller.
		return synthesize((RequestParams) decodee);
	}
	
	
}
