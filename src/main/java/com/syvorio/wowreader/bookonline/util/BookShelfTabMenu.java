/*
 * Builds the bookshelf screen's six-item grid popup menu and routes clicks on it to actions of the
 * bookshelf activity. Each build replaces the popup and activity held in the static fields, and
 * the default listener from create() reads those fields. It calls the activity method matching the
 * clicked position and then dismisses the popup. The context passed in must be a
 * MovableBookShelvesActivity.
 */
package com.syvorio.wowreader.bookonline.util;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.view.GridPopupWindow;
import com.syvorio.wowreader.ui.MovableBookShelvesActivity;

public class BookShelfTabMenu {
	private static final String TAG = "BookShelfTabMenu";
	private static GridPopupWindow popupMenu = null;
	private static MovableBookShelvesActivity activity;
	
	/**
	 * These values are positions in the menu and must follow the order of the menuNames and
	 * iconIds arrays.
	 */
	private final static int MENU_ID_SHEARCH = 0;
	private final static int MENU_ID_SETTING = 1;
	private final static int MENU_ID_VERSION_UPDATE = 2;
	private final static int MENU_ID_FEEDBACK = 3;
	private final static int MENU_ID_HELP = 4;
	private final static int MENU_ID_ABOUT = 5;
	
	private BookShelfTabMenu() {}
	
	public static GridPopupWindow create(Context context,
			View.OnKeyListener bgKeyListener) {
		return BookShelfTabMenu.createMenu(context, null, new MenuItemClickListener(), 
				bgKeyListener, null);
	}
	
	public static GridPopupWindow createMenu(Context context,
			AdapterView.OnItemClickListener onDefaultClickListener,
			AdapterView.OnItemClickListener onMenuClickListener,
			View.OnKeyListener bgKeyListener,
			GridPopupWindow.TabAdapter tabAdapter) {
		// The cast throws ClassCastException for any other context; the activity is kept
		// statically for MenuItemClickListener.
		BookShelfTabMenu.activity = (MovableBookShelvesActivity) context;
		// This array and iconIds are parallel, so index i pairs a label with an icon, and i is the
		// click position.
		final String[] menuNames = {
			context.getString(R.string.bookshelf_navi_search),
			context.getString(R.string.bookshelf_setting),
			context.getString(R.string.version_update),
			context.getString(R.string.feedback),
			context.getString(R.string.help),
			context.getString(R.string.about)
		};
		final int[] iconIds = {
			R.drawable.navi_search_icon,
			R.drawable.settings_icon,
			R.drawable.version_update_icon,
			R.drawable.feedback_icon,
			R.drawable.help_icon,
			R.drawable.about_icon
		};
		GridPopupWindow.MenuItemAdapter itemAdapter = new GridPopupWindow.MenuItemAdapter(
				context, menuNames, iconIds, 13, -1);
		BookShelfTabMenu.popupMenu = new GridPopupWindow(context, onDefaultClickListener, onMenuClickListener,
				bgKeyListener, null, tabAdapter, 1427256406,
				R.style.TabMenuPopupAnimation, 3, 0, 5);
		BookShelfTabMenu.popupMenu.update();
		BookShelfTabMenu.popupMenu.setItemAdapter(itemAdapter);
		return BookShelfTabMenu.popupMenu;
	}
	
	static class MenuItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			// The action popup is dismissed before any action runs; an unknown position does
			// nothing except dismiss the menus.
			activity.dismissActionPopup();
			switch (position) {
			case MENU_ID_SHEARCH:
				activity.toggleShortcutSearch();
				break;
			case MENU_ID_SETTING:
				activity.openSettings();
				break;
			case MENU_ID_VERSION_UPDATE:
				activity.checkUpdate();
				break;
			case MENU_ID_FEEDBACK:
				activity.openFeedback();
				break;
			case MENU_ID_HELP:
				activity.openHelp();
				break;
			case MENU_ID_ABOUT:
				activity.openAbout();
				break;
			default:
				break;
			}
			// Uses the most recently built popup, which is not necessarily the one that was
			// clicked if create ran again.
			if (BookShelfTabMenu.popupMenu != null && BookShelfTabMenu.popupMenu.isShowing()) {
				BookShelfTabMenu.popupMenu.dismiss();
			}
		}
	}
}
