/*
 * Shows a ListAdapter as pages of numColumns x numRows items on top of PagedView, using only three
 * GridView pages that are reused as the user scrolls. Each grid holds a RangeAdapter over part of
 * the user's adapter, and updatePageRanges points the three windows at the logical page and its
 * two neighbours, wrapping from the last page to the first and back. pageOffset maps PagedView's
 * physical page index to the logical page: the wrap hooks shift it by three, and onScrollComplete
 * and layoutChildren fold it back into range. setColumnsAndRows, setRowHeight and setAdapter must
 * be called before the first measure, because that measure creates the grids and throws an Error
 * if any of them is missing. Item clicks and page changes reach the listeners as adapter-wide
 * indices and logical page numbers.
 */
package com.syvorio.paging;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

public class PagedGridView extends PagedView {
	
	/**
	 * The three grids hold the previous, current and next pages; each physical wrap in PagedView
	 * moves pageOffset by this count.
	 */
	static final int INTERNAL_GRID_VIEW_COUNT = 3;
	
	/**
	 * -1 marks a value that has not been set; createGridViews and layoutChildren throw an Error
	 * while any of these three is negative.
	 */
	int numColumns = -1;
	int numRows = -1;
	int rowHeight = -1;
	
	/**
	 * This is the logical page whose ranges were last assigned; layoutChildren sets it to -1 so
	 * that updatePageRanges cannot match it and skip the update.
	 */
	int currentPage2 = 0;
	/**
	 * Added to PagedView's current page index to give the logical page; for example, an offset of
	 * 3 with physical page 1 gives logical page 4.
	 */
	int pageOffset = 0;
	ListAdapter adapter;
	DataSetObserver mDataSetObserver;
	Drawable backgroundDrawable;
	Drawable selectorDrawable;
	
	ItemClickForwarder itemClickForwarder;
	OnPageClickListener pageClickListener;
	OnPageChangeListener pageChangeListener;
	
	boolean gridsCreated = false;
	/**
	 * Starts true so the first measure also assigns page ranges; the column, row and adapter
	 * setters and the data observer set it again.
	 */
	boolean layoutRequested = true;
	
	public PagedGridView(Context context) {
		super(context);
        initialize(context);
    }
	
