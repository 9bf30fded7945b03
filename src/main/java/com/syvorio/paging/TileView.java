package com.syvorio.paging;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class TileView extends ViewGroup {
	private final String TAG = "TileView";
	
	/**
	 * Fractions of the view's width and height, one row per visible tile, corners ordered top
	 * left, lower left, lower right, top right. In landscape tile 0 fills the left two thirds and
	 * tiles 1 and 2 split the right third into top and bottom. With mWidth 900, tile 0 runs from x
	 * 0 to 600 before margins.
	 */
	final private Vertex[ ][ ] landscapeCells = new Vertex [ ][ ]{
			{new Vertex (0f, 0f), new Vertex (0f, 1f),
				new Vertex (2f / 3f, 1f), new Vertex (2f / 3f, 0f)},
				{new Vertex (2f / 3f, 0f), new Vertex (2f / 3f, 1f / 2f),
					new Vertex (1f, 1f / 2f), new Vertex (1f, 0f)},
					{new Vertex (2f / 3f, 1f / 2f), new Vertex (2f / 3f, 1f),
						new Vertex (1f, 1f), new Vertex (1f, 1f / 2f)}
	};
	/**
	 * In portrait tile 0 fills the top two thirds, tile 1 the lower right half and tile 2 the
	 * lower left half.
	 */
	final private Vertex[ ][ ] portraitCells = new Vertex [ ][ ]{
			{new Vertex (0f, 0f), new Vertex (0f, 2f / 3f),
				new Vertex (1f, 2f / 3f), new Vertex (1f, 0f)},
				{new Vertex (1f / 2f, 2f / 3f), new Vertex (1f / 2f, 1f),
					new Vertex (1f, 1f), new Vertex (1f, 2f / 3f)},
					{new Vertex (0f, 2f / 3f), new Vertex (0f, 1f),
						new Vertex (1f / 2f, 1f), new Vertex (1f / 2f, 2f / 3f)}
	};

	private class Vertex {	private float x;	private float y; // (x, y) position of a vertex
		public Vertex(float newX, float newY) {x = newX; y = newY;}

		public void copyFrom(Vertex vertex) {x = vertex.x; y = vertex.y; }
		// (x, y) position setter
		public void set(float newX, float newY) {x = newX; y = newY; }
	};

	private Vertex[] tileOffsets = new Vertex[16];

	private class Tile
	{		private int index = 0;  // The index of the item
		private View view;
		private ArrayList targetVertices;  //!< The tile's target vertices (where the animation should move towards in each frame)
		/**
		 * Current vertices hold the tile's column in the cache bitmap, set by addView, and serve
		 * as the texture side of the mesh. Target vertices are screen positions rewritten every
		 * frame.
		 */
		private ArrayList currentVertices; //!< The tile's present vertices (where the item is at present in the animation)
		public Tile(){targetVertices = new ArrayList(4);	currentVertices = new ArrayList(4);

		// Set all four vertices to (0,0):
		for(int i = 0 ; i < 4 ; ++i)			{targetVertices.add(new Vertex(0f, 0f));currentVertices.add(new Vertex(0f, 0f));}
		};

		/**
		 * Only current vertices are copied, because targets depend on the tile's position and
		 * updateVertices rewrites them.
		 */
		public void copyFrom (Tile tile){// Copy all current vertices
			for(int i = 0 ; i < 4 ; ++i) {((Vertex)currentVertices.get(i)).copyFrom(tile.getCurrentVertex(i));}
		};
		
		
		public Vertex getTargetVertex(int index){ // Get a target vertex
			if(index < 0 || index > 3) return null;else return (Vertex)targetVertices.get(index);
		};
		
		public Vertex getCurrentVertex(int index){// Get a current vertex
			if(index < 0 || index > 3) return null;else return (Vertex)currentVertices.get(index);
		};
		
		public void setTargetVertex(int index, float x, float y){// Set a target vertex
			if(index >= 0 && index <= 3) ((Vertex)targetVertices.get(index)).set(x, y);
		};
		
		public void setCurrentVertex(int index, float x, float y){// Set a current vertex
			if(index >= 0 && index <= 3) ((Vertex)currentVertices.get(index)).set(x, y);
		};
	};
	
	/*! A TileCache is a small cache of bitmaps for all items in the model which are currently visible. It also tracks the current (as opposed to target) vertices of all tiles. */
	private class TileCache
	{
		private int cacheHeight;
		private int cacheWidth;
		private Canvas cacheCanvas;
		private float cellWidth;
		private float cellHeight;
		private Rect scratchRect;
		private int columnCount = 0;
		private TileView owner;
		private ArrayList tiles; 				//!< A table of the currently visible tiles.
		private Queue recycledViews = new LinkedList();	//!< A FIFO queue containing the currently unused views.
		private Queue freeOffsets = new LinkedList(); 		//!< A FIFO queue containing the left cache offsets of the holes in the bitmap.
		private HashMap rectByIndex = new HashMap(); 		//!< A table which returns the source rectangle for an item given its index.
		private HashMap indexByOffset = new HashMap(); 	//!< A table which gives the index of the item occupying a given left offset in the bitmap.

		//! Draws the bitmap of a tile.
		private void drawTile(Tile tile) {
			if (tile.view != null) {
				// Get the tile's bitmap
				boolean cached = tile.view.isDrawingCacheEnabled();
				Bitmap viewBitmap = null;
				// A view whose drawing cache was off is switched on only for this capture and
				// switched off again below.
				if (cached) 	{viewBitmap = tile.view.getDrawingCache(); }
				else {tile.view.setDrawingCacheEnabled(true);viewBitmap = tile.view.getDrawingCache();	}
				if (viewBitmap != null) {
					Rect sourceRect = (Rect)rectByIndex.get(tile.index);
					if (sourceRect != null) {
						// Copy it into the cache bitmap but only if the source rectangle exists
						int offset = sourceRect.left;
						scratchRect.set(offset, 0, (int) (offset + cellWidth), (int)cellHeight);
						// Save current canvas status (position and clip)
						cacheCanvas.save(Canvas.CLIP_SAVE_FLAG);
						// Set the clip to only cover the draw area
						cacheCanvas.clipRect(scratchRect);
						// Clearing the column with SRC keeps pixels of the slot's previous item
						// from showing through transparent parts of the new one. The clip keeps
						// both the clear and the draw inside this column.
						cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
						// Draw view bitmap into cache canvas
						cacheCanvas.drawBitmap(viewBitmap, offset, 0, null);
						// Restore canvas (clip)
						cacheCanvas.restore();
					}
					// Recycle the cache bitmap:
					if (!cached) viewBitmap.recycle();
				}
				if (!cached) {	tile.view.setDrawingCacheEnabled(false);	}
			}
		}

		//! TileCache constructor taking the number of items, the width and height of the individual views (each assumed to be of the same size), and the owner TileView.
		/*!
		 This method will also:
		 - <br>* Allocate a single ARGB_8888 bitmap buffer whose height is the tile height and whose width is the item count times the tile width.</br>
		 - <br>* Each time an item needs to be cached, it is rendered into the bitmap buffer at a left offset of multiple tile widths.</br>
		 */
		public TileCache (int count, int width, int height, TileView owner) {
			this.owner = owner;
			// Fits the cell to the view height while keeping the aspect ratio: a 300 x 400 tile in
			// a 200-pixel-high view becomes a 150 x 200 cell.
			if (mHeight < height){
				// Downscale to fit height if the view's height is less than the tile's height
				cellWidth = (float) width * mHeight / height;
				cellHeight = mHeight;
			}
			else{
				// Use the tile's dimentions directly:
				cellWidth = width;
				cellHeight = height;
			}

			this.scratchRect = new Rect();
			// Allocate a single bitmap big enough to hold all the items and margins
			cacheWidth = (int)(count * cellWidth);  //watch for rounding errors
			cacheHeight = (int)cellHeight;
			// prepareTiles recycles the previous bitmap before building a cache, so on that path a
			// bitmap sized for this cache is always allocated.
			if (cacheBitmap == null || cacheBitmap.isRecycled()) {
				cacheBitmap = Bitmap.createBitmap(cacheWidth, cacheHeight, Bitmap.Config.ARGB_8888);
			}
			cacheCanvas = new Canvas(cacheBitmap);
			// The shader covers the whole strip. Each tile selects its column only through its
			// texture coordinates.
			bitmapShader = new BitmapShader(cacheBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			paint.setShader(bitmapShader);
			// Bilinear sampling:
			paint.setFilterBitmap(true);
			tiles = new ArrayList(count);
		}
		
		//! Add a new view in the tiles array.
		public void addView (View view, int itemIndex, int tileIndex) 	{
			boolean needsDrawing = false;
			// The selected Tile to be updated
			Tile tile = null;
			// While the list is being filled, tileIndex equals its size, so remove throws and a
			// new Tile is made. Later calls take the existing tile out and put it back at the same
			// position, which keeps tile order stable. A tileIndex beyond the size makes the add
			// below throw IndexOutOfBoundsException.
			synchronized(tiles){
				// Remove and return the tile at position index in the tiles vector
				try {tile = (Tile) tiles.remove(tileIndex);} catch(IndexOutOfBoundsException e) {	}
				// Re-assign not possible; create a new one
				if (tile == null) tile = new Tile ();
				// A null view means the adapter supplies one, reusing the oldest recycled view,
				// laid out to the cell size.
				if (view == null) { view = adapter.getView(itemIndex, (View)recycledViews.poll(), owner);
				if (view != null) view.layout(0, 0, (int)cellWidth, (int)cellHeight);
				tile.view = view;}
				else tile.view = view;
				// Get the item's bitmap offsets in the cache:
				Rect rect = (Rect)rectByIndex.get(itemIndex);
				float offset=0f, right=0f, bottom=0f;
				// New columns are handed out left to right until maxTiles are used. After that,
				// only slots released by recycleTile can be reused.
				if (rect == null && columnCount < maxTiles)	{
					// If the item was not previously cached and there is enough space in the cache to still fit it, then cache the item and mark it for display:
					rect = new Rect((int)(columnCount * cellWidth), 0, (int)((columnCount + 1) * cellWidth), (int)cellHeight);
					offset = rect.left; right = rect.right; bottom = rect.bottom;
					++columnCount;
					// Update the tables:
					rectByIndex.put(itemIndex, rect);
					indexByOffset.put(rect.left, itemIndex);
					// Mark it for drawing
					needsDrawing = true;
				}
				else {
					// The item is cached... Pick a free slot or a cached slot.
					if(rect == null) {
						// No free column is left: reuse the earliest freed slot
						offset = (int)((Integer) freeOffsets.poll()).intValue();
						// The slot is the head of freeOffsets, the earliest released. If none has
						// been released, the poll returns null and unboxing it throws
						// NullPointerException.
						right = offset + cellWidth;
						bottom = cellHeight;
						rect = new Rect ((int)offset, 0, (int)right, (int)bottom);
						// Delete the earliest cached position's table entries if they exist
						Integer index = (Integer)indexByOffset.remove((int) offset);
						if(index != null) rectByIndex.remove(index);
						// Cache the new rectangle's index:
						rectByIndex.put(itemIndex, rect);
						indexByOffset.put(rect.left, itemIndex);
						// Mark it for drawing
						needsDrawing = true;
					}
					else{ //  use rect to determine offset etc...
						offset = rect.left; right = rect.right; bottom = rect.bottom;
						// Remove the cached position from the ring buffer:
						try{freeOffsets.remove(Integer.valueOf(rect.left));}
						catch(Exception e){
						Log.e(TAG, "We have got an Exception: " + e.getMessage()); e.printStackTrace();	}

					}					}
				tile.index = itemIndex;
				// Update the tile's vertices with the caching results:
				tile.setCurrentVertex(0, offset, 0);
				tile.setCurrentVertex(1, offset, bottom);
				tile.setCurrentVertex(2, right, bottom);
				tile.setCurrentVertex(3, right, 0);
				// Put it back in the tiles vector
				tiles.add(tileIndex, tile);
			}
			// Draw the selective tile in the cache bitmap
			if(needsDrawing) 	{	this.drawTile(tile);	}
		}

		//! Get a cached tile.
		public Tile getTile(int index) {
			synchronized(tiles) {
				return (Tile)tiles.get(index);}	}

		//! Recycle a cached tile.
		public void recycleTile(Tile tile) {
			synchronized(tiles){
				// The column is only marked free. The item's rectangle stays mapped until the slot
				// is handed to another item.
				recycledViews.offer(tile.view);
				Rect rect = (Rect)rectByIndex.get(tile.index);
				if(rect != null) 	{
					// A slot queued twice could be given to two items at once.
					int offset = rect.left;
					// Do not add it multiple times:
					if (! freeOffsets.contains(offset)) freeOffsets.offer(offset);
				}
				tile.view = null;
			}
		}

		//! Clear the cache.
		public void clearCache() {
			this.owner = null;
			recycledViews.clear();
			freeOffsets.clear();
			rectByIndex.clear();
			indexByOffset.clear();
			Iterator it = tiles.iterator();
			while (it.hasNext()) {
				Tile tile = (Tile) it.next();
				// Every tile view must be an ImageView holding a BitmapDrawable here, or the cast
				// fails. Its bitmap is recycled, so it must not be used again afterwards.
				ImageView view = (ImageView)tile.view;
				if (view != null) {
					Bitmap bmp = ((BitmapDrawable) view.getDrawable()).getBitmap();
					if (! bmp.isRecycled()) bmp.recycle();
				}
				tile.view = null;
			}

			tiles.clear();
			System.gc();
		}
	};

	Handler mHandler = new ListMessageHandler(this); // The message handler
	private final int MSG_DATA_CHANGED = 2; // Code constant indicating that data has changed.
	private final int MSG_DATA_INVALIDATED = 3; // Code constant indicating that data has been invalidated.
	private final int MSG_ANIMATION_FINISHED = 4; // Code constant indicating that the animation has finished or paused
	private final int MSG_ITEM_CLICK = 5; // Code constant indicating that an item click was detected.
	AdapterView.OnItemClickListener mOnItemClickListener; // item click listener object

	
	private class AdapterObserver extends DataSetObserver {
		@Override
		public void onChanged(){
			super.onChanged();
			// Removing before sending folds a burst of notifications into one pending message.
			mHandler.removeMessages(MSG_DATA_CHANGED);
			mHandler.sendEmptyMessage(MSG_DATA_CHANGED);			}
		
		@Override
		public void onInvalidated(){
			super.onInvalidated();
			mHandler.removeMessages(MSG_DATA_INVALIDATED);
			mHandler.sendEmptyMessage(MSG_DATA_INVALIDATED);			}
	};
	

	private class AnimationThread extends Thread implements Runnable {
		private final long sleepMillis;
		private volatile boolean animating; // Whether to actually animate (redraw) the view.
		private boolean quitting; // Whether to exit the animation thread.
		public AnimationThread(String name)		{
			super(name);
			sleepMillis = 5000; // 5 seconds before each animation step.
			animating = false;
			quitting = false;
		}
		
		public void startAnimating()		{
			synchronized(this) { animating = true; quitting = false;		}
		}

		public boolean isAnimating() 		{	return animating;		}

		public void stopAnimating()	{ synchronized(this) {	animating = false;	} }

		public void quit()		{synchronized(this){animating = false;	quitting = true;}
		}

		public void run() 		{
			Log.d(TAG, "Beginning of the Animation Timer. bAnimating: " + animating + " bQuit: " + quitting);
			while (! Thread.currentThread().isInterrupted() && ! quitting) {
				// Put the thread to sleep:
				try {	if (! animating) 	{	synchronized(this) {
					// A paused thread blocks here until startAnimation or stopAnimation notifies
					// it. A running one sleeps 5 seconds before every shift, including the first.
					while (! animating && ! quitting) { wait(); }
				} 	}	else	{ Thread.sleep(sleepMillis); }
				}
				catch (InterruptedException e) 	{ Thread.currentThread().interrupt(); }
				// When the thread is woken up, animate it:
				synchronized(this) 		{
					// The flags are checked again under the lock because a pause or quit may have
					// arrived during the sleep.
					if (! quitting && animating && ready) 		{
						try 	{	 shiftTiles(-1); }// Shift tiles
						// If shifting fails, mark the view as not ready and request a reset:
						catch(IndexOutOfBoundsException e) 		{
							// Clearing before posting keeps at most one reset queued. continue
							// skips the vertex update for the failed strip.
							Log.e(TAG, "We have got an IndexOutOfBoundsException:"); e.printStackTrace(); ready = false; animating = false;
							mHandler.removeMessages(MSG_DATA_CHANGED);
							mHandler.sendEmptyMessage(MSG_DATA_CHANGED); continue;
						}
						catch(NullPointerException e){
							Log.e(TAG, "We have got an NullPointerException:");e.printStackTrace(); ready = false; animating = false;
							mHandler.removeMessages(MSG_DATA_CHANGED);
							mHandler.sendEmptyMessage(MSG_DATA_CHANGED); continue; 	}
						updateVertices(); postInvalidate();// Update cell rect and texture coordinates when animating to new frame
					} }		}

			// Clearing the field lets the next startAnimation create a fresh thread.
			Log.d(TAG, "End of the Animation Timer thread."); animationThread = null;	}	}


	//! The gesture handler class.
	private class GestureListener implements GestureDetector.OnGestureListener
	{
		private TileView tileView;
		public GestureListener(TileView owner) {
			tileView = owner;
		}

		@Override	public boolean onDown(MotionEvent e) {return false;	}
		@Override	public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) { return false; }
		@Override	public void onLongPress(MotionEvent e) {	}
		@Override	public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY) { return false;	}
		@Override	public void onShowPress(MotionEvent e) {}
		@Override		public boolean onSingleTapUp(MotionEvent e) 		{
					float evx = e.getX(), evy = e.getY();
					int i = 0;
					try{
					// Scan all visible tiles, and check if the touch coordinates match the rectangle of one of them
					for (; i < mItemCount; i++) {
						Tile tile = (Tile) tileCache.getTile(i);
						Vertex vertex1 =  (Vertex)tile.getTargetVertex(0);
						Vertex vertex2 =  (Vertex)tile.getTargetVertex(2);
						// Hit testing uses each tile's top left and lower right target corners
						// with strict bounds, so margins and exact edges hit nothing.
						if(evx > vertex1.x && evx < vertex2.x && evy > vertex1.y && evy < vertex2.y) 		{
							break;// The item was found; exit the loop
						}
					}// Send a message to the owner so that it can broadcast the click event to OnClickListeners attached to it:
					// i equals mItemCount when no tile was hit. No click is sent then, yet the tap
					// is still reported as handled.
					if(i < mItemCount)  {
						selectedIndex = (int)tileCache.getTile(i).index; 	mHandler.removeMessages(MSG_ITEM_CLICK);
						mHandler.sendEmptyMessage(MSG_ITEM_CLICK);}
				}catch(IndexOutOfBoundsException ex) {
					Log.e(TAG, "We have got an IndexOutOfBoundsException:");
					ex.printStackTrace(); return false;
				} return true; 	}
	};


	private Bitmap cacheBitmap;
	private Paint paint;	private Shader bitmapShader;
	int selectedIndex; // The index of the last clicked item.
	private AnimationThread animationThread; // the thread responsible for animation:
	private TileCache tileCache;  // The tile cache.
	private Context mContext; // The reference to this context.
	private GestureDetector gestureDetector;// The gesture detector.
	private float[ ][ ] sourceCoords; // Source coordinates.
	private float[ ][ ] targetCoords; // Target coordinates.
	private float[ ][ ] sourceCopy; // Source coordinates (copied so that the renderer thread uses a "constant" array).
	private float[ ][ ] targetCopy; // Target coordinates (copied so that the renderer thread uses a "constant" array).
	private float[ ] vertexBuffer;
	private float[ ] texCoordBuffer;
	private BaseAdapter adapter; // The adapter holding the tile views.
	private GestureListener gestureListener; // The reference to the custom gesture listener;
	private AdapterObserver adapterObserver = new AdapterObserver(); // The abstract data model observer
	volatile boolean ready = false; // set the view ready:
	private int itemCount; // The number of items in the data model.
	private int tileWidth, tileHeight; // The dimensions of the tiles.
	private int mWidth, mHeight; // The dimensions of this view.
	private volatile boolean landscape; // whether to use landscape view (true/false)
	private int mItemCount; // The number of visible tiles.
	private int maxTiles = -1; //<@param maxTiles The maximum number of tiles to cache
	final private boolean defaultLayout = true; //<@param defaultLayout: The default layout.
	final private float smallOffset = 5f; //<@param smallOffset: The small margin (in pixels) around the tiles.
	final private float largeOffset = 10f; //!< The large margin (in pixels) around the tiles.

	private int meshCount = 0; // The number of source/target coordinates pairs (or vertices) in the animation.
	TileView tileView; // The reference to this view.

	boolean dirty =false;

	/**
	 * Constructor that is called when inflating a view from XML.
	 * 
	 * @param context
	 *            The Context object for this view.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 */
	public TileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init();
	}

	/**
	 * Constructor used when instantiating views manually in code.
	 * 
	 * @param context
	 *            The Context object for this view.
	 */
	public TileView(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	/**
	 * Constructor that is called when inflating a view from XML with a default
	 * style.
	 * 
	 * @param context
	 *            The Context object for this view.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 * @param defStyle
	 *            The default style to apply to this view.
	 */
	public TileView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		init();
	}

	private void init() {
		Log.d(TAG, "Initialize a new TileVew.");
		// Offsets on a circle of radius largeOffset, starting at 3*PI/2 and stepping by PI/8, one quadrant per corner
		float currentAngle=4.712389F;
		// Group i/4 is the rounding of tile corner i/4, in the order top left, lower left, lower
		// right, top right. The plus and minus 1 terms move each arc's centre inward so every
		// offset points into the tile: i = 0 gives (10, 0), i = 4 gives (0, -10), i = 8 gives
		// (-10, 0) and i = 12 gives (0, 10).
		for (int i=0;i<16;i++) {
			if (i<4) tileOffsets[i]=new Vertex((FloatMath.cos(currentAngle)+1.0f)*largeOffset,(FloatMath.sin(currentAngle)+1.0f)*largeOffset);
			else if (i<8) tileOffsets[i]=new Vertex((FloatMath.cos(currentAngle)+1.0f)*largeOffset,(FloatMath.sin(currentAngle)-1.0f)*largeOffset);
			else if (i<12) tileOffsets[i]=new Vertex((FloatMath.cos(currentAngle)-1.0f)*largeOffset,(FloatMath.sin(currentAngle)-1.0f)*largeOffset);
			else tileOffsets[i]=new Vertex((FloatMath.cos(currentAngle)-1.0f)*largeOffset,(FloatMath.sin(currentAngle)+1.0f)*largeOffset);
			currentAngle-=0.3926991F;
		}
		this.tileView = this; 	this.gestureListener = new GestureListener(tileView);
		this.gestureDetector = new GestureDetector(this.gestureListener);
		paint = new Paint();
	}
	
	

	private void setCoordsFromVertices (int iMeshVertex, Vertex targetFrom, Vertex targetTo, float alpha)	{
		// The alpha value is not used
		setCoords(iMeshVertex, targetFrom.x, targetFrom.y, targetTo.x, targetTo.y, 1.0f);
	}
	
	/**
	 * The alpha argument is not stored.
	 */
	private void setCoords (int iMeshVertex,float fromX, float fromY, float toX, float toY, float alpha){
		sourceCoords[iMeshVertex][0] = fromX; sourceCoords[iMeshVertex][1] = fromY;
		targetCoords[iMeshVertex][0] = toX; targetCoords[iMeshVertex][1] = toY;
	}
	
	
	
	private void shiftTiles(int direction) {
		if(direction < 0)  {
			// Shift left (to the next image)
			int newIndex;
			int maxOffset = mItemCount-1;
			if (maxOffset == 0) {
				Tile tile = tileCache.getTile(maxOffset);
				// Adding itemCount keeps the result non-negative for the right shift below.
				newIndex = ((tile.index + 1 + itemCount) % itemCount);
				tileCache.recycleTile(tile);
				tileCache.addView(null, newIndex, maxOffset);
			}
			else {
				// Runs left to right so each tile copies its right neighbour before that neighbour
				// changes. Example with 5 items showing 3, 4, 0: the tiles end as 4, 0, 1, and
				// only the last one loads a new view.
				for(int i = 0; i < mItemCount; i++){ 	Tile tile = tileCache.getTile(i);
				newIndex = (tile.index + 1 + itemCount) % itemCount;
				// Only tile 0's column is released; the other views move along with their columns.
				if(i < maxOffset) {
					// Recycle the far-left tile's bitmap and take over the next tile:
					if(i < 1)
						tileCache.recycleTile(tile);
					tile.index = newIndex;
					Tile right = tileCache.getTile(i + 1);
					tile.view = right.view;	tile.copyFrom(right);}
				else {// Add a new far-right tile at the end of the strip
					tileCache.addView(null, newIndex, i);	}

				}
			}
		}
		else if(direction > 0) 		{	// Shift right
			int newIndex;
			int maxOffset = mItemCount-1;
			if (maxOffset == 0) {
				Tile tile = tileCache.getTile(maxOffset);
				newIndex = ((tile.index - 1 + itemCount) % itemCount);
				tileCache.recycleTile(tile);
				tileCache.addView(null, newIndex, maxOffset);
			}
			else {
				// Runs right to left for the same reason, so 3, 4, 0 becomes 2, 3, 4.
				for(int i = mItemCount - 1; i >= 0; --i) 		{
					Tile tile = tileCache.getTile(i); 		newIndex = (tile.index - 1 + itemCount) % itemCount;

					if (i >= 1) {
						// Recycle the far-right tile's bitmap and take over the previous tile:
						if ( i >= maxOffset) tileCache.recycleTile(tile);
						tile.index = newIndex;
						Tile left = tileCache.getTile(i - 1);
						tile.view = left.view;
						tile.copyFrom(left);
					} 			else 			{ // Add a new far-left tile at the beginning of the strip
						tileCache.addView(null, newIndex, i);	}
				}
			}
		}
	}

	final void startAnimation() 	{
		if (animationThread == null) 		{
			animationThread = new AnimationThread("TileView Animation Timer");
			animationThread.startAnimating();
			animationThread.start();
		} else {
			// When the animation thread is already running in the background, just notify it
			animationThread.startAnimating();
			// notify needs the thread's monitor held; it wakes the wait loop in run.
			synchronized(animationThread) {
				animationThread.notify();
			}
		}	}

	//! Prepare the textures and allocate the vertices and their coordinates
	/*!
	 Creates a tile cache from a system bitmap. <br>* Copies each bitmap into it at an offset evenly spaced from the others.</br>
	 */
	final boolean prepareTiles() {
		// The old bitmap and cache are released before any check below, so a failed prepare leaves
		// neither in place. The animation is paused first, which waits out a shift in progress.
		pauseAnimation();
		if (cacheBitmap != null && ! cacheBitmap.isRecycled())
			cacheBitmap.recycle(); 	if (tileCache != null)		tileCache.clearCache(); 	if (mWidth == 0 || mHeight == 0) 		{
			// If width and height have not been set yet:
			LayoutParams layoutParams = getLayoutParams();// Get the parameters from this view
			int layoutWidth = layoutParams.width, layoutHeight = layoutParams.height; // Get the height and width
			// Check that the sizes are defined if the view has not been sized:
			if (mWidth == 0) 				{
				// Returning false with ready false lets onLayout try again on the next layout
				// pass.
				if (layoutWidth == 0) {	 		ready = false;			return false;	 	}
				else {mWidth = layoutWidth;}

			}
			if (mHeight == 0) 			{
				if(layoutHeight == 0) 		{
					ready = false;		return false; 	}
				else {mHeight = layoutHeight;}

			}
		}
		// Get a sample view from the adapter to measure the tiles:
		View testView = null;
		LayoutParams layoutParams;
		try 		{
			// Item 0's LayoutParams width and height set the tile size. The view is then reused as
			// tile 0, so the adapter is not asked twice.
			testView = adapter.getView(0, null, this);
			layoutParams = testView.getLayoutParams();
		}
		// Catch exception when the getView fails
		catch (Exception e)		{
			Log.e(TAG, "We have got an Exception: " + e.getMessage()); e.printStackTrace();
			ready = false;
			return false;
		}
		tileWidth = layoutParams.width;
		tileHeight = layoutParams.height;
		testView.layout(0, 0, tileWidth, tileHeight);

		Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Orientation follows the display, not this view's own shape.
		landscape = display.getHeight() < display.getWidth();
		itemCount = this.adapter.getCount();
		if (itemCount < 0)	 	{		ready = false;		return false;	 	}
		// Set the number of visible tiles.
		mItemCount = 3;
		if (maxTiles < itemCount){maxTiles = itemCount; }// Cache at least as many tiles as there are items.
		// Example: tileWidth 300 and 20 items give 6000 pixels, so maxTiles drops to 13. The field
		// keeps the capped value for later preparations.
		int approximateGLWidth = maxTiles * tileWidth;
		if (approximateGLWidth > 4096) maxTiles = 4096/tileWidth; //!< Place a hard cap of 4096 pixels on the cache bitmap width.
		if(maxTiles <= 0)		{			ready = false;			return false;		}

		// With fewer than three items but room in the cache, three tiles still show and items
		// repeat: 2 items fill the tiles with 0, 1, 0.
		if (maxTiles < mItemCount && maxTiles < itemCount) {
			// If fewer tiles can be cached than should be visible, decrease the number of visible tiles to the number of cached tiles.
			mItemCount = maxTiles;
		}

		// Create a caching structure for the views and bitmaps:
		tileCache = new TileCache (maxTiles, tileWidth, tileHeight, this);
		// Allocate the source and target coordinates.
		meshCount = 20*3;
		// 20 fan points for each of three tiles, the layout dispatchDraw relies on.
		sourceCoords = new float[meshCount][2]; 	targetCoords = new float[meshCount][3];
		sourceCopy = new float[meshCount][2];	targetCopy = new float[meshCount][3];	vertexBuffer = new float[meshCount*2];
		texCoordBuffer = new float[meshCount*2];

		// Pre-cache views of the current item and the next two items:
		tileCache.addView(testView, 0, 0);
		int numViews = 0;
		if (mItemCount > 0 && mItemCount < 3) numViews = mItemCount; else if (mItemCount >= 3) numViews = 3;

		try {
			// Fills tiles 1 and 2 with the items after 0, wrapping modulo itemCount.
			for (int i = 1, itemPosition = (0 + 1) % itemCount; i < numViews; i++, itemPosition = ++itemPosition % itemCount) tileCache.addView(null, itemPosition, i);
		}catch(IndexOutOfBoundsException e) {
			Log.e(TAG, "We have got an IndexOutOfBoundsException:");
			e.printStackTrace();
			ready = false;
			return false;}

		ready = true;
		return true;	}
	//! Update the vertices of all visible tiles so that they display in their new positions.
	/*!
	 Calculate the current vertex assuming a frame-by-frame animation. However, assume the target tile vertex is constant until item is shifted.
	 */
	final void updateVertices(){
		if (ready) {
			int iVertex = 0;
			for (int i = 0; i < mItemCount; i++){ 	Tile tile;
			try{tile = tileCache.getTile(i);	}catch(IndexOutOfBoundsException e){ Log.e(TAG, "We have got an IndexOutOfBoundsException:"); e.printStackTrace();return;	}

			//0. Top Left 1. Lower Left 2. Lower Right 3. Top Right
			if(landscape) {
				switch(i) 				{	case 0:	tile.setTargetVertex(0, mWidth*landscapeCells[i][0].x+largeOffset, mHeight*landscapeCells[i][0].y+largeOffset);
				tile.setTargetVertex(1, mWidth*landscapeCells[i][1].x+largeOffset, mHeight*landscapeCells[i][1].y-largeOffset);
				tile.setTargetVertex(2, mWidth*landscapeCells[i][2].x-smallOffset, mHeight*landscapeCells[i][2].y-largeOffset);
				tile.setTargetVertex(3, mWidth*landscapeCells[i][3].x-smallOffset, mHeight*landscapeCells[i][3].y+largeOffset);
				break;
				case 1:	tile.setTargetVertex(0, mWidth*landscapeCells[i][0].x+smallOffset, mHeight*landscapeCells[i][0].y+largeOffset);
				tile.setTargetVertex(1, mWidth*landscapeCells[i][1].x+smallOffset, mHeight*landscapeCells[i][1].y-smallOffset);
				tile.setTargetVertex(2, mWidth*landscapeCells[i][2].x-largeOffset, mHeight*landscapeCells[i][2].y-smallOffset);
				tile.setTargetVertex(3, mWidth*landscapeCells[i][3].x-largeOffset, mHeight*landscapeCells[i][3].y+largeOffset);
				break;
				case 2:	tile.setTargetVertex(0, mWidth*landscapeCells[i][0].x+smallOffset, mHeight*landscapeCells[i][0].y+smallOffset);
				tile.setTargetVertex(1, mWidth*landscapeCells[i][1].x+smallOffset, mHeight*landscapeCells[i][1].y-largeOffset);
				tile.setTargetVertex(2, mWidth*landscapeCells[i][2].x-largeOffset, mHeight*landscapeCells[i][2].y-largeOffset);
				tile.setTargetVertex(3, mWidth*landscapeCells[i][3].x-largeOffset, mHeight*landscapeCells[i][3].y+smallOffset);
				break;	default: break;			}		}
			else
			{
				switch(i) 				{	case 0:

					tile.setTargetVertex(0, mWidth*portraitCells[i][0].x+largeOffset, mHeight*portraitCells[i][0].y+largeOffset);
				tile.setTargetVertex(1, mWidth*portraitCells[i][1].x+largeOffset, mHeight*portraitCells[i][1].y-smallOffset);
				tile.setTargetVertex(2, mWidth*portraitCells[i][2].x-largeOffset, mHeight*portraitCells[i][2].y-smallOffset);
				tile.setTargetVertex(3, mWidth*portraitCells[i][3].x-largeOffset, mHeight*portraitCells[i][3].y+largeOffset);

				break;
				case 1:	tile.setTargetVertex(0, mWidth*portraitCells[i][0].x+smallOffset, mHeight*portraitCells[i][0].y+smallOffset);
				tile.setTargetVertex(1, mWidth*portraitCells[i][1].x+smallOffset, mHeight*portraitCells[i][1].y-largeOffset);
				tile.setTargetVertex(2, mWidth*portraitCells[i][2].x-largeOffset, mHeight*portraitCells[i][2].y-largeOffset);
				tile.setTargetVertex(3, mWidth*portraitCells[i][3].x-largeOffset, mHeight*portraitCells[i][3].y+smallOffset);

				break;
				case 2:	tile.setTargetVertex(0, mWidth*portraitCells[i][0].x+largeOffset, mHeight*portraitCells[i][0].y+smallOffset);
				tile.setTargetVertex(1, mWidth*portraitCells[i][1].x+largeOffset, mHeight*portraitCells[i][1].y-largeOffset);
				tile.setTargetVertex(2, mWidth*portraitCells[i][2].x-smallOffset, mHeight*portraitCells[i][2].y-largeOffset);
				tile.setTargetVertex(3, mWidth*portraitCells[i][3].x-smallOffset, mHeight*portraitCells[i][3].y+smallOffset);

				break;	default: break;}		}
			// Ratio between the current and the target size:
			float deltaX = (tile.getCurrentVertex(3).x - tile.getCurrentVertex(0).x) / (tile.getTargetVertex(3).x - tile.getTargetVertex(0).x);
			float deltaY = (tile.getCurrentVertex(1).y - tile.getCurrentVertex(0).y) / (tile.getTargetVertex(1).y - tile.getTargetVertex(0).y);
			int k;
			int l;
			// Each corner adds four arc points plus one closing point. A tile is therefore a
			// 20-point fan, a rectangle with rounded corners, and three tiles fill the 60 entries
			// of meshCount in order.
			for (int j=0;j<4;j++)  { // 4 corners with 5 points each (20 points per tile)
				k=0;
				l=0;
				while (k<4) {
					l=j*4+k;
					// Source points are in cache-bitmap space, so their corner offsets are scaled
					// by deltaX and deltaY. Target points get the unscaled offsets in screen
					// pixels.
					setCoords(iVertex, tile.getCurrentVertex(j).x+tileOffsets[l].x*deltaX, tile.getCurrentVertex(j).y+tileOffsets[l].y*deltaY, tile.getTargetVertex(j).x+tileOffsets[l].x, tile.getTargetVertex(j).y+tileOffsets[l].y,1.0f);
					k++;
					iVertex++;
				}
				// Point five of each corner reuses the first offset of the group three ahead,
				// which closes the quarter arc. l ends at j*4+3, so j = 0 gives 12, j = 1 gives 0,
				// j = 2 gives 4 and j = 3 gives 8.
				l+=9;
				l=l%16;
				setCoords(iVertex, tile.getCurrentVertex(j).x+tileOffsets[l].x*deltaX, tile.getCurrentVertex(j).y+tileOffsets[l].y*deltaY, tile.getTargetVertex(j).x+tileOffsets[l].x, tile.getTargetVertex(j).y+tileOffsets[l].y,1.0f);
				iVertex++;
			}
			}
			// Copy all new vertices from the intermediate buffers into those used in rendering cycles.
			synchronized(adapterObserver){
				for (int i = 0; i < meshCount; i++){	// Copy the real coordinates:
					System.arraycopy(sourceCoords[i], 0, sourceCopy[i], 0, 2);	System.arraycopy(targetCoords[i], 0, targetCopy[i], 0, 3);
				}
			}
		}	}

	private void pauseAnimation() 	{		if (animationThread != null)			animationThread.stopAnimating();	}

	private void stopAnimation() 	{
		if (animationThread != null) 		{ 	animationThread.quit();
		// Wakes a waiting thread so it sees quitting and ends. A thread in its sleep ends once the
		// sleep is over.
		synchronized(animationThread)		{ 		animationThread.notify();		}
		}	}

	public void setAdapter(BaseAdapter adapter) {
		// The observer leaves the old adapter so its changes no longer reach this view. The new
		// adapter must not be null.
		if (this.adapter != null)	{
			if (adapterObserver != null)	this.adapter.unregisterDataSetObserver(adapterObserver);
		}
		// Register the observer on the new adapter
		this.adapter = adapter; 	this.adapter.registerDataSetObserver(adapterObserver);	}

	public void setMaxTiles(int maxTiles) { 		this.maxTiles = maxTiles;	}

	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		if (meshCount!=0) { //update mesh first!

			synchronized(adapterObserver) {
			for (int i=0;i<meshCount;i++) {
			vertexBuffer[i*2]=sourceCopy[i][0];
			vertexBuffer[i*2+1]=sourceCopy[i][1];
			texCoordBuffer[i*2]=targetCopy[i][0];
			texCoordBuffer[i*2+1]=targetCopy[i][1];}

				     }
			// Positions come from texCoordBuffer, which holds the on-screen target points, and
			// texture lookups come from vertexBuffer, which holds the cache-bitmap points. The
			// count 40 is floats, so 20 points make one tile. The second and third calls start 40
			// and 80 floats in, so the three fans always draw tiles 0, 1 and 2, whatever
			// mItemCount is.
			canvas.drawVertices(Canvas.VertexMode.TRIANGLE_FAN,20*2,texCoordBuffer,0,vertexBuffer,0,null,0,null,0,0,paint); // 20 mesh vertices per tile, two floats each.
			canvas.drawVertices(Canvas.VertexMode.TRIANGLE_FAN,20*2,texCoordBuffer,20*2,vertexBuffer,20*2,null,0,null,0,0,paint);
			canvas.drawVertices(Canvas.VertexMode.TRIANGLE_FAN,20*2,texCoordBuffer,20*4,vertexBuffer,20*4,null,0,null,0,0,paint);

		}
	}


	
	public void onDestroy() 	{
		stopAnimation();		if(tileCache != null) 			tileCache.clearCache();
		if (cacheBitmap != null && ! cacheBitmap.isRecycled())			cacheBitmap.recycle();
		System.gc();	}

	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		mWidth = right - left;
		mHeight = bottom - top;
		// Preparation runs only while not ready. onSizeChanged clears ready, so the next layout
		// rebuilds the cache for the new size and restarts the animation.
		if(! ready)	 	{	if (prepareTiles()) 		 	{
				updateVertices();
				postInvalidate();
				startAnimation();
			}
		} 	
	}


	public void onPause() 	{	pauseAnimation();	}

	public void onResume() 	{		startAnimation();	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Pausing stops shifts against a cache that is about to be rebuilt.
		ready = false;
		pauseAnimation();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public boolean onTouchEvent(MotionEvent event) 	{
		boolean touchConsumed = false;
		// Returning true while ready keeps the rest of the gesture coming to this view; before
		// that, touches pass through.
		if(! ready){touchConsumed = false;}

		else {		gestureDetector.onTouchEvent(event);touchConsumed = true;}
		return touchConsumed;
	}



	public void setOnItemClickListener(AdapterView.OnItemClickListener listener){mOnItemClickListener = listener;
	}
}
