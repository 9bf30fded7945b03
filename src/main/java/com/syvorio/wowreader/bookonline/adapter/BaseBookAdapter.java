/*
 * Base adapter for the online-book lists. It keeps the hosting BookOnlineActivity and a column
 * count for subclasses, updates an item's read progress or icon and then redraws, and passes
 * downloads and item loading to the activity's book source and task runner.
 */
package com.syvorio.wowreader.bookonline.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.syvorio.wowreader.bookonline.BookOnlineActivity;

public class BaseBookAdapter extends ArrayAdapter {

    public BookOnlineActivity activity;
    protected int columnCount;

    public BaseBookAdapter(Context context) {
	super(context, 0);
	// Throws ClassCastException unless the context is a BookOnlineActivity.
	activity = (BookOnlineActivity) context;
	// Adding or removing items then redraws the list by itself.
	this.setNotifyOnChange(true);
    }

    public void setItemProgress(int position, int progress) {
	try {
	    // An out-of-range position or an item that is not a ListItem throws here; the catch prints
	    // it and skips the redraw.
	    ListItem item = (ListItem) getItem(position);
	    item.setReadProgress(progress);
	    this.notifyDataSetChanged();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public void setColumnCount(int count) {
	columnCount = count;
    }

    public void refreshItem(int pos) {
	try {
	    ListItem item = (ListItem) getItem(pos);
	    item.loadIcon();
	    this.notifyDataSetChanged();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    protected synchronized void openBook(BookListItem item) {
	activity.getBookSource().download(item, activity,
		null, false);

    }

    public void setActivity(Context context) {
	activity = (BookOnlineActivity) context;
    }

    public void registerObserver() {
	activity.getTaskRunner().startLoadItems(this);
    }

    public void unregisterObserver() {
	activity.getTaskRunner().reset();
    }

}
