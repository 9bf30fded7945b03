/*
 * Holds one book or media entry read from a server JSON object and exposes it through the BookItem
 * interface. parseJson is the single entry point: it copies each known key into a private field
 * through the setters, chooses where the download URLs come from by the composition value, and
 * stores the whole object's text last. Subclasses call it first and then read their own keys.
 * Callers read the stored values through the getters, several of which return a field whose name
 * differs from the getter's, so check each getter's body before using its value.
 */
package com.syvorio.wowreader.bookonline.online;

import android.util.Log;

import com.syvorio.wowreader.bookonline.data.BookItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DataItemBase implements BookItem {
	
	private String mId;
	private String mName;
	private String category;
	private String mFormat;
	private String fileName;
	private String fileSize;
	private String intro;
	private String lastChapterTitle;
	private String thumb;
	private String lastChapterUrl;
	private String lastChapterSeq;
	private String nameHl;
	private String srcUrl;
	private int composition;
	/**
	 * Download URLs built by parseJson: at most one entry for composition 1 or 2, otherwise every
	 * entry of the urls array.
	 */
	private List urls;
	private boolean srcClickable;
	private String updatedAt;
	private String type;
	private int star;
	private int downloads;
	private String rawJson;
	private String relatedUrl;
	
	/**
	 * Header names and values from the dheaders object, exposed through getExtras; null until an
	 * entry that has dheaders is parsed.
	 */
	private Map dheaders;
	
	/**
	 * Text entries of the dlog and vlog arrays; each stays null when its array is absent.
	 */
	private List dlog = null;
	private List vlog = null;
	
	private static final String TAG = "wowSearch:LtDataItemBase";
	
	public void setSrcClickable(boolean srcClickable) {
		this.srcClickable = srcClickable;
	}

	public void setFileName2(String fileName) {
		this.fileName = fileName;
	}
	
	/**
	 * All steps share one try block, so an exception halfway logs and returns with earlier fields
	 * set, later fields unchanged and rawJson not stored. Missing string keys come back from
	 * optString as empty strings and missing numbers as 0.
	 */
	public void parseJson(JSONObject json) {
		String v = null;
		JSONArray ja = null;
		try {
			this.setId(json.optString("id"));
			this.setName(json.optString("name"));
			this.setNameHl(json.optString("name_hl"));
			// Must come before the switch, because getChapterCount returns the composition stored
			// here.
			this.setComposition(json.optInt("composition"));
			final List urls = new ArrayList();
			// Example: composition 2 with chapters_url "a" gives urls ["a"]; composition 0 copies
			// the whole urls array; a missing key in case 1 or 2 leaves the list empty.
			switch(this.getChapterCount()) {
			case 1:
				v = json.optString("parts_url", null);
				if(v != null) {
					urls.add(v);
				}
				break;
			case 2:
				v = json.optString("chapters_url", null);
				if(v != null) {
					urls.add(v);
				}
				break;
			default:
				ja = json.optJSONArray("urls");
				if(ja != null) {
					for(int i=0; i<ja.length(); ++i)
						urls.add(ja.optString(i));
				}
				break;
			}
			
			// The list is replaced even when empty, so a second parse drops the old URLs.
			this.setUrls(urls);
			
			this.setSrcUrl(json.optString("src_url"));
			
			//原网站是否可以点击
			this.setSrcClickable(json.optInt("src_clickable") == 1 ? true : false);
			
			// A JSON null reads back from optString as the text "null"; this check and the five
			// like it below store an empty string instead.
			if(json.optString("format") != null && !"null".equals(json.optString("format"))) {
				this.setFormat(json.optString("format"));
			} else {
				this.setFormat("");
			}
			
			if(json.optString("category") != null && !"null".equals(json.optString("category"))) {
				this.setCategory(json.optString("category"));
			} else {
				this.setCategory("");
			}
			
			if(json.optString("filesize") != null && !"null".equals(json.optString("filesize"))) {
				this.setFileSize(json.optString("filesize"));
			} else {
				this.setFileSize("");
			}
			
			if(json.optString("lchapter_title") != null && !"null".equals(json.optString("lchapter_title"))) {
				//最后更新章节
				this.setLastChapterTitle(json.optString("lchapter_title"));
			} else {
				this.setLastChapterTitle("");
			}
			
			if(json.optString("lchapter_url") != null && !"null".equals(json.optString("lchapter_url"))) {
				//最后更新章节
				this.setLastChapterUrl(json.optString("lchapter_url"));
			} else {
				this.setLastChapterUrl("");
			}
			
			if(json.optString("lchapter_seq") != null && !"null".equals(json.optString("lchapter_seq"))) {
				//最后更新章节
				this.setLastChapterSeq(json.optString("lchapter_seq"));
			} else {
				this.setLastChapterSeq("");
			}
			
			this.setIntro(json.optString("intro"));
			
			// The header map is replaced only when the object is present; otherwise the earlier
			// map, or null, stays.
			final JSONObject jo = json.optJSONObject("dheaders");
			if(jo != null) {
				final Map map = new HashMap();
				final Iterator it = jo.keys();
				String key;
				while(it.hasNext()) {
					key = (String) it.next();
					map.put(key, jo.optString(key));
				}
				this.setDheaders(map);
			}
			
			this.setThumb(json.optString("thumb"));
			
			this.setStar(json.optInt("star"));
			this.setDownloads(json.optInt("downloads"));
			this.setFileName2(json.optString("filename"));
			this.setType(json.optString("type"));
			this.setUpdatedAt(json.optString("updated_at"));
			
			// Unlike the keys above, this keeps null when related_url is missing.
			relatedUrl = json.optString("related_url",null);
			
			// getString can throw, which ends the whole parse through the outer catch and leaves
			// rawJson unset.
			ja = json.optJSONArray("dlog");
			if(ja != null) {
				dlog = new ArrayList();
				String tmp = null;
				int i=0;
				for(; i < ja.length(); ++i) {
					tmp = ja.getString(i);
					dlog.add(tmp);
				}
			}
			
			ja = json.optJSONArray("vlog");
			if(ja != null) {
				vlog = new ArrayList();
				String tmp = null;
				int i=0;
				for(; i < ja.length(); ++i) {
					tmp = ja.getString(i);
					vlog.add(tmp);
				}
			}
			
			// Stored last, so it is set only when every earlier step succeeded; getCoverUrl
			// returns this text.
			this.setRawJson(json.toString());
			
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.d(TAG,this.getClass().getName()+" :: "+ex.getMessage());
		}
		return;
	}
	
	public void setType(String type) {
		this.type = type;
	}

	public void setRawJson(String rawJson) {
		this.rawJson = rawJson;
	}

	public String getCategory() {
		return category;
	}
	
	public void setComposition(int composition) {
		this.composition = composition;
	}

	public void setLastChapterTitle(String mLastChapterTitle) {
		this.lastChapterTitle = mLastChapterTitle;
	}

	public void setStar(int star) {
		this.star = star;
	}

	public void setLastChapterUrl(String mLastChapterUrl) {
		this.lastChapterUrl = mLastChapterUrl;
	}

	public void setDownloads(int downloads) {
		this.downloads = downloads;
	}

	public void setLastChapterSeq(String mLastChapterSeq) {
		this.lastChapterSeq = mLastChapterSeq;
	}

	public void setNameHl(String mNameHl) {
		this.nameHl = mNameHl;
	}

	public void setSrcUrl(String mSrcUrl) {
		this.srcUrl = mSrcUrl;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setFileSize(String mFileSize) {
		this.fileSize = mFileSize;
	}

	public void setIntro(String mIntro) {
		this.intro = mIntro;
	}

	public void setThumb(String mThumb) {
		this.thumb = mThumb;
	}

	public void setUpdatedAt(String mUpdatedAt) {
		this.updatedAt = mUpdatedAt;
	}

	public void setDheaders(Map mDheaders) {
		this.dheaders = mDheaders;
	}

	public void setUrls(List mUrls) {
		this.urls = mUrls;
	}

	@Override
	public String getDescription() {
		return fileName;
	}

	@Override
	public Map getExtras() {
		return dheaders;
	}

	public String getFormat() {
		return mFormat;
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getType() {
		return type;
	}

	public String getLastChapterTitle() {
		return lastChapterTitle;
	}

	@Override
	public String getCoverUrl() {
		return rawJson;
	}

	public String getLastChapterUrl() {
		return lastChapterUrl;
	}

	public String getLastChapterSeq() {
		return lastChapterSeq;
	}

	@Override
	public String getAuthor() {
		return nameHl;
	}

	@Override
	public int getChapterCount() {
		return composition;
	}

	@Override
	public List getUrls() {
		return urls;
	}

	@Override
	public String getFormat2() {
		return srcUrl;
	}

	@Override
	public boolean isFinished() {
		return srcClickable;
	}

	@Override
	public String getLastUpdate() {
		return fileSize;
	}

	@Override
	public String getPublisher() {
		return intro;
	}

	@Override
	public String getStatus() {
		return thumb;
	}

	@Override
	public int getRating() {
		return star;
	}

	@Override
	public int getWordCount() {
		return downloads;
	}

	public String getRelatedUrl() {
		return relatedUrl;
	}
	
	public List getDlog() {
		return dlog;
	}
	
	public List getVlog() {
		return vlog;
	}
	
	@Override
	public String getSummary() {
		return updatedAt;
	}

	public void setFormat(String format) {
		this.mFormat = format;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	/**
	 * The text a JSON null reads back as; NovelItem compares the author against it.
	 */
	static final String NULL = "null";
}
