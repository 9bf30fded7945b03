/*
 * Holds one page of list results: the request labels passed to a constructor, plus the items and
 * paging numbers read from a server response. parseJson turns each element of the data array into
 * an item from ItemFactory, which then parses itself, and afterwards reads the extra object for
 * total, start and oor. The ResultSummary getters expose these values, with getPage returning oor
 * and getSize returning the constructor's mode.
 */
package com.syvorio.wowreader.bookonline.online;

import android.util.Log;

import com.syvorio.wowreader.bookonline.data.ResultSummary;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataList implements ResultSummary {
	private static final String TAG = "wowSearch:LtDataList";
	/**
	 * Items are appended and never cleared, so parsing a second response adds to the first page's
	 * items.
	 */
	private List items = new ArrayList();
	private String category = null;
	private String subCategory = null;
	private String subKey = null;
	private String keyword;
	private int mode = 0;
	private int total = 0;
	private int mStartCount = 0;
	private int outOfRange = 0;
	
	public DataList(String category, int mode, String keyword) {
		this.category = category;
		this.keyword = keyword;
		this.mode = mode;
	}
	
	public DataList(String category, String subCategory, int mode) {
		this.category = category;
		this.subCategory = subCategory;
		this.mode = mode;
	}
	
	public DataList(String category, String subCategory, String cate, int mode) {
		this.category = category;
		this.subCategory = subCategory;
		this.subKey = cate;
		this.mode = mode;
	}
	
	/**
	 * A JSONException from any step is logged and swallowed, so the caller cannot tell a partial
	 * page from a full one.
	 */
	public void parseJson(JSONObject json) {
		try {
			JSONArray jarray = json.optJSONArray("data");
			if(jarray == null || jarray.length() == 0) {
				Log.d(TAG, "LtDataList get json obj data ========= null");
			} else {
				Log.d(TAG,"jsonArray.length() ================== " + jarray.length() + "[category]" + this.getTitle());
				for(int i = 0; i < jarray.length(); ++i) {
					DataItemBase item = ItemFactory.getInstance().createItem();
					// Returning here skips the extra object, leaving total, start and oor at 0.
					if(item == null) {
						Log.d(TAG, "LtDataList get item ========= null" + i);
						return;
					} else {
						item.parseJson(jarray.getJSONObject(i));
						this.getItems().add(item);
					}
				}
			}
			
			final JSONObject jo = json.optJSONObject("extra");
			if(jo != null) {
				// total and start are required: getInt throws if either is missing, which ends the
				// parse after the items were added. oor defaults to 0.
				this.total = jo.getInt("total");
				this.mStartCount = jo.getInt("start");
				this.outOfRange = jo.optInt("oor",0);
			}
			
			Log.d(TAG,"load ok!");
		} catch(JSONException ex) {
			ex.printStackTrace();
			Log.d(TAG,"load fail:"+ex.getMessage());
		}
	}
	
	/**
	 * Returns the same list as getItems.
	 */
	public List getItems2() {
		return this.items;
	}

	@Override
	public int getTotal() {
		return this.total;
	}
	
	@Override
	public int getPage() {
		return outOfRange;
	}
	
	@Override
	public String getTitle() {
		return this.category;
	}
	
	@Override
	public String getSubtitle() {
		return this.subCategory;
	}

	@Override
	public int getSize() {
		return this.mode;
	}

	@Override
	public String getCategory() {
		return this.subKey;
	}

	@Override
	public List getItems() {
		return this.items;
	}
	
	@Override
	public int getStartCount() {
		return mStartCount;
	}
}
