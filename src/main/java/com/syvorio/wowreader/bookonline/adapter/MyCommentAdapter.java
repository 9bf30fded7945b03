/*
 * Shows CheckableItem entries as checkbox rows labelled with each item's value. Each item's
 * checked flag is kept in step with its checkbox through MyCommentCheckListener.
 */
package com.syvorio.wowreader.bookonline.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.syvorio.wowreader.R;

public class MyCommentAdapter extends ArrayAdapter {

	private Context mContext = null;
	
	public MyCommentAdapter(Context context) {
		super(context, 0);
		mContext = context;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		ViewHolder holder = null;
		try {
			if(convertView == null) {
				v = LayoutInflater.from(mContext).inflate(R.layout.bookonline_my_comments, null);
				holder = new ViewHolder();
				holder.checkBox = (CheckBox)v.findViewById(R.id.my_comment);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder)v.getTag();
			}
			// rebind on every call so a recycled row updates the item it now shows
			holder.checkBox.setOnCheckedChangeListener(new MyCommentCheckListener(this, position));

			CheckableItem item = (CheckableItem)this.getItem(position);
			// A null item leaves the row's previous checked state and text in place.
			if(item != null) {
				// The listener is attached before setChecked, so setting the state fires the new
				// listener for this position and only writes the item's own value back to it.
				holder.checkBox.setChecked(item.isChecked());
				holder.checkBox.setText(item.getValue());
			}
			
		} catch(Exception e) {
			e.printStackTrace();
			v = null;
		}
		return v;
	}
	
	static class ViewHolder {
    	CheckBox checkBox;
    }

}
