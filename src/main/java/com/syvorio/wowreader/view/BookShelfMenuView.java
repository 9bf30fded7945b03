/*
 * Builds the bookshelf's slide-out menu: it inflates the menu layout into itself, fills the list
 * with seven icon-and-label rows, and hands row clicks to a MenuItemClickListener. The hosting
 * Context must be a MovableBookShelvesActivity, because init casts it and the cast fails for any
 * other context. Row order in buildMenuItems lines up with the MENU_ID constants 0 to 6.
 */
package com.syvorio.wowreader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.ui.MovableBookShelvesActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookShelfMenuView extends LinearLayout
{
	/**
	 * Each entry is a map from ITEM_IMAGE to a drawable id and from ITEM_NAME to a label string.
	 */
	ListView menuList;
	List menuItems;
	private Context mContext;
	private final String logTag = "BookShelfMenuView";
		
	MovableBookShelvesActivity activity;
	
	/*ListView menu items*/
	private static final String ITEM_IMAGE="ITEM_IMAGE";
	private static final String ITEM_NAME="ITEM_NAME";
	
	/*menu item IDs*/
	private static final int MENU_ID_SHEARCH = 0;
	private static final int MENU_ID_SETTING = 1;
	private static final int MENU_ID_HELP = 2;
	private static final int MENU_ID_ABOUT = 3;
	private static final int MENU_ID_VERSION_UPDATE = 4;
	private static final int MENU_ID_FEEDBACK = 5;
	private static final int MENU_ID_QUIT = 6;
	
	public BookShelfMenuView(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}
	
	public BookShelfMenuView(Context context) {
		super(context);
		init(context);

	}
	
	private void init(Context context){
		mContext = context;
		activity = (MovableBookShelvesActivity)context;
		
		LayoutInflater inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The layout is attached to this view, so findViewById can look up the list right after
		// inflating.
		inflater.inflate(R.layout.bookshelf_menu, this, true);
		menuList = (ListView)findViewById(R.id.bookshelf_menu_list);
		menuList.setVerticalFadingEdgeEnabled(false);
		menuItems = buildMenuItems();
		// The adapter binds each map's ITEM_IMAGE value to the img view and its ITEM_NAME value to
		// item_name, by matching array positions.
		SimpleAdapter adapter = 
				new SimpleAdapter(mContext, menuItems, R.layout.bookshelf_menu_item, 
				new String[]{ITEM_IMAGE,ITEM_NAME},
					 new int[]{R.id.img, R.id.item_name});
		menuList.setAdapter(adapter);
		AdapterView.OnItemClickListener listener = new MenuItemClickListener(this);
		menuList.setOnItemClickListener(listener);
	}
	
	/**
	 * Entries are added in the order search, settings, help, about, version update, feedback,
	 * quit, which matches MENU_ID_SHEARCH through MENU_ID_QUIT. The initial capacity of 3 is only
	 * a starting size; the list grows to seven.
	 */
	private List buildMenuItems(){
		List list = new ArrayList(3);
		Map map;
		map = new HashMap();
		map.put(ITEM_IMAGE, R.drawable.navi_search_icon);
		map.put(ITEM_NAME, mContext.getString(R.string.bookshelf_navi_search));
		list.add(map);
		
		map = new HashMap();
		map.put(ITEM_IMAGE, R.drawable.settings_icon);
		map.put(ITEM_NAME, mContext.getString(R.string.bookshelf_setting));
		list.add(map);
		
		map = new HashMap();
		map.put(ITEM_IMAGE, R.drawable.help_icon);
		map.put(ITEM_NAME, mContext.getString(R.string.help));
		list.add(map);
		
		map = new HashMap();
		map.put(ITEM_IMAGE, R.drawable.about_icon);
		map.put(ITEM_NAME, mContext.getString(R.string.about));
		list.add(map);
		
		map = new HashMap();
		map.put(ITEM_IMAGE, R.drawable.version_update_icon);
		map.put(ITEM_NAME, mContext.getString(R.string.version_update));
		list.add(map);
		
		map = new HashMap();
		map.put(ITEM_IMAGE, R.drawable.feedback_icon);
		map.put(ITEM_NAME, mContext.getString(R.string.feedback));
		list.add(map);
		
		map = new HashMap();
		map.put(ITEM_IMAGE, R.drawable.quit_icon);
		map.put(ITEM_NAME, mContext.getString(R.string.menu_quit));
		list.add(map);
		
		return list;               
	}

}
