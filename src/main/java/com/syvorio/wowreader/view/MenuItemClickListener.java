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
		menu.activity.closeMenu();
		
		// Actions follow the grid's item order. Reordering the menu items means changing these
		// cases, and any other position does nothing.
		switch(position) {
		case 0:
			// 网络导入
			menu.activity.importFromNetwork();
			break;
		case 1:
			// 局域网导入
			menu.activity.importFromLan();
			break;
		case 2:
			// 同步
			menu.activity.syncBooks();
			break;
		case 3:
			// 同步设置
			menu.activity.openSyncSettings();
			break;
		case 4:
			// 卡内导入
			menu.activity.importFromCard();
			break;
		case 5:
			// 更多
			menu.activity.openMore();
			break;
		case 6:
			// 拿推荐书
			menu.activity.fetchRecommendedBooks();
			break;
		default:
			break;
		}
		
	}
	
}
