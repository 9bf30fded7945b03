/*
 * Gives a drag-reorderable grid one entry point for moves, which forwards to the subclass's
 * itemMoved.
 */
package com.syvorio.paging;

import android.widget.BaseAdapter;

/**
 * Adapter of a DragGridView. A drag that drops an item at another position calls moveItem,
 * and the adapter moves the item in its data in itemMoved.
 */
public abstract class ItemAdapter extends BaseAdapter {
	/**
	 * The indices are adapter positions, passed on unchanged.
	 */
	public void moveItem(int from, int to) {
		itemMoved(from, to);
	}

	public abstract void itemMoved(int from, int to);
}
