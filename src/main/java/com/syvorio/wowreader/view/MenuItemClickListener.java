package com.syvorio.wowreader.view;

import android.view.View;
import android.widget.AdapterView;

/**
 * bookshelf菜单(grid)项目被点击的监听器
 *
 */
class MenuItemClickListener implements AdapterView.OnItemClickListener {

	final BookShelfMenuView menu;
	
	MenuItemClickListener(BookShelfMenuView menuarg){
		menu = menuarg;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// The menu closes before any action runs, so every tap dismisses it, even at positions
		// with no action.
		menu.activity.dismissActionPopup();
		
		// Actions follow the menu's item order (BookShelfMenuView): search, settings, help,
		// about, version update, feedback, quit. Any other position does nothing.
		switch(position) {
		case 0:
			menu.activity.toggleShortcutSearch();
			break;
		case 1:
			menu.activity.openSettings();
			break;
		case 2:
			menu.activity.openHelp();
			break;
		case 3:
			menu.activity.openAbout();
			break;
		case 4:
			menu.activity.checkUpdate();
			break;
		case 5:
			menu.activity.openFeedback();
			break;
		case 6:
			menu.activity.showQuitDialog();
			break;
		default:
			break;
		}
		
	}
	
}
