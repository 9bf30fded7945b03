/*
 * Carries one stored download entry between the database and the download code. readFromCursor
 * builds it from a query row and re-parses the JSON column into a BookItem through ItemFactory,
 * while LocalDataManager.toRecord builds it from an existing item instead.
 * LocalDataManager.isDownloaded and validateFile read its status, file name, id and item.
 */
package com.syvorio.wowreader.bookonline.local;

import android.database.Cursor;

import com.syvorio.wowreader.bookonline.data.BookItem;
import com.syvorio.wowreader.bookonline.online.DataItemBase;
import com.syvorio.wowreader.bookonline.online.ItemFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadRecord {
	private String id;
	private String fileName;
	/**
	 * Starts at 0, which LocalDataManager.isDownloaded reads as not downloaded.
	 */
	private int status = 0;
	
	private String jsonString;
	private String uuid;
	
	private String type;
	private BookItem item;
	
	public DownloadRecord(String type) {
		this.type = type;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Expects the cursor already positioned on a row that has the columns id, filename, status,
	 * json_string and uuid.
	 */
	public void readFromCursor(Cursor cur) {
		try {
			setId(cur.getString(cur.getColumnIndex("id")));
			setFileName(cur.getString(cur.getColumnIndex("filename")));
			setStatus(cur.getInt(cur.getColumnIndex("status")));
			setJsonString(cur.getString(cur.getColumnIndex("json_string")));
			setUuid(cur.getString(cur.getColumnIndex("uuid")));
			
			// On a JSONException the fields read above stay set, but item keeps its previous
			// value, which is null on a freshly constructed record.
			DataItemBase bookDetail = ItemFactory.getInstance().createItem();
			bookDetail.parseJson(new JSONObject(getJsonString()));
			setItem(bookDetail);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setItem(BookItem item) {
		this.item = item;
	}
	
	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}
	
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public String getType() {
		return type;
	}
	
	public String getFileName() {
		return fileName;
	}

	public String getId() {
		return id;
	}

	public int getStatus() {
		return status;
	}
	
	public String getJsonString() {
		return jsonString;
	}

	public BookItem getItem() {
		return item;
	}

	public String getUuid() {
		return uuid;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setStatus(int status) {
		this.status = status;
	}	
}