    /**
     * Builds the grids once, each numRows * rowHeight tall, sharing the stored background and
     * selector drawables and the one click forwarder; every grid starts with an empty RangeAdapter
     * (start 0, count 0) until layoutChildren assigns its range.
     */
    private void createGridViews() {
    	if (numColumns < 0 || numRows < 0) {
            throw new Error("Must call 'setColumnsAndRows' first");
    	}
    	
    	if (rowHeight < 0) {
    		throw new Error("Must call 'setRowHeight' first");
    	}
    	
    	ListAdapter adapter = getAdapter();
    	if (adapter == null) {
    		throw new Error("Must call 'setAdapter' first");
    	}
    	
    	Context c = getContext();    	
    	int gridHeight = numRows * rowHeight;
    	
		for (int i = 0; i < INTERNAL_GRID_VIEW_COUNT; ++i) {
			GridView grid = new GridView(c);
			
			// GridView properties
			grid.setNumColumns(numColumns);
			grid.setAdapter(new RangeAdapter(0, 0, adapter));
			
			// A background or selector given before the grids existed was only stored, so it is
			// applied here.
			if (backgroundDrawable != null) {
				grid.setBackgroundDrawable(backgroundDrawable);
			}
			
			if (selectorDrawable != null) {
				grid.setSelector(selectorDrawable);
			}
			
			grid.setOnItemClickListener(itemClickForwarder);
			
			ViewGroup.LayoutParams dim = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, gridHeight);
			
			addPage(grid, dim);
		}
    }

    /**
     * Creates the data set observer and the item click forwarder.
     * @param context
     */
    private void initialize(Context context) {        
        mDataSetObserver = new AdapterDataObserver();
        itemClickForwarder = new ItemClickForwarder();
    }
    
    /**
     * Reapplies the column count and height to every grid, folds pageOffset back into
     * 0..pageCount, and forces all three ranges to be reassigned.
     */
    private void layoutChildren() {
    	
    	if (numColumns < 0 || numRows < 0) {
            throw new Error("Must call 'setColumnsAndRows' first");
    	}
    	
    	if (rowHeight < 0) {
    		throw new Error("Must call 'setRowHeight' first");
    	}
    	
    	if (getAdapter() == null) {
    		throw new Error("Must call 'setAdapter' first");
    	}
    	
    	int pageSize = numColumns * numRows;
    	int pageCount = getPageCount();
    	
    	int gridHeight = rowHeight * numRows;
    	int childCount = getChildCount();
    	
    	// Resize children
    	for (int i = 0; i < childCount; ++i) {
    		GridView grid = (GridView)getPageAt(i);
    		grid.setNumColumns(numColumns);
    		grid.getLayoutParams().height = gridHeight;
    	}
    	
    	int currentPage = getCurrentPage();
    	int nextPage = currentPage + pageOffset;
    	
    	// Example: with pageCount 3 (four pages), currentPage 0 and pageOffset -1, nextPage is -1;
    	// it becomes 3 and pageOffset becomes 3, so currentPage + pageOffset still equals
    	// nextPage.
    	if (nextPage < 0) {
    		nextPage = pageCount;
    		pageOffset = pageCount - currentPage;
    	} else if (nextPage > pageCount) {
    		pageOffset = -currentPage;
    		nextPage = 0;
    	}
		
    	// Must call update or else page ranges won't get updated properly
    	currentPage2 = -1;
		updatePageRanges(nextPage, pageCount);
    }
    
    /**
     * page is a logical page and pageCount is the index of the last page. For example, a 3 x 2
     * grid with 20 items gives pageSize 6 and pageCount 3; for page 0 the previous grid starts at
     * item 18 (RangeAdapter trims it to 2 items), the current grid shows 0-5 and the next grid
     * shows 6-11.
     */
    private void updatePageRanges(int page, int pageCount) {
    	if (currentPage2 != page){
    		currentPage2 = page;
    		
    		int pageSize = numColumns * numRows;
        	
        	GridView prevGrid = (GridView)getPreviousPage();
        	int prevPage = page - 1;
        	// The neighbour before the first page is the last page, and below, the neighbour after
        	// the last page is page 0, so paging loops.
        	if (prevPage < 0) {
        		prevPage = pageCount;
        	}
        	RangeAdapter prevAdapter = (RangeAdapter)prevGrid.getAdapter();
        	prevAdapter.setRange(prevPage * pageSize, pageSize);
        	
        	GridView center = (GridView)getCurrentPageView();
        	RangeAdapter currentAdapter = (RangeAdapter)center.getAdapter();
        	currentAdapter.setRange(page * pageSize, pageSize);
        	
        	GridView nextGrid = (GridView)getNextPage();
        	int nextPage = page + 1;
        	if (nextPage > pageCount) {
        		nextPage = 0;
        	}
        	RangeAdapter nextAdapter = (RangeAdapter)nextGrid.getAdapter();
        	nextAdapter.setRange(nextPage * pageSize, pageSize);
    	}
    }
	
	public void setOnPageClickListener(OnPageClickListener listener) {
		pageClickListener = listener;
	}
	
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		pageChangeListener = listener;
	}
	
	/**
	 * Only computed when a listener is set: the reported page is the inherited currentPage plus
	 * pageOffset, wrapped once. With count 1 (two pages), a sum of 2 becomes 0 and a sum of -1
	 * becomes 1.
	 */
	@Override
	protected void onPageSelected(int page) {
		if (pageChangeListener != null) {
			page = currentPage + pageOffset;
			int count = getPageCount();
			
			if (page > count) {
				page = page - count - 1;
			} else if (page < 0) {
				page = page + count + 1;
			}
			
			pageChangeListener.onPageSelected(page, count);
		}
	}

	public void setNumRows(int numRows) {
		this.numRows = numRows;
		this.layoutRequested = true;
	}

	/**
	 * Unlike the column and row setters, this does not set layoutRequested; the new height reaches
	 * the grids the next time layoutChildren runs.
	 */
	public void setRowHeight(int rowHeight) {
		this.rowHeight = rowHeight;
	}

	/**
	 * Uses the same wrap as layoutChildren but keeps currentPage2, so the ranges are rebuilt only
	 * when the logical page has actually changed.
	 */
	@Override
	protected void onScrollComplete() {
		
		int currentPage = getCurrentPage();
    	int count = getPageCount();
    	int nextPage = currentPage + pageOffset;
    	
    	if (nextPage < 0) {
    		nextPage = count;
    		pageOffset = count - currentPage;
    	} else if (nextPage > count) {
    		nextPage = 0;
    		pageOffset = -currentPage;
    	}
		
		updatePageRanges(nextPage, count);
	}
	
	/**
	 * Moves the offset by a full set of internal grids; onScrollComplete folds it back into range
	 * if it overshoots.
	 */
	@Override
	protected void onWrapForward() {
		pageOffset += INTERNAL_GRID_VIEW_COUNT;
	}
	
	@Override
	protected void onWrapBackward() {
		pageOffset -= INTERNAL_GRID_VIEW_COUNT;
	}
    
    public ListAdapter getAdapter() {
    	return adapter;
    }
    
    public int getNumRows() {
    	return numRows;
    }
    
    public int getNumColumns() {
    	return numColumns;
    }
    
    /**
     * Returns the index of the last page, not the number of pages: ceil(count / pageSize) - 1.
     * With 20 items and pageSize 6, (20 + 5) / 6 is 4, minus 1 gives 3 (pages 0-3). A pageSize of
     * 0 throws ArithmeticException.
     */
    public int getPageCount() {
    	ListAdapter adapter = getAdapter();
    	
    	if (adapter == null) {
    		throw new Error("Must call 'setAdapter' first");
    	}
    	
    	int pageSize = numColumns * numRows;
    	return ((adapter.getCount() + pageSize - 1) / pageSize) - 1;
    }
    
    /**
     * The cast selects the Drawable overload, which replaces null with a transparent drawable.
     */
    public void clearSelector() {
    	setSelector((Drawable)null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
    	// The grids are created on the first measure, once the column,
    	// row and row height settings are known.
    	if (!gridsCreated) {
    		gridsCreated = true;
    		createGridViews();
    	}
    	
    	if (layoutRequested) {
    		layoutRequested = false;
    		layoutChildren();
    	}
    	
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    /**
     * Moves the data observer from the old adapter to the new one and gives every existing grid a
     * fresh, empty RangeAdapter; layoutChildren assigns the ranges on the next measure. Before the
     * grids exist, the loop does nothing.
     */
    public void setAdapter(ListAdapter adapter) {
    	
    	if (this.adapter != null) {
    		this.adapter.unregisterDataSetObserver(mDataSetObserver);
    	}
    	
    	if (adapter != null) {
    		adapter.registerDataSetObserver(mDataSetObserver);
    	}
    	
    	layoutRequested = true;
    	this.adapter = adapter;
    	
    	int childCount = getChildCount();
    	
    	for (int i = 0; i < childCount; ++i) {
    		// Each child is a PageWrapper whose first child is the grid.
    		PageWrapper wrapper = (PageWrapper)getChildAt(i);
    		GridView grid = (GridView)wrapper.getChildAt(0);
    		grid.setAdapter(new RangeAdapter(0, 0, adapter)); // triggers update
    	}
    	
    	requestLayout();
    }
    
    /**
     * Colours the grids rather than this view; before the grids exist, the colour is kept as a
     * drawable for createGridViews, and afterwards nothing is stored.
     */
    @Override
    public void setBackgroundColor(int color) {
    	int childCount = getChildCount();    	
    	if (childCount > 0) {
    		for (int i = 0; i < childCount; ++i) {
    			GridView grid = (GridView)getPageAt(i);
    			grid.setBackgroundColor(color);
    		}
    	} else {
    		backgroundDrawable = new ColorDrawable(color);
    	}
    }
    
    /**
     * Follows the same split as setBackgroundColor: the drawable goes to existing grids, or is
     * stored for createGridViews.
     */
    @Override
    public void setBackgroundDrawable(Drawable drawable) {
    	int childCount = getChildCount();
    	if (childCount > 0) {
    		for (int i = 0; i < childCount; ++i) {
    			GridView grid = (GridView)getPageAt(i);
    			grid.setBackgroundDrawable(drawable);
    		}
    	} else {
    		backgroundDrawable = drawable;
    	}
    }
    
    /**
     * Before the grids exist, the resource is resolved to a drawable now and stored for
     * createGridViews.
     */
    @Override
    public void setBackgroundResource(int resid) {
    	int childCount = getChildCount();
    	if (childCount > 0) {
    		for (int i = 0; i < childCount; ++i) {
    			GridView grid = (GridView)getPageAt(i);
    			grid.setBackgroundResource(resid);
    		}
    	} else {
    		Resources res = getContext().getResources();
    		backgroundDrawable = res.getDrawable(resid);
    	}
    }
    
    /**
	 * Updates the number of columns available per page.
	 * 
	 * @param numColumns
	 *            The new amount of columns to display per page.
	 */
	public void setNumColumns(int numColumns) {
		this.numColumns = numColumns;
		this.layoutRequested = true;
	}

	/**
	 * Sets the selector of all pages from a drawable resource.
	 * 
	 * @param resId
	 *            The id of the resource for the selector
	 */
	public void setSelector(int resId) {
		setSelector(getResources().getDrawable(resId));
	}

	/**
	 * Sets the selector drawable.
	 * 
	 * Note: This will set the selector across all pages within the
	 *       PagedGridView.
	 * 
	 * @param sel
	 *            The drawable to use as the selector
	 */
	public void setSelector(Drawable sel) {
		if (sel == null) {
			// A null drawable is replaced by a transparent one
			sel = new ColorDrawable(0);
		}
		// Stored so that grids created later also receive this selector.
		selectorDrawable = sel;

		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			GridView page = (GridView) getPageAt(i);
			page.setSelector(sel);
		}
	}
	
	/**
	 * Sugar to set both the number of columns and rows at the same time
	 * 
	 * Note: The total number of items is the number of columns multiplied by
	 * the number of rows.
	 * 
	 * @param cols
	 *            The number of columns
	 * @param rows
	 *            The number of rows
	 */
	public void setColumnsAndRows(int cols, int rows) {
		setNumColumns(cols);
		setNumRows(rows);
	}
	
	public interface OnPageClickListener {
		void onPageClick(PagedGridView pagedGridView, View itemView, int index, long id);
    }
	
	public interface OnPageChangeListener {
		void onPageSelected(int currentPage, int pageCount);
	}
	
	/**
	 * Each event queues a relayout so the page count and ranges follow the new item count, then
	 * passes the event on to every grid's RangeAdapter so the visible cells rebind.
	 */
	class AdapterDataObserver extends DataSetObserver {
		
		@Override
		public void onChanged() {
            if (adapter != null) {
            	layoutRequested = true;
                requestLayout();
            }
            
            // Notify the RangeAdapter of every page
            int childCount = getChildCount();
            for (int i = 0; i < childCount; ++i) {
            	PageWrapper wrapper = (PageWrapper)getChildAt(i);
            	GridView grid = (GridView)wrapper.getChildAt(0);
            	
            	// This local name hides the outer adapter field.
            	RangeAdapter adapter = (RangeAdapter)grid.getAdapter();
            	adapter.notifyDataSetChanged();
            }
            
            super.onChanged();
        }

        @Override
        public void onInvalidated() {
            if (adapter != null) {
            	layoutRequested = true;
            	requestLayout();
            }
            
            int childCount = getChildCount();
            for (int i = 0; i < childCount; ++i) {
            	PageWrapper wrapper = (PageWrapper)getChildAt(i);
            	GridView grid = (GridView)wrapper.getChildAt(0);
            	
            	RangeAdapter adapter = (RangeAdapter)grid.getAdapter();
            	adapter.notifyDataSetInvalidated();
            }
        }
	};
	
	/**
	 * With pageSize 6, the grid showing page 2 has mStart 12, so a click at index 3 is reported as
	 * item 15.
	 */
	class ItemClickForwarder implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView parent, View view, int index,
				long id) {
			
			if (pageClickListener != null) {
				// Convert the page-relative index into an index of the whole adapter
				RangeAdapter rangeAdapter = (RangeAdapter)parent.getAdapter();
				pageClickListener.onPageClick(PagedGridView.this, view, rangeAdapter.mStart + index, id);
			}
		}
	}
	
	// Exposes a window of mCount items starting at mStart of the wrapped adapter
	class RangeAdapter extends BaseAdapter {

		ListAdapter mAdapter;
		int mStart;
		int mCount;

		public RangeAdapter(int start, int count, ListAdapter adapter) {
			mStart = start;
			mCount = count;
			mAdapter = adapter;
		}

		/**
		 * Clamps the window to the items that exist: with 20 items, mStart 18 and mCount 6, it
		 * returns min(2, 6, 20) = 2. The null check and the last bound use the outer
		 * PagedGridView.adapter field, not mAdapter.
		 */
		@Override
		public int getCount() {
			return (adapter == null)
				? 0
				: Math.min(Math.min(mAdapter.getCount() - mStart, mCount),
					adapter.getCount());
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(mStart + position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(mStart + position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mAdapter.getView(mStart + position, convertView, parent);
		}
		
		/**
		 * notifyDataSetChanged makes the grid that owns this adapter rebind its cells to the new
		 * window.
		 */
		public void setRange(int start, int count) {
			mStart = start;
			mCount = count;
			notifyDataSetChanged();
		}
	};
}
