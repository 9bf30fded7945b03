/*
 * Each row recycles convertView when one is given, otherwise inflates bookonline_user_comments,
 * then formats user_comment from the item's value and count with user_comment_item_count.
 */
package com.syvorio.wowreader.bookonline.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syvorio.wowreader.R;

/**
 * Adapter for the users' comment tags on the detail page: one KeyValueItem per row, shown as
 * "label (count)".
 */
public class ListLoader extends ArrayAdapter {

	private Context mContext = null;

	public ListLoader(Context context) {
		super(context, 0);
		mContext = context;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// Inflated with no parent, so the layout params in the row's root element are not
			// applied.
			v = LayoutInflater.from(mContext).inflate(R.layout.bookonline_user_comments, null);
		}
		TextView text = (TextView) v.findViewById(R.id.user_comment);
		KeyValueItem item = (KeyValueItem) getItem(position);
		// For a null item, the recycled row keeps whatever text it showed before.
		if (item != null) {
			text.setText(mContext.getString(R.string.user_comment_item_count, item.getValue(), item.getCount()));
		}
		return v;
	}
}
