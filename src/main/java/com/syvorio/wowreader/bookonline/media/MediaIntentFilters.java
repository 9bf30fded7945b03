/*
 * Builds one IntentFilter that matches mount, removal and bad-removal broadcasts for both the
 * standard media actions and three extended-storage action strings.
 */
package com.syvorio.wowreader.bookonline.media;

import android.content.Intent;
import android.content.IntentFilter;

public class MediaIntentFilters {
	
	public static final String ACTION_MEDIA_EXT_REMOVED = "android.intent.action.MEDIA_EXT_REMOVED";
	public static final String ACTION_MEDIA_EXT_MOUNTED = "android.intent.action.MEDIA_EXT_MOUNTED";
	public static final String ACTION_MEDIA_EXT_BAD_REMOVAL = "android.intent.action.MEDIA_EXT_BAD_REMOVAL";

	public static IntentFilter getFilter()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_MEDIA_EXT_REMOVED);
		intentFilter.addAction(ACTION_MEDIA_EXT_MOUNTED);
		intentFilter.addAction(ACTION_MEDIA_EXT_BAD_REMOVAL);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);

		// Media broadcasts carry a file: URI of the storage path, and a filter without a data
		// scheme would not match intents that have data.
		intentFilter.addDataScheme("file");

        return intentFilter;
	}
}
