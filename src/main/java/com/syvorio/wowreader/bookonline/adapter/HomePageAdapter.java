/*
 * Shows recommended books as rows with cover, title, last update and a rating level. Each row is
 * sized to the parent height divided by the column count, and dividers are hidden on the final
 * rows. It also holds an insertion-ordered map from groups to lists of BookListItem, filled
 * through put and read through getChild.
 */
package com.syvorio.wowreader.bookonline.adapter;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.NavigationState;
import com.syvorio.wowreader.bookonline.data.CommendGroup;
import com.syvorio.wowreader.bookonline.view.LevelView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HomePageAdapter extends BaseBookAdapter {
    
    private final static String TAG = "HomePageAdapter";

    private boolean showHtml = false;

    private Map itemMap = new LinkedHashMap();

    private int mItemCount = 0;
    
    public HomePageAdapter(Context context) {
	super(context);
    }

    public HomePageAdapter(Context context, boolean showHtml)
    {
	this(context);
	this.showHtml = showHtml;
    }

    public BookListItem getChild(int groupPosition, int childPosition) {


	// keySet order is insertion order for a LinkedHashMap, so groupPosition counts groups in the
	// order put added them; keys must be CommendGroup and values must be Lists.
	CommendGroup key = (CommendGroup) getItemMap().keySet().toArray()[groupPosition];
	List children = (List) getItemMap().get(key);

	return (BookListItem) children.get(childPosition);
    }


    public void put(Object key, Object map)
    {
	itemMap.put(key, map);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	View v = null;
	ViewHolder holder = null;
	try {
	    if (convertView == null) {
		v = LayoutInflater.from(activity).inflate(R.layout.bookonline_home_page_list_item, null);
		holder = new ViewHolder();
		holder.cover = (ImageView) v.findViewById(R.id.iv_resource_icon);
		holder.title = (TextView) v.findViewById(R.id.tv_resource_name);
		holder.size = (TextView) v.findViewById(R.id.tv_resource_size);
		holder.level = (LevelView) v.findViewById(R.id.level);
		holder.divider = (ImageView) v.findViewById(R.id.iv_hot_item_divider);
		v.setTag(holder);
	    } else {
		v = convertView;
		holder = (ViewHolder) v.getTag();
	    }

	    BookListItem item = (BookListItem) this.getItem(position);
	    // With no icon yet, the cover falls back by the book's own type.
	    if (item.icon == null) {
		holder.cover.setImageDrawable(NavigationState.getCategoryCover(item.getBook()
			.getType()));
	    } else {
		holder.cover.setImageDrawable(item.icon);
	    }

	    if (!showHtml) {
		holder.title.setText(item.book.getName());
	    } else {
		holder.title.setText(Html.fromHtml(item.book.getAuthor()));
	    }
	    
	    holder.size.setText(item.book.getLastUpdate());
	    holder.level.setValue((item.book).getRating());
	    
	    Log.v(TAG, "position[" + position + "]getFileSize[" + item.book.getLastUpdate() + "]");

	    // Example: a parent 600 pixels high with columnCount 3 gives rows at least 200 high. A
	    // columnCount of 0 throws here, and the row comes back null.
	    v.setMinimumHeight(parent.getHeight() / columnCount);
	    // hide divider on the last row
	    if (position < (mItemCount - (mItemCount / columnCount))) {
		// With mItemCount 6 and columnCount 2 the limit is 6 - 3 = 3, so positions 0 to 2 show a
		// divider and 3 to 5 hide it; mItemCount comes only from setItemCount.
		holder.divider.setVisibility(View.VISIBLE);
	    } else {
		holder.divider.setVisibility(View.GONE);
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	    v = null;
	}
	return v;
    }

    public void setItemCount(int itemCount) {
	mItemCount = itemCount;
    }
    
    public Map getItemMap()
    {
	return itemMap;
    }

    static class ViewHolder {
	TextView title;
	TextView size;
	ImageView cover;
	LevelView level;
	ImageView divider;
    }
}
