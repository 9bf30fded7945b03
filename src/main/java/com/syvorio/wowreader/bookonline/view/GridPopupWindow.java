/*
 * Shows a full-width popup menu on a black background: an optional row of tabs sits above a grid
 * of icon-and-label items, and both are built in the constructor from the adapters and click
 * listeners the caller passes in. The tab row exists only when a TabAdapter is given. The item
 * grid stays empty until setItemAdapter supplies a MenuItemAdapter. highlightItem and selectTab
 * restyle the views already on screen directly, and the tab adapter keeps those views itself so
 * that selectTab can recolor them.
 */
package com.syvorio.wowreader.bookonline.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.syvorio.wowreader.R;
import com.syvorio.wowreader.ui.DensityHelper;

public class GridPopupWindow extends PopupWindow {

	private LinearLayout rootLayout = null;
	private GridView topGrid = null;
	private GridView itemGrid = null;
	private TabAdapter topAdapter= null;
	/**
	 * animationStyle 0 keeps the popup's default animation. contentViewPadding is taken in dp and
	 * only sets the gap above the first item row. Each null listener is simply left unset.
	 */
	public GridPopupWindow( Context context,
			AdapterView.OnItemClickListener topItemClickListener,
			AdapterView.OnItemClickListener itemItemClickListener,
			View.OnKeyListener onKeyListener,
			PopupWindow.OnDismissListener dismisslistener,
			TabAdapter tabAdapter,
			int screenWidth,
			int animationStyle,
			int columns,
			int topHeight,
			int contentViewPadding
			) {
		super(context);
		
		rootLayout = new LinearLayout(context);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		if( tabAdapter != null ){
			topGrid = new GridView(context);
			topGrid.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT ));
			// One column per label keeps every tab on a single row, so three labels give three
			// columns that STRETCH_COLUMN_WIDTH widens equally.
			topGrid.setNumColumns( tabAdapter.getCount());
			topGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			topGrid.setVerticalSpacing(1);
			topGrid.setHorizontalSpacing(1);
			topGrid.setGravity( Gravity.CENTER);  
			topGrid.setOnItemClickListener( topItemClickListener);
			topGrid.setAdapter( tabAdapter);
			// A transparent selector hides the grid's own press highlight, so only the colors set
			// by highlightTab show.
			topGrid.setSelector( new ColorDrawable( Color.TRANSPARENT));
			this.topAdapter = tabAdapter;
		}
		
		DensityHelper dh = DensityHelper.getInstance();
		itemGrid = new GridView(context);
		itemGrid.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT ));
		itemGrid.setSelector( new ColorDrawable( Color.TRANSPARENT));
		itemGrid.setNumColumns( columns);
		itemGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		itemGrid.setVerticalSpacing(dh.dpToPx(5));
		itemGrid.setHorizontalSpacing(dh.dpToPx(5));
		// Spacing and padding are converted from dp; for example, a contentViewPadding of 8
		// becomes dpToPx(8) pixels of top padding, while the other sides get one dp.
		itemGrid.setPadding(dh.dpToPx(1), dh.dpToPx(contentViewPadding), dh.dpToPx(1), dh.dpToPx(1) );
		itemGrid.setGravity( Gravity.CENTER);  
		itemGrid.setOnItemClickListener( itemItemClickListener);
		// The grid must be focusable in touch mode for the key listener to receive key events
		// while the popup is shown.
		itemGrid.setFocusableInTouchMode(true);
		if( onKeyListener != null )
			itemGrid.setOnKeyListener( onKeyListener);
		
		// The tab row is added first so that it appears above the item grid in the vertical
		// layout.
		if( tabAdapter != null )
			rootLayout.addView( topGrid );
		rootLayout.addView( itemGrid );
		setContentView( rootLayout );
		
		setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		
		setBackgroundDrawable( new ColorDrawable( Color.BLACK ));
		if (animationStyle != 0) {
            setAnimationStyle(animationStyle);
        }
		// Making the popup focusable lets key events, such as the back key, reach its views
		// instead of the window behind it.
		setFocusable(true);
		if( dismisslistener != null )
			setOnDismissListener(dismisslistener);
	}
	
	
	/**
	 * Calling this again swaps the grid's items, for example to show a different item set for each
	 * tab.
	 */
	public void setItemAdapter( MenuItemAdapter adapter){
		itemGrid.setAdapter( adapter);
	}
	
	/**
	 * 使选中item高亮
	 * @param pos
	 */
	public void highlightItem( int pos, int color){
		int children = this.itemGrid.getChildCount();
		for( int i = 0 ; i < children ; i++ ){
			if( i != pos ){
				LinearLayout linearLayout = (LinearLayout) this.itemGrid.getChildAt(i);
				linearLayout.setBackgroundColor( Color.TRANSPARENT);
			}
		}
		LinearLayout linearLayout = (LinearLayout) this.itemGrid.getChildAt(pos);
		linearLayout.setBackgroundColor( color);
	}
	
	/**
	 * This is only valid when the popup was built with a TabAdapter, because topGrid and
	 * topAdapter are set only in that case.
	 */
	public void selectTab(int pos){
		topGrid.setSelection(pos);
		topAdapter.highlightTab(pos);
	}
	
	/**
	 * Builds one TextView per label in the constructor and hands out those same instances from
	 * getView, so highlightTab can restyle tabs without going through the grid.
	 */
	public static class TabAdapter extends BaseAdapter{
		private Context mContext;
		private TextView[] tabViews = null;
		private int normalBackgroundColor = Color.TRANSPARENT;
		private int normalTextColor = Color.TRANSPARENT;
		private int selectedTextColor = Color.TRANSPARENT;
		public TabAdapter( Context context, String[] labels, int textSize, int normalTextColor, int normalBkgColor, int selectedTextColor ){
			this.mContext = context;
			this.normalTextColor = normalTextColor;
			this.normalBackgroundColor = normalBkgColor;
			this.selectedTextColor = selectedTextColor;
			this.tabViews = new TextView[labels.length];
			for( int i = 0 ; i < labels.length ; i++ ){
				this.tabViews[i] = new TextView( mContext);
				this.tabViews[i].setText( labels[i]);
				this.tabViews[i].setTextSize(textSize);
				this.tabViews[i].setTextColor( this.normalTextColor );
				this.tabViews[i].setGravity( Gravity.CENTER );
				this.tabViews[i].setPadding(10, 10, 10, 10);
			}
		}
		
		/**
		 * With three tabs and pos 1, tabs 0 and 2 get the normal background and text color, while
		 * tab 1 gets a transparent background and the selected text color.
		 */
		private void highlightTab( int pos ){
			for( int i = 0 ; i < this.tabViews.length ; i++ )
				if( i != pos ){
					this.tabViews[i].setBackgroundDrawable( new ColorDrawable( this.normalBackgroundColor ));
					this.tabViews[i].setTextColor( this.normalTextColor );
				}
			this.tabViews[pos].setBackgroundColor( Color.TRANSPARENT );
			this.tabViews[pos].setTextColor( this.selectedTextColor );
		}

		public int getCount() {
			return this.tabViews.length;
		}

		public Object getItem(int position) {
			return this.tabViews[position];
		}

		public long getItemId(int position) {
			return this.tabViews[position].getId();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// With no convertView, the prebuilt tab for this position is returned; a supplied
			// convertView is returned unchanged.
			if( convertView == null )
				convertView = this.tabViews[position];
			return convertView;
		}
		
	}

	/**
	 * labels and iconResIds are read at the same position, and the count comes from labels, so
	 * iconResIds needs at least as many entries.
	 */
	public static class MenuItemAdapter extends BaseAdapter{
		private Context mContext;
		private String[] labels = null;
		private int[] iconResIds = null;
		private int itemBackground;
		private int textColor;
		public MenuItemAdapter( Context context, String[] labels, int[] iconResIds, int itemBackground, int textColor ){
			this.mContext = context;
			this.textColor = textColor;
			this.labels = labels;
			this.itemBackground = itemBackground;
			this.iconResIds = iconResIds;
		}
		
		/**
		 * Inflates the item layout only when no view is recycled, storing its text and image views
		 * in a holder kept as the tag. Reused views take that holder back, and then every call
		 * rebinds the label text, text color and icon for the position.
		 */
		private LinearLayout bindItemView( int position, View convertView ){
			LinearLayout itemLayout = null;
			ItemViewHolder holder = null;
			if( convertView == null ){
				LayoutInflater inflater = (LayoutInflater)mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
				convertView=inflater.inflate(R.layout.tabmenu_popwindow_contect_list_item, null, false);
				holder = new ItemViewHolder();
				itemLayout = (LinearLayout)convertView;
				itemLayout.setOrientation( LinearLayout.VERTICAL );
				itemLayout.setGravity( Gravity.CENTER );
				holder.label = (TextView)itemLayout.findViewById( R.id.more_pop_item_text);
				holder.icon = (ImageView)itemLayout.findViewById( R.id.more_pop_item_image);
				itemLayout.setTag( holder);
			}
			else{
				itemLayout = (LinearLayout) convertView;
				holder = (ItemViewHolder)itemLayout.getTag();
			}
			holder.label.setText( this.labels[position]);
			holder.label.setTextColor( this.textColor);
			holder.label.setGravity( Gravity.CENTER );
			holder.icon.setBackgroundResource( this.iconResIds[position] );
			
			return itemLayout;
		}
		
		private class ItemViewHolder{
			TextView label;
			ImageView icon;
		}

		public int getCount() {
			return this.labels.length;
		}

		public Object getItem( int position) {
			return this.labels[position];
		}

		public long getItemId(int position) {
			// The position itself serves as the item id.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return bindItemView(position, convertView);
		}
	}
}
