/*
 * Extends the base entry with video fields and a list of parts, each with a name, a file name and
 * its own URL list. parseJson adds nothing to the base parse, so title, intro2, thumb2, sourceUrl
 * and partCount are set only through their setters. loadParts fills the parts from a separate
 * response whose data array holds one object per part.
 */
package com.syvorio.wowreader.bookonline.online;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoItem extends DataItemBase {

	private String title;
	private String intro2;
	private String thumb2;
	private String sourceUrl;
	/**
	 * Stays null until loadParts sees a non-empty data array.
	 */
	private List parts;
	private int partCount;
	
	public String getTitle() {
		return title;
	}

	public String getIntro() {
		return intro2;
	}

	public int getPartCount() {
		return partCount;
	}

	public String getThumb() {
		return thumb2;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}
	
	public List getParts() {
		return parts;
	}
	
	public void loadParts(JSONObject json) {
		final JSONArray ja = json.optJSONArray("data");
		// An absent or empty array leaves any earlier parts list in place.
		if(ja != null && ja.length() > 0) {
			int i = 0;
			parts = new ArrayList();
			// An element that is not an object throws and stops the loop, keeping the parts read
			// before it.
			try {
				for(i=0; i < ja.length(); ++i) {
					final JSONObject jo = ja.getJSONObject(i);
					final VideoPart part = new VideoPart();
					part.parse(jo);
					parts.add(part);
				}
			} catch(JSONException ex) {
				ex.printStackTrace();
			}	
		}
	}
	
	@Override
	public void parseJson(JSONObject json) {
		super.parseJson(json);
		
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public void setIntro2(String intro) {
		this.intro2 = intro;
	}

	public void setThumb2(String thumb) {
		this.thumb2 = thumb;
	}

	public void setSourceUrl(String url) {
		this.sourceUrl = url;
	}
	
	public void setPartCount(int count) {
		this.partCount = count;
	}
	
	public static class VideoPart {
		
		private String mName = null;
		private List urls = null;
		private String fileName = null;
		
		private static final String TAG = "wowSearch:LtVideoItem.VideoPart";
		
		public String getFileName() {
			return fileName;
		}

		public String getName() {
			return mName;
		}

		public List getUrls() {
			return urls;
		}
		
		/**
		 * Uses only opt calls, so it does not throw: a missing name or filename becomes an empty
		 * string.
		 */
		public void parse(JSONObject json) {
			
			this.setName(json.optString("name"));
			
			final JSONArray ja = json.optJSONArray("urls");
			// urls stays null, not an empty list, when the array is absent or empty.
			if(ja != null && ja.length() > 0) {
				int i = 0;
				final List list = new ArrayList();
				for(i = 0; i < ja.length(); ++i) {
					list.add(ja.optString(i));
				}
				this.setUrls(list);	
			}
			
			this.setFileName(json.optString("filename"));
			
			Log.d(TAG, "name =========================== " + this.getName());
			Log.d(TAG, "file name =========================== " + this.getFileName());
			Log.d(TAG, "urls =========================== " + this.getUrls());
			
		}
		
		public void setUrls(List list) {
			this.urls = list;
		}

		public void setFileName(String name) {
			this.fileName = name;
		}

		public void setName(String name) {
			this.mName = name;
		}
	}
}
