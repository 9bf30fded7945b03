/*
 * Adds shortcuts that set a popup window's width and height together, and its window layout type.
 */
package com.syvorio.paging;

import android.widget.PopupWindow;

/**
 * The popup window behind an ActionSheetPopup.
 */
class ActionSheetWindow extends PopupWindow {
	void setSize(int width, int height) {
		setWidth(width);
		setHeight(height);
	}

	void setWindowType(int type) {
		setWindowLayoutType(type);
	}
}
