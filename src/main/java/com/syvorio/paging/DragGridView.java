/*
 * A vertically scrolling grid that shows adapter items in fixed-size cells and lets the user drag
 * a cell to a new slot. Only a window of rows about twice the view height is kept as DragItem
 * children of a ContentContainer, and those children are rebound as scrolling moves the window
 * through handleScroll, fillFromTop/fillFromBottom and setFirstRow. While a drag is active, touch
 * handling moves the dragged item and reorders itemViews live; on release, stopDrag animates the
 * item into its slot and calls adapter.moveItem. Setters and callbacks only raise the mDataChanged
 * and needsLayout flags, and dispatchDraw does the work. A drop with a reorder delay sets
 * dropPending, which blocks touch and defers adapter notifications until ReorderTask runs.
 */
package com.syvorio.paging;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import java.util.ArrayList;

public class DragGridView extends ScrollViewBase {
	DataSetObserver mDataSetObserver;
    ContentContainer contentContainer;
    /**
     * dragItem is non-null only between startDrag and stopDrag; lastDragItem keeps the dropped
     * item for ReorderTask.
     */
    DragItem dragItem, lastDragItem;
    Rect visibleRect = new Rect();
    int columnWidth;
    int rowHeight;
    int numColumns;
    /**
     * Index of the dragged item inside itemViews, relative to the window rather than the adapter;
     * reorder and addItemsBefore/After keep it in step as the window shifts.
     */
    int mIndex;
    /**
     * Adapter positions of the drag source and drop target; Integer.MIN_VALUE means no drag, so
     * equality and isInRange checks never match a real position.
     */
    int dragPosition, targetPosition;
    int mMotionY, touchDownY;
    boolean dragActive, hasDragMoved, touching, dropPending;
    /**
     * Height of the filled window, set by relayout to twice the view height.
     */
    int bufferHeight;
    /**
     * -1 until the first setFirstRow, so the first call never returns early as unchanged.
     */
    int currentRow = -1;
    int previousRow = -1;
    int visibleCellCount;
    int visibleRowCount;
    private boolean mDataChanged;
    private boolean needsLayout;
    boolean dragEnabled = false, longPressEnabled = false;
    int mFirstPosition;
    int mItemCount;
    private static final String TAG = DragGridView.class.getSimpleName();
    /**
     * Cell views in row-major order; entry i occupies cell i counted from currentRow. spareViews
     * is a scratch list that is cleared or swapped in on each use.
     */
    ArrayList itemViews = new ArrayList();
    ArrayList spareViews = new ArrayList();
    ItemAdapter adapter;
    Paint mPaint;
    DragItem pendingItem;
    View.OnLongClickListener longClickHandler;
    View.OnClickListener clickHandler;
    OnItemClickListener itemClickListener;
    OnItemLongClickListener itemLongClickListener;
    /**
     * Set when the adapter changes during a pending drop; ReorderTask then runs the deferred
     * relayout.
     */
    boolean pendingDataChange = false;
    /**
     * Edge band in pixels that triggers autoscroll during a drag, and the divisor that turns depth
     * into the band into a scroll step.
     */
    private static final int AUTOSCROLL_THRESHOLD = 100;
    private static final int AUTOSCROLL_SPEED_FACTOR = 4;

	public DragGridView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Returns the centre of a window-relative cell, measured from currentRow's top, so callers add
	 * currentRow * rowHeight. Example: 3 columns, columnWidth 100, rowHeight 120, index 4 gives
	 * row 1, col 1, so the point is (150, 180).
	 */
	private Point positionOf(int index, Point pt) {
		int row = index / numColumns;
		int col = index - row * numColumns;
		
		int width = columnWidth;
		int height = rowHeight;
		int left = col * width + width / 2;
		int top = row * height + height / 2;

		pt.x = left;
		pt.y = top;
		
		return pt;
	}
	
	private void init(Context context) {
		numColumns = 1;
        rowHeight = 120;
        setFillViewport(true);
		setEventListeners();
		mDataSetObserver = new DataChangeObserver();
		contentContainer = new ContentContainer(context);
		dragPosition = Integer.MIN_VALUE;
		targetPosition = Integer.MIN_VALUE;
		
		addView(contentContainer);
	}
	
