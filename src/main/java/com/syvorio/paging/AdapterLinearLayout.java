/*
 * Stacks one child view per ListAdapter item vertically and rebuilds them from the adapter on each
 * change. setAdapter unregisters the old observer, clears the children, registers a new
 * AdapterObserver and builds the children. Each later onChanged or onInvalidated goes through the
 * same layoutChildren path.
 */
package com.syvorio.paging;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;

public class AdapterLinearLayout extends LinearLayout {
	ListAdapter mAdapter;
	
	AdapterObserver adapterObserver;
	
	/**
	 * Children from the last build, in adapter order. They are offered back to the adapter as
	 * convert views by position.
	 */
	ArrayList childViews = new ArrayList();
	
	public AdapterLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initOrientation(context);
	}

	public AdapterLinearLayout(Context context) {
		super(context);
		initOrientation(context);
	}
	
	private void initOrientation(Context context) {
		setOrientation(VERTICAL);
	}
	
	private void layoutChildren() {
		ArrayList childViewsTemp = new ArrayList();
		
		int oldViewCount = childViews.size();
		// Children are detached first, so a reused view has no parent when it is added again.
		removeAllViews();
		
		int items = mAdapter.getCount();
		for (int index = 0; index < items; index++) {

			View oldView = null;
			// Only positions that existed last time get a view to reuse. With 3 old views and 5
			// items, positions 3 and 4 get null.
			if (index < oldViewCount) {
				oldView = (View) childViews.get(index);
			}

			View view = mAdapter.getView(index, oldView, this);
			childViewsTemp.add(view);

			LayoutParams params = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			addView(view, params);
		}

		// Replaced wholesale, so the list always matches the adapter count of the latest build.
		childViews = childViewsTemp;
	}
	
	private void resetList() {
		removeAllViews();
		childViews.clear();
	}
	
	class AdapterObserver extends DataSetObserver {

		@Override
		public void onChanged() {
			layoutChildren();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			layoutChildren();
			requestLayout();
		}
		
	}
	
	
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(adapterObserver);
		}

		resetList();

		mAdapter = adapter;
		if (mAdapter != null) {
			adapterObserver = new AdapterObserver();
			mAdapter.registerDataSetObserver(adapterObserver);

			layoutChildren();
		}

		requestLayout();
	}

}
