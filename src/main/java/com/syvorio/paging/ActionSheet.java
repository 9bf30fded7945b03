/*
 * A popup sheet that shows one button per string in items, laid out in an AdapterLinearLayout set
 * as the popup's custom view. ButtonAdapter builds each button on demand with the stored text
 * size, padding, typeface and colours. Every button shares one click listener built from this
 * sheet, and notifyButtonClick forwards the index it is given to the registered
 * OnButtonClickListener, if any.
 */
package com.syvorio.paging;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import com.syvorio.resource.ResourceManager;

public class ActionSheet extends ActionSheetPopup {
	
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;
	
	OnButtonClickListener listener;

	Typeface typeface;

	int textSize;
	Rect padding;
	String[] items;
	AdapterLinearLayout buttonContainer;

	/**
	 * State lists match in order: pressed buttons get white text, and the empty state set matches
	 * anything, so it must come last to give black otherwise.
	 */
	private static final ColorStateList textColors = new ColorStateList(new int[][]{ new int[]{android.R.attr.state_pressed}, new int[0]},
			new int[] { 0xffffffff, 0xff000000 });
	
	public interface OnButtonClickListener{
		public void onButtonClick(int id);
	}
	
	public ActionSheet(Context context, String[] items) {
		super(context, null);
		initViews(context, items);
	}

	private void initViews(Context context, String[] items) {
		this.items = items;
		textSize = 20;
		padding = new Rect(60, 0, 60, 0);
		
		buttonContainer = new AdapterLinearLayout(context);
		buttonContainer.setAdapter(new ButtonAdapter());
		
		setCustomView(buttonContainer);
	}
	
	public void setButtonTypeface(Typeface typeface) {
		this.typeface = typeface;
	}

	public void setOnButtonClickListener(OnButtonClickListener listener) {
		this.listener = listener;
	}
	
	protected void notifyButtonClick(int position){
		if(listener != null) listener.onButtonClick(position);
	}

	/**
	 * Field initialisers run before the constructor body, so this listener already exists when
	 * initViews sets the adapter.
	 */
	View.OnClickListener mOnClickListener = new ButtonClickListener(this);
	
	public void setButtonTextSize(int textSize){
		this.textSize = textSize;
	}
	
	public void setButtonPadding(int left,int top,int right,int bottom){
		padding.set(left, top, right, bottom);
	}
	
	class ButtonAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Style settings are applied only when a new button is made; a reused convertView
			// keeps its earlier style and just gets new text, so the setters should be called
			// before the buttons are built.
			ShadowButton button = (ShadowButton) convertView;
			if(button == null){
				button = new ShadowButton(getContext());
				button.setBackgroundDrawable(ResourceManager.getDrawable("actionsheet_button"));
				button.setTextColor(textColors);
				button.setTextSize(textSize);
				button.setFocusable(true);
				button.setOnClickListener(mOnClickListener);
				button.setPadding(padding.left, padding.top, padding.right, padding.bottom);
				button.setShadowEnabled(true);
				button.setShadowParams(Color.BLACK, 0, Color.WHITE);
				if(typeface != null) button.setTypeface(typeface);
			}
			button.setText(items[position]);
			return button;
		}
		
	}
	
	/**
	 * The argument goes straight to the container; requestLayout makes it measure again in the new
	 * direction.
	 */
	public void setOrientation(int orientation){
		buttonContainer.setOrientation(orientation);
		buttonContainer.requestLayout();
	}
	
}
