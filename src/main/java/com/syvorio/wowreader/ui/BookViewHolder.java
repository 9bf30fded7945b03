/*
 * Per-view state stored with setTag on shelf book views; BookGalleryAdapter fills in only
 * titleView and coverDrawable, and titleBuffer starts with room for 64 characters.
 */
package com.syvorio.wowreader.ui;

import android.database.CharArrayBuffer;
import android.widget.TextView;

import com.syvorio.wowreader.drawable.CrossFadeCoverDrawable;

class BookViewHolder {
	
	String bookPath;
	String subtitle;
	final CharArrayBuffer titleBuffer = new CharArrayBuffer(64);
	CrossFadeCoverDrawable coverDrawable;
	TextView titleView;
	boolean selected;
}
