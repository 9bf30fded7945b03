package com.syvorio.wowreader.bookonline.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvorio.wowreader.bookonline.view.BookmarkPageView;
import com.syvorio.wowreader.bookonline.view.LevelView;

/**
 * Bookmark adapter on top of BaseBookAdapter. The context must be a BookOnlineActivity, because
 * the base constructor casts it.
 */
public class BookmarkAdapter extends BaseBookAdapter {

	private final static String TAG = "BookmarkViewAdapter";
	private static final String WOWREADER_ACTION = "com.syvorio.action.OPEN_BOOK";
	private static final String TEXT_TYPE = "text/*";

	
	public BookmarkAdapter(Context context, BookmarkPageView pageView) {
		super(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		return v;
	}

	static class ViewHolder {
    	TextView title;
    	TextView size;
    	TextView author;
    	ImageView cover;
    	Button openButton;
    	LevelView level;
    	ImageView divider;
    }
}
