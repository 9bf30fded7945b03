/*
 * Extends the base entry with author, word count and reading progress, read after the shared
 * fields, and with a chapter list loaded from a separate response. parseJson fills the entry from
 * a list response. loadChapters is called on its own with a chapter response and keeps both the
 * data array's text and the NovelChapter objects built from it. Chapter URLs are resolved through
 * ApiConfig when it has a file host.
 */
package com.syvorio.wowreader.bookonline.online;

import android.util.Log;

import com.syvorio.wowreader.bookonline.api.ApiConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小说项目
 */
public class NovelItem extends DataItemBase {
	
	private static final String TAG = "wowReader.LtNovelItem";
	
	private String author;//小说作者名
	private int wordCount;//小说总字数
	private int progress;//小说阅读进度
	
	/**
	 * Both stay null until loadChapters sees a data array.
	 */
	private List chapters = null;
	private String chapterJsonStr = null;
	
	/**
	 * 小说章节
	 */
	public static class NovelChapter {
		private String title;//章节标题
		private String mUrl;//章节文件链接
		private String seq;//章节顺序
		
		public NovelChapter(){
			
		}
		
		public NovelChapter(String seq, String url, String title) {
			this.seq = seq;
			this.mUrl = url;
			this.title = title;
		}
		
		/**
		 * seq and title are required, and a missing one throws JSONException. Because seq is read
		 * first, a missing title leaves seq and the URL already set.
		 */
		public void parse(JSONObject json) throws JSONException {
			this.seq = json.getString("seq");
			// Without an ApiConfig instance that has a first file host, the chapter gets a null
			// URL instead of the url value.
			if(ApiConfig.getInstance() != null && ApiConfig.getInstance().getFirstFileHost() != null) {
				this.mUrl = ApiConfig.getInstance().getFileUrl(json.getString("url"));
			} else {
				this.mUrl = null;
			}
			this.title = json.getString("title");
		}
		
		public String getTitle() {
			return title;
		}
		public String getUrl() {
			return mUrl;
		}
		
		public String getSeq() {
			return seq;
		}
	}
	
	public void setWordCount(int wordCount) {
		this.wordCount = wordCount;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
	
	public void loadChapters(JSONObject json) {
		final JSONArray ja = json.optJSONArray("data");
		if(ja != null) {
			// Stored before parsing, so the text is kept even if a chapter fails to parse.
			chapterJsonStr = ja.toString();
			Log.v(TAG,"mChapterJsonStr["+chapterJsonStr+"]");
			
			int i = 0;
			chapters = new ArrayList();
			// One try surrounds the loop: a bad element stops parsing and keeps the chapters read
			// before it.
			try {
				for(i=0; i < ja.length(); ++i) {
					final JSONObject jo = ja.getJSONObject(i);
					final NovelChapter chapter = new NovelChapter();
					chapter.parse(jo);
					chapters.add(chapter);
				}
			} catch(JSONException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	@Override
	public void parseJson(JSONObject json) {
		// The base parse runs first, so the shared fields are set before the novel keys are read.
		super.parseJson(json);
		
		this.author = json.optString("author","");
		// A JSON null author reads back as the text "null" and is turned into an empty string.
		if(this.author == null || NULL.equals(author)) this.author = "";
		this.wordCount = json.optInt("word_count", 0);
		
		this.progress = json.optInt("progress",0);
	}
	
	public int getProgress() {
		return this.progress;
	}
	
	public String getAuthor2() {
		return author;
	}

	public int getWordCount2() {
		return wordCount;
	}

	public List getChapters() {
		return chapters;
	}
	
	public String getChapterJsonStr() {
		return chapterJsonStr;
	}

	public void setProgress(int i) {
		this.progress = i;
	}
	
}