	private void setEventListeners() {
		
		clickHandler = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DragItem item = (DragItem)v;
				onItemClick(item);
			}
		};
		
		// With both flags on, a long press starts a drag unless the child implements
		// ItemDragCallback and returns 0 or less from onDragStart; otherwise it goes to the item
		// long-click listener. Returning true consumes the press.
		longClickHandler = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				pendingItem = (DragItem)v;
				
				if(longPressEnabled && dragEnabled) {
					View child = pendingItem.getChildAt(0);
					if(!(child instanceof ItemDragCallback) || ((ItemDragCallback)child).onDragStart(child) > 0) {
						startDrag(pendingItem);
						invalidate();
					}
				} else
					onItemLongClick(pendingItem);
				
				return true;
			}
		};
	}
	
	/**
	 * newTop is the new scroll Y, so y is the view's bottom edge in content coordinates. Scrolling
	 * above the filled window refills anchored at the bottom; scrolling past its bottom refills
	 * anchored at the top. While mDataChanged is set this is skipped, since the next dispatchDraw
	 * rebuilds everything.
	 */
	private void handleScroll(int newTop, int oldTop) {
		if(mDataChanged) return;
		
		int y = getHeight() + newTop;
		
		if(newTop < visibleRect.top) {
			fillFromBottom(y);
		} else if(y > visibleRect.bottom) {
			fillFromTop(newTop);
		}

		if(dragActive) {
			// Shifts the dragged item by the scroll delta so it stays under the finger in content
			// coordinates.
			dragItem.moveBy(0, newTop - oldTop);	
		}
	}

	private void onHorizontalScroll(int lValue) {
		
	}
	
	/**
	 * Clamps a window of bufferHeight into [0, maxHeight]. Example: bufferHeight 2000, top 1500,
	 * maxHeight 3000 gives bottom 3500, clamped to 3000 with top 1000. Content shorter than the
	 * buffer gives top 0 and bottom bufferHeight.
	 */
	private void setVisibleRange(int top, int maxHeight) {
		visibleRect.top = top;
		visibleRect.bottom = top + bufferHeight;
		
		if(visibleRect.bottom > maxHeight) {
			visibleRect.bottom = maxHeight;
			visibleRect.top = visibleRect.bottom - bufferHeight;
			
			if(visibleRect.top < 0) {
				visibleRect.top = 0;
				visibleRect.bottom = bufferHeight;
			}
		}
	}

	/**
	 * Runs only during a touch, because the move and up events that finish a drag come from that
	 * touch. The item grows by dragScale and is raised above its siblings.
	 */
	protected void startDrag(DragItem item) {
		if(touching == false) return;
		dragActive = true;
		dragItem = item;
		mIndex = getPositionAt(item.getCenterX(), item.getCenterY());
		dragPosition = mFirstPosition + mIndex;
		dragItem.bringToFront();
		dragItem.notifyDragStart();
		dragItem.resizeTo(columnWidth * dragScale, rowHeight * dragScale);
	}

	/**
	 * Performs a last reorder at the drop point, then clamps the target to the last adapter item.
	 * Example: mItemCount 10, mFirstPosition 6, index 5 gives position 11, targetPosition 9, diff
	 * 2 and index 3. A negative index, meaning above the window, falls back to mIndex.
	 */
	final void stopDrag(int x, int y) {
		hasDragMoved = false;
		
		if(dragActive) {
			reorderAt(x, y);
			int index = getPositionAt(x, y);
			int position = mFirstPosition + (index < 0 ? mIndex : index);
			targetPosition = Math.min(position, mItemCount - 1);
			int diff = position - targetPosition;
			index -= diff;
			int oldPos = dragPosition;
			int newPos = targetPosition;

			dragPosition = Integer.MIN_VALUE;
			targetPosition = Integer.MIN_VALUE;
			
			dropPending = true;
			
			Point pos = positionOf(index < 0 ? mIndex : index, new Point());

			dragItem.getChildAt(0).setPressed(false);
			dragItem.animateCenterTo(pos.x, pos.y + currentRow * rowHeight);

			lastDragItem = dragItem;
			
			// The delay is capped at 2000 ms. When it is positive, the item stays enlarged and
			// touch stays blocked by dropPending until ReorderTask runs; otherwise the item
			// shrinks at once.
			int delay = Math.min(dragItem.getReorderDelay(), 2000);
			if(delay > 0) {
				new Handler().postDelayed(new ReorderTask(), delay);
			} else {
				lastDragItem.resizeTo(columnWidth, rowHeight);
				dropPending = false;
			}
			dragItem = null;
	        dragActive = false;
			
			if(oldPos != newPos)
				adapter.moveItem(oldPos, newPos);
		}
		
		touching = false;
	}
	
	private void reorderAt(int x, int y) {
		reorder(x, y);
	}
	
	/**
	 * Builds the new order from every item except the dragged one, then inserts the dragged item
	 * at the target index, capped at the list size. Example: [A,B,C,D] with B dragged to index 3
	 * gives [A,C,D,B], so C and D animate to slots 1 and 2. The dragged item is not animated
	 * because it follows the finger. The two lists are then swapped so neither is reallocated.
	 */
	private void reorder(int x, int y) {
		int index = getPositionAt(x, y);
		if(index < 0) return;
		if(mIndex == index) return;
		
		spareViews.clear();
		int size = itemViews.size();
		
		for(int i = 0; i < size; i++) {
			if(i >= size) continue;
			DragItem itemView = (DragItem)itemViews.get(i);
			if(itemView == dragItem) continue;
			spareViews.add(itemView);
		}
		spareViews.add(Math.min(index, spareViews.size()), dragItem);
		
		Point pos = new Point();
		
		for(int i = 0; i < size; i++) {
			DragItem item = (DragItem)itemViews.get(i);
			DragItem spare = (DragItem)spareViews.get(i);
			if(item != spare) {
				if(spare != dragItem) {
					Point p = positionOf(i, pos);
					spare.animateCenterTo(p.x, p.y + currentRow * rowHeight);	
				}
			}
		}
		
		mIndex = index;
		
		ArrayList temp = itemViews;

		itemViews = spareViews;
		spareViews = temp;
	}

	/**
	 * Does nothing for an unchanged row unless forced. previousRow is kept so updateRows can
	 * compute the shift; an empty itemViews forces a full rebuild, which is the path relayout
	 * takes after clearing the list.
	 */
	private void setFirstRow(int firstRow, int maxVisibleCells, int maxVisibleRows, boolean force) {
		if(firstRow == currentRow) {
			if(force == false) return;
		}
		previousRow = currentRow;
		currentRow = firstRow;
		mFirstPosition = currentRow * numColumns;
		if(itemViews.size() == 0) {
			rebuildItems(firstRow, maxVisibleCells, maxVisibleRows);	
		} else {
			updateRows(firstRow, maxVisibleCells, maxVisibleRows);
		}
	}
	
	private void showFromRow(int firstRow, int maxVisibleCells, int maxVisibleRows) {
		setFirstRow(firstRow, maxVisibleCells, maxVisibleRows, false);
	}
	
	/**
	 * Moving down recycles views from the front; moving up or staying put goes to addItemsAfter,
	 * where an equal row gives a count of 0.
	 */
	private void updateRows(int newRow, int maxVisibleCells, int maxVisibleRows) {
		int oldFirstPosition = previousRow * numColumns;
		int newFirstPosition = newRow * numColumns;
		
		if(oldFirstPosition < newFirstPosition) {
			addItemsBefore(adapter, oldFirstPosition, newFirstPosition);	
		} else {
			addItemsAfter(adapter, oldFirstPosition, newFirstPosition);	
		}
	}
	
	/**
	 * Half-open range [start, start + range).
	 */
	private boolean isInRange(int index, int start, int range) {
		return index >= start && index - start < range;
	}
	
	/**
	 * Takes up to diff views off the front and rebinds them to the positions after the retained
	 * ones. Example: 18 views, 3 columns, row 2 to row 3 gives diff 3 and remain 15, so positions
	 * 24 to 26 are bound. Recycled views whose position is past the adapter count are dropped, so
	 * the list shrinks near the end.
	 */
	void addItemsBefore(ItemAdapter adapter, int oldFirstPosition, int newFirstPosition) 
	{
		int size = itemViews.size();
		int diff = newFirstPosition - oldFirstPosition;
		int count = Math.min(diff, size);
		spareViews.clear();
		int remain = size - count;
		
		for(int i = 0; i < count; i++) {
			DragItem itemView = (DragItem)itemViews.get(0);
			contentContainer.removeView(itemView);
			spareViews.add(itemViews.remove(0));
		}

		int firstPosition = newFirstPosition + remain;
		
		// step back one when the dragged item's position falls in the new range
		if(isInRange(dragPosition, firstPosition, count)) {
			firstPosition--;
		}
		
		int maxSize = adapter.getCount();
		
		for(int i = 0; i < count; i++) {
			if(firstPosition < maxSize) {
				DragItem itemView = (DragItem)spareViews.remove(0);
				View item = itemView.getChildAt(0);
				itemView.removeAllViews();
				itemView.setView(adapter.getView(firstPosition, item, DragGridView.this));
				contentContainer.addView(itemView);
				itemViews.add(itemView);
			}
			firstPosition++;
		}
		spareViews.clear();
		// Keeps mIndex window-relative; it goes negative once the dragged item's row scrolls above
		// the window.
		mIndex -= diff;
	}
	
	/**
	 * Prepends views for rows scrolled into view, capped at visibleCellCount. firstRemove removes
	 * from the end only enough views to stay within that cap. Example: cap 21, size 21, count 3
	 * gives 0 free slots, so 3 views are removed.
	 */
	void addItemsAfter(ItemAdapter adapter, int oldFirstPosition, int newFirstPosition) 
	{
		int count = oldFirstPosition - newFirstPosition;
		count = Math.min(visibleCellCount, count);
		spareViews.clear();
		int size = itemViews.size();
		int remaining = visibleCellCount - size;
		int firstRemove = count - remaining;
		
		for(int i = 0; i < firstRemove; i++) {
			int index = itemViews.size() - 1;
			if(index < 0) break;
			DragItem itemView = (DragItem)itemViews.get(index);
			contentContainer.removeView(itemView);
			spareViews.add(itemViews.remove(index));
		}
		
		int firstPosition = newFirstPosition;
		
		int maxSize = adapter.getCount();
		
		for(int i = 0; i < count; i++) {
			// The dragged item already shows dragPosition, so that position is skipped instead of
			// being bound twice.
			if(firstPosition == dragPosition) {
				firstPosition++;
			}
			if(firstPosition < maxSize) {
				DragItem itemView;
				View item = null;
				if(spareViews.size() > 0) {
					itemView = (DragItem)spareViews.remove(0);
					item = itemView.getChildAt(0);
					itemView.removeAllViews();
				} else {
					itemView = new DragItem(getContext());	
				}
				itemView.setView(adapter.getView(firstPosition, item, DragGridView.this));
				contentContainer.addView(itemView);
				itemViews.add(i, itemView);
			}
			firstPosition++;
		}
		spareViews.clear();
		mIndex += count;
	}

	
	/**
	 * Discards every child and binds fresh DragItems with no convertView, one for each window cell
	 * up to the adapter count.
	 */
	private void rebuildItems(int firstRow, int maxVisibleCells, int maxVisibleRows) {
		contentContainer.removeAllViews();
		int size = itemViews.size();
		
		for(int i = 0; i < size; i++) {
			itemViews.remove(0);
		}
		
		ItemAdapter adapter = this.adapter;
		int firstPosition = firstRow * numColumns;
		int maxSize = adapter.getCount();
		
		for(int i = 0; i < maxVisibleCells; i++) {
			if((firstPosition + i) >= maxSize) continue;
			DragItem itemView = new DragItem(getContext());
			itemView.setView(adapter.getView(firstPosition + i, null, DragGridView.this));
			contentContainer.addView(itemView);
			itemViews.add(itemView);
		}
	}
	
	/**
	 * At least the view height, so a short list still fills the viewport; rows are rounded up by
	 * getMaxRows.
	 */
	private int getContentHeight() {
		int heightByRows = getMaxRows() * rowHeight;
		return Math.max(getHeight(), heightByRows);
	}
	
	/**
	 * Recomputes all geometry from the current size and adapter. Example: height 800 and rowHeight
	 * 120 give bufferHeight 1600, visibleRows = ceil(1600 / 120) + 1 = 15, and 45 cells with 3
	 * columns.
	 */
	private void relayout(boolean invalidate) {
        mItemCount = getAdapter().getCount();
        int newWidth = getWidth();
        bufferHeight = getHeight() * 2;
        int oldTop = visibleRect.top;
        setVisibleRange(visibleRect.top, getContentHeight());
        int top = visibleRect.top;
        int firstRow = top / rowHeight;
        int visibleRows = (bufferHeight + rowHeight - 1) / rowHeight + 1;
        int visibleCells = visibleRows * numColumns;
        columnWidth = newWidth / numColumns;
        visibleCellCount = visibleRows * numColumns;
        visibleRowCount = visibleRows;

    	// Emptying both lists makes the forced setFirstRow take the rebuildItems path.
    	spareViews.clear();
    	itemViews.clear();
    	setFirstRow(firstRow, visibleCells, visibleRows, true);
    	// Compensates when setVisibleRange clamped the top. Example: oldTop 1000 clamped to 700
    	// gives scrollBy(0, -300).
    	scrollBy(0, -(oldTop - visibleRect.top));
    	needsLayout = true;
    	
    	if(invalidate)
    	invalidate();
	}
	
	final void relayoutNow() {
		relayout(true);
	}

	/**
	 * Places the buffer's top at the scroll top, clamped by the container height.
	 */
	private void fillFromTop(int newTop) {
		setVisibleRange(newTop, contentContainer.getHeight());
		int top = visibleRect.top;
		int firstRow = top / rowHeight;
        int visibleRows = (bufferHeight + rowHeight - 1) / rowHeight + 1;
        int visibleCells = visibleRows * numColumns;
        visibleRowCount = visibleRows;
    	showFromRow(firstRow, visibleCells, visibleRows);
		needsLayout = true;
		invalidate();
	}

	/**
	 * Places the buffer's bottom at the view's bottom edge, so the buffer reaches upward over rows
	 * being scrolled into view.
	 */
	private void fillFromBottom(int newBottom) {
		setRectBottom(newBottom);
		int top = visibleRect.top;
		int firstRow = top / rowHeight;
        int visibleRows = (bufferHeight + rowHeight - 1) / rowHeight + 1;
        int visibleCells = visibleRows * numColumns;
        visibleRowCount = visibleRows;
    	showFromRow(firstRow, visibleCells, visibleRows);
		needsLayout = true;
		invalidate();
	}
	
	/**
	 * Clamps only at 0; there is no upper bound here.
	 */
	private void setRectBottom(int bottom) {
		visibleRect.bottom = bottom;
		visibleRect.top = visibleRect.bottom - bufferHeight;
		
		if(visibleRect.top < 0) {
			visibleRect.top = 0;
			visibleRect.bottom = bufferHeight;
		}
	}
	
	/**
	 * Runs after the reorder delay. It restores the dropped item's cell size, reenables touch by
	 * clearing dropPending, and applies any adapter change deferred meanwhile.
	 */
	class ReorderTask implements Runnable 
    {
		public void run() {
    		DragItem dragItem;
    		dragItem = lastDragItem;
    		dragItem.setDragLocked(false);
    		dragItem.resizeTo(columnWidth, rowHeight);
    		needsLayout = true;
    		invalidate();
    		dropPending = false;
    		if(pendingDataChange) relayoutNow();
		}
    }
	
	/**
	 * Reached from DragItem.refreshDrawableState on press, so with drag enabled a drag can begin
	 * before any long press; startDrag still requires touching.
	 */
	public void onItemPressed(DragItem item) {
		if(dragEnabled)	
			startDrag(item);
	}
	
	/**
	 * The position is taken from the item's current centre, so after a reorder it reflects the
	 * slot the item now sits in.
	 */
	protected void onItemClick(DragItem item) {
		if(itemClickListener != null) {
			int position = getPositionAt(item.getCenterX(), item.getCenterY()) + mFirstPosition;
			View child = item.getChildAt(0);
			itemClickListener.onItemClick(this, child, position);
		}
	}
	
	protected void onItemLongClick(DragItem item) {
		if(itemLongClickListener != null) {
			int position = getPositionAt(item.getCenterX(), item.getCenterY()) + mFirstPosition;
			View child = item.getChildAt(0);
			itemLongClickListener.onItemLongClick(this, child, position);
		}
	}

    public interface OnItemClickListener {
        void onItemClick(DragGridView parent, View view, int position);
    }
    
    public interface OnItemLongClickListener {
        boolean onItemLongClick(DragGridView parent, View view, int position);
    }
    
    /**
     * A content view implementing this can veto a long-press drag by returning 0 or less from
     * onDragStart, and can return from getReorderDelay the delay in ms before a dropped item is
     * restored and touch resumes.
     */
    public interface ItemDragCallback {
    	int onDragStart(View view);
    	int getReorderDelay(View view);
    }
	
	/**
	 * Cell wrapper holding exactly one adapter view; position stores the resting centre recorded
	 * by layoutDragItems and read by syncChildPositions.
	 */
	class DragItem extends CenteredLayout {
		View content;
		Point position = new Point();
		boolean dragLocked;
		
		public void notifyDragStart() {	
			View child = this.getChildAt(0);
			if(child instanceof ItemDragCallback) {
				((ItemDragCallback)child).onDragStart(child);
			}
		}
		
		public int getReorderDelay() {	
			View child = this.getChildAt(0);
			if(child instanceof ItemDragCallback) {
				return ((ItemDragCallback)child).getReorderDelay(child);
			}
			return 0;
		}
		
		public boolean isDragLocked() {
			return this.dragLocked;
		}
		
		private void initListeners(Context context) {
			this.setClickable(true);
			this.setAlignStart(true);
			this.setOnClickListener(clickHandler);
			this.setOnLongClickListener(longClickHandler);
		}
		
		public DragItem(Context context) {
			super(context);
			initListeners(context);
		}
		
		public Point getPosition() {
			return position;
		}
		
		public int getPositionX() {
			return position.x;
		}
		
		public int getPositionY() {
			return position.y;
		}
		
		/**
		 * A newly bound view with zero width is measured and laid out at exactly the cell size
		 * before drawing, so it appears without waiting for a layout pass.
		 */
		@Override
		protected void dispatchDraw(Canvas canvas) {
			if(content.getWidth() == 0) {
				int cw = getLayoutWidth();
				int ch = getLayoutHeight();
				int lw = MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY);
				int lh = MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY);
				content.measure(lw, lh);
				content.layout(0, 0, cw, ch);
			}
			super.dispatchDraw(canvas);
		}
		
		public void setPosition(int x, int y) {
			position.set(x, y);
		}
		
		public View getContent() {
			return content;
		}
		
		public void setDragLocked(boolean lock) {
			this.dragLocked = lock;
		}

		/**
		 * Follows the grid's haptic setting; when it is disabled, returns true to report the
		 * feedback as handled.
		 */
		@Override
		public boolean performHapticFeedback(
				int feedbackConstant, int flags) {
			if(DragGridView.this.isHapticFeedbackEnabled())
				return super.performHapticFeedback(feedbackConstant, flags);
			return true;
		}
		
		/**
		 * Mirrors the pressed state onto the content view and, on press, notifies the grid so it
		 * can start a drag.
		 */
		@Override
		public void refreshDrawableState() {
			super.refreshDrawableState();
			if(this.isPressed()) {
				content.setPressed(true);
				DragGridView.this.onItemPressed(this);
			} else {
				content.setPressed(false);
			}
		}
		
		/**
		 * Adds without clearing, so callers rebinding a recycled item call removeAllViews first.
		 */
		public void setView(View view) {
			content = view;
			this.addView(view, new AbsoluteContainer.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}
	
	class ContentContainer extends AbsoluteContainer {

		public ContentContainer(Context context) {
			super(context);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
		/**
		 * Forces the measured size, so the scroll range covers every row even though only the
		 * window's rows have children.
		 */
		public void setContentSize(int w, int h) {
			super.setMeasuredDimension(w, h);
		}
	}
	
	class DataChangeObserver extends DataSetObserver {
		
		/**
		 * A change arriving mid-drop is deferred, because relayoutNow clears itemViews while
		 * lastDragItem is still animating.
		 */
		private void notifyDataChanged() {	
			if(dropPending) {
				pendingDataChange = true;	
			} else {
				relayoutNow();
			}
		}

		@Override
		public void onChanged() {
			super.onChanged();
			notifyDataChanged();
		}

		@Override
		public void onInvalidated() {
			super.onInvalidated();
			notifyDataChanged();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		contentContainer.setContentSize(getWidth(), getContentHeight());
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * A size change invalidates cell widths and the buffer height, so a full relayout is queued
	 * for the next draw.
	 */
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        visibleRect.left = 0;
        visibleRect.right = w;
		mDataChanged = true;
		needsLayout = true;
		invalidate();
    }

	/**
	 * relayout runs first because it sets the geometry and needsLayout that layoutDragItems then
	 * uses.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if(mDataChanged && adapter != null) {
			mDataChanged = false;
			relayout(false);
		}
		if(needsLayout) {
			needsLayout = false;
			layoutDragItems();
		}
		super.dispatchDraw(canvas);
	}

	/**
	 * Places items in row-major order from currentRow's top. The dragged item keeps its
	 * finger-driven place and is raised afterwards; setPosition records each resting centre.
	 */
	private void layoutDragItems() {
		int rowHeight = this.rowHeight;
		int columnWidth = getWidth() / numColumns;
		int numColumns = this.numColumns;
		int count = itemViews.size();
		int i = 0;
		int top = currentRow * this.rowHeight;

		for(int row = 0; row < visibleRowCount; row++) {
			int left = 0;
			int c = 0;
			while(c < numColumns && i < count) {
				DragItem itemView = (DragItem)itemViews.get(i);
				if(itemView != dragItem) {
					itemView.setBounds(left, top, columnWidth, rowHeight);
					itemView.setPosition(itemView.getCenterX(), itemView.getCenterY());
				}
				i++;
				c++;
				left += columnWidth;
			}
			top += rowHeight;
		}
		if(dragItem != null)
			dragItem.bringToFront();
	}

	/**
	 * A vertical change takes precedence, and horizontal scroll is considered only when Y is
	 * unchanged.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if(t != oldt) {
			handleScroll(t, oldt);
		} else {
			if(l != oldl) {
				onHorizontalScroll(l);
			}
		}
	}
	
	/**
	 * Animates each resting item whose centre drifted from its recorded position back to it,
	 * skipping the dragged, locked and already animating items.
	 */
	private void syncChildPositions() {
		int count = contentContainer.getChildCount();
		for(int i = 0; i < count; i++) {
			DragItem itemView = (DragItem)contentContainer.getChildAt(i);
			if(itemView == dragItem) continue;
			if(itemView.isDragLocked()) continue;
			if(itemView.isPositionAnimating()) continue;
			int centerX = itemView.getCenterX();
			int centerY = itemView.getCenterY();
			int x = itemView.getPositionX();
			int y = itemView.getPositionY();
			if(centerX != x || centerY != y) {
				itemView.animateCenterTo(x, y);
			}
		}
	}
	
	@Override
	public void computeScroll() {
		super.computeScroll();
		// scroll while a dragged item is held near the top or bottom edge
		if(hasDragMoved && dragActive) {
			// Example: mMotionY 40 gives a step of -(60 / 4) = -15 pixels. invalidate keeps
			// computeScroll running each frame while the finger stays in the band.
			if(mMotionY < AUTOSCROLL_THRESHOLD) {
				smoothScrollBy(0, -((AUTOSCROLL_THRESHOLD - mMotionY) / AUTOSCROLL_SPEED_FACTOR));
				invalidate();
			} else {
				int height = getHeight();
				if(mMotionY > height - AUTOSCROLL_THRESHOLD) {
					smoothScrollBy(0, (AUTOSCROLL_THRESHOLD - (height - mMotionY)) / AUTOSCROLL_SPEED_FACTOR);
					invalidate();
				}
			}
		}
	}
	
	/**
	 * While a drop is pending, every touch is refused. Without a drag, default scrolling applies.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(dropPending) return false;
		
		int actX, actY;

		int action = ev.getAction();
		actX = (int)ev.getX();
		actY = (int)ev.getY();
		
		if(action == MotionEvent.ACTION_DOWN) {
			touching = true;
			touchDownY = actY;	
		}
		
		if(dragItem == null) {
			return super.onTouchEvent(ev);
		}
		
		DragItem dragView;
		
		if(ev.getAction() == MotionEvent.ACTION_MOVE) {
			dragView = dragItem;
			if(dragView != null) {
				mMotionY = actY;
				
				if(!hasDragMoved) {
					// Autoscroll is allowed only after the finger has moved more than 20 pixels
					// vertically since the down event.
					if(Math.abs(touchDownY - mMotionY) > 20) {
						hasDragMoved = true;
					}
				}
				// Converts to content coordinates for dragTo and reorder, while mMotionY stays
				// view-relative for the edge check in computeScroll.
				actY += getScrollY();
				dragView.dragTo(actX, actY);
				reorderAt(actX, actY);
			}
			return true;
		} else if(ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			actY += getScrollY();
			stopDrag(actX, actY);
			touching = false;
			return true;
		}
		return true;
	}

	/**
	 * Mirrors onTouchEvent so an active drag takes move events away from the child under the
	 * finger.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(dropPending) return false;
		
		int actX, actY;

		int action = ev.getAction();
		actX = (int)ev.getX();
		actY = (int)ev.getY();
		
		if(action == MotionEvent.ACTION_DOWN) {
			touching = true;
			touchDownY = actY;	
		}

		if(dragItem == null) {
			return super.onInterceptTouchEvent(ev);
		}
		
		DragItem dragView;
		
		if(action == MotionEvent.ACTION_MOVE) {
			dragView = dragItem;
			if(dragView != null) {
				mMotionY = actY;
				
				if(!hasDragMoved) {
					if(Math.abs(touchDownY - mMotionY) > 20) {
						hasDragMoved = true;
					}
				}
				actY += getScrollY();
				dragView.dragTo(actX, actY);
				reorderAt(actX, actY);
			}
			return true;
		} else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			actY += getScrollY();
			stopDrag(actX, actY);
			touching = false;
			// Returns false on ACTION_UP or ACTION_CANCEL even after ending a drag here.
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		itemClickListener = l;
	}
	
	/**
	 * Also marks the grid itself as long-clickable.
	 */
	public void setOnItemLongClickListener(OnItemLongClickListener l) {
		if(isLongClickable() == false) {
			setLongClickable(true);
		}
		itemLongClickListener = l;
	}
	
	/**
	 * Moves the observer to the new adapter; mDataChanged makes the next draw rebuild every cell.
	 */
	public void setAdapter(ItemAdapter adapter) {
		if(this.adapter != null) {
			this.adapter.unregisterDataSetObserver(mDataSetObserver);
		}
		if(adapter != null) {
			adapter.registerDataSetObserver(mDataSetObserver);
		}
		this.adapter = adapter;
		mItemCount = adapter != null ? adapter.getCount() : 0;
		mDataChanged = true;
		requestLayout();
		invalidate();
	}

	public ListAdapter getAdapter() {
		return adapter;
	}
	
	/**
	 * Rounds up: 10 items in 3 columns give 4 rows.
	 */
	public int getMaxRows() {
		return (mItemCount  + numColumns - 1) / numColumns;
	}
	
	/**
	 * Expects y in content coordinates and returns a window-relative index. Example: currentRow 2,
	 * rowHeight 120, y 500 gives row (500 - 240) / 120 = 2, and x 250 with columnWidth 100 gives
	 * col 2, so the index is 8. Because division truncates toward zero, y up to one row above the
	 * window still yields row 0.
	 */
	public int getPositionAt(int x, int y) {
		
		int row = (y - (currentRow * rowHeight)) / rowHeight;
		int col = x / columnWidth;
		int result = row * numColumns + col;
		
		return result;
	}

	public void setDragEnabled(boolean enabled) {
		this.dragEnabled = enabled;
	}

	public void setLongPressEnabled(boolean enabled) {
		longPressEnabled = enabled;
	}

	/**
	 * Values below 1 are raised to 1, so a dragged item never shrinks.
	 */
	public void setDragScale(int scale) {
		dragScale = Math.max(1, scale);
	}

	/**
	 * Only marks the data changed; the relayout happens on the next draw.
	 */
	public void setRowHeight(int height) {
		if(rowHeight != height) {	
			rowHeight = height;
			mDataChanged = true;
			invalidate();
		}
	}

	public void setNumColumns(int num) {
		if(numColumns != num) {	
			numColumns = num;
			mDataChanged = true;
			invalidate();
		}
	}

	public void setContentBackgroundDrawable(Drawable drawable) {
		contentContainer.setBackgroundDrawable(drawable);
	}

	public void setContentBackgroundColor(int color) {
		contentContainer.setBackgroundColor(color);
	}

	public void setContentBackgroundResource(int resId) {
		contentContainer.setBackgroundResource(resId);
	}

	/**
	 * Throws for a position outside the adapter; does nothing when no adapter is set.
	 */
	public void smoothScrollToPosition(int position) {
		if(adapter != null) {
			if(position < 0 || position >= adapter.getCount()) {
				throw new IllegalArgumentException("position");
			}
			int row = position / numColumns;
			int rowHeight = this.rowHeight;
			int top = row * rowHeight;
			scrollToRect(new Rect(0, top, getWidth(), rowHeight + top), false);
		}
	}

	/**
	 * Factor applied to a cell's width and height while it is being dragged.
	 */
	private int dragScale = DEFAULT_DRAG_SCALE_FACTOR;
	private static final int DEFAULT_DRAG_SCALE_FACTOR = 2;
}
