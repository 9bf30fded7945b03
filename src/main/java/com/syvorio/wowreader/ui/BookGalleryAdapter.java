/*
 * Supplies a gallery of recently opened books. refresh() takes the recent-book list from the
 * library and rescans storage volumes. getView() builds one TextView per book with its cover below
 * the title, and onItemClick() opens the tapped book in FBReader once a 500 ms animation ends.
 * Covers are looked up by the book file's short name on each volume, with one shared default cover
 * when none is found or decoding fails. The constructor calls refresh() once, and bookCount, and
 * so getCount(), changes only when refresh() runs again.
 */
package com.syvorio.wowreader.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.geometerplus.android.fbreader.FBReader;

import com.syvorio.sysprop.StorageUtils;
import com.syvorio.wowreader.R;
import com.syvorio.wowreader.animation.Rotate3dAnimation;
import com.syvorio.wowreader.drawable.CrossFadeCoverDrawable;
import com.syvorio.wowreader.drawable.FastBitmapDrawable;
import com.syvorio.wowreader.update.ExtStorageInfo;

public class BookGalleryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private static final String TAG = "wowReader.BookGalleryAdapter";
	private final LayoutInflater inflater;
	/**
	 * Decoded once and shared by every cover drawable built here; defaultCoverDrawable is the one
	 * instance shown for all books without a cover.
	 */
	private final Bitmap backgroundBitmap;
	private final Bitmap bridgeBitmap;
	private final Bitmap defaultCoverBitmap;
	private final FastBitmapDrawable defaultCoverDrawable;
	Context mContext;
	org.geometerplus.library.BookList recentRoot;
	int bookCount;
	List books;
	private ArrayList<ExtStorageInfo> volumes = new ArrayList<ExtStorageInfo>();

	/**
	 * Set by onItemClick() so further taps are ignored while a book opens; this class clears it
	 * again only when the tapped item is not a disk file.
	 */
	boolean opening = false;

	public BookGalleryAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		mContext = context;
		backgroundBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.book_bg);
		bridgeBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.book_bridge);
		defaultCoverBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.unknown_cover_90x120);
		this.defaultCoverDrawable = new FastBitmapDrawable(defaultCoverBitmap, null, null, null);
		refresh();
	}
	
	/**
	 * Returns null when no cover file exists, decoding fails or memory runs out, and getView()
	 * then places the default cover instead.
	 */
	private FastBitmapDrawable createCoverDrawable(String bookPath) {

		Bitmap bitmap = null;
		FastBitmapDrawable createdCoverDrawable = null;
		
		try {
			
			String coverPath = findCoverPath(bookPath);
			if( coverPath == null) {
				return createdCoverDrawable;
			}
			
			File coverFile = new File(coverPath);
			if( !coverFile.exists() ) {
				bitmap = null;
			} else 
			{
				try {
					FileInputStream fis = new FileInputStream(coverFile);
					bitmap = BitmapFactory.decodeStream(fis);
					fis.close();
				}catch( Exception e ) {
					bitmap = null;
				}
			}
		}catch(OutOfMemoryError e) {
			
			// On OutOfMemoryError the shared bitmap pool is emptied and garbage collection is
			// requested, and the call returns null rather than retrying the decode.
			Log.e(TAG, "createCoverDrawable:" + e);
			
			try {
				org.geometerplus.zlibrary.ui.android.app.BitmapPool.getInstance().clearAll();
			} catch( Exception e1 ) {
				Log.e(TAG, "Exception happens when try to free all bitmaps");
			}

			System.gc();
			System.gc();
			bitmap = null;
			System.gc();
		}

		if( bitmap != null ) {
			createdCoverDrawable = new FastBitmapDrawable(bitmap, backgroundBitmap, bridgeBitmap, null);
		}

		return createdCoverDrawable;
	}

	/**
	 * Returns the first existing cover across the loaded volumes in their load order, or null if
	 * there is none; for example, volume /mnt/sdcard and short name a.epub give
	 * /mnt/sdcard/wowResource/book/.cover/a.epub.jpg.
	 */
	private String findCoverPath(String bookPath) {
		
		String coverFilePath = null;
		
		for( int i=0; i < volumes.size(); i++ ) {
			coverFilePath = volumes.get(i).path + "/wowResource/book/.cover/" + bookPath + ".jpg";
			
			File coverFile = new File(coverFilePath);
			if( coverFile.exists() ) {
				Log.v(TAG, "get cover path[" + coverFilePath + "]");
				return coverFilePath;
			}
		}
		
		return null;
	}
	
	/**
	 * Rebuilds volumes from the colon-separated list StorageUtils gives; type is 1 for udisk, else
	 * 0, and primary is 1 when the path matches the bind path, ignoring case.
	 */
	private void loadVolumes()
	{
		synchronized( this.volumes )
		{
			volumes.clear();
			
			String volumeInfo = StorageUtils.getVolumeList();
			String [] vols = volumeInfo.split(":");
			try {
				
				for( int i=0; i < vols.length; i++ ) {
					ExtStorageInfo entry = new ExtStorageInfo();
					entry.name = vols[i];
					entry.path = StorageUtils.getPathOf(vols[i]);
					entry.label = StorageUtils.getStateOf(vols[i]);
					String type = StorageUtils.getTypeOf(vols[i]);
					if( "udisk".equalsIgnoreCase(type))
						entry.type = 1;
					else
						entry.type = 0;
					Log.v(TAG, "dev["+i+"]name["+entry.name+"]path["+entry.path+"]state["+entry.label+"]");
					String mainVolumePath = StorageUtils.getBindPath();
					if( entry.path.equalsIgnoreCase(mainVolumePath) )
						entry.primary = 1;
					else
						entry.primary = 0;
					
					// only mounted volumes are searched for covers
					if( "mounted".equalsIgnoreCase(entry.label ) ) {
						this.volumes.add(entry);
					}
				}
			}catch( Exception e ) {
				Log.e(TAG, "Exception happens:" + e);
				// Any failure, such as a volume with a null path, leaves the list empty, so every
				// book then shows the default cover.
				volumes.clear();
			}
		}
	}

	@Override
	public int getCount() {
		return this.bookCount;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = null; 
		
		if (convertView == null) {
			try {
				try {
					view = (TextView)inflater.inflate(R.layout.shelf_book, parent, false);
					// Bottom padding is set to 10 px and the height is cut by 30 px from the
					// inflated layout value.
					view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), 10);
					ViewGroup.LayoutParams params = view.getLayoutParams();
					params.height = params.height - 30;
					view.setLayoutParams(params);
					
					if( position > this.bookCount ) {
						Log.e(TAG, "excpetion !!![" + position + "][" + this.bookCount + "]");
						return view;
					}
					org.geometerplus.library.BookListItem book = (org.geometerplus.library.BookListItem) this.books.get(position);
					
					final BookViewHolder holder = new BookViewHolder();
					holder.titleView = view;
					
					FastBitmapDrawable bd = createCoverDrawable(book.book.file.getShortName());
					if( bd != null ) {
						view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bd);
					}else {
						view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, this.defaultCoverDrawable);
					}
					
					view.setText(book.book.file.getShortName());
					view.setTag(holder);
					
					// The holder keeps a cross-fade drawable that starts from the default cover
					// and has this view as its callback; it is not set on the view here.
					final CrossFadeCoverDrawable dd = new CrossFadeCoverDrawable(this.defaultCoverBitmap, null);
					dd.setCallback(view);
					dd.setCrossFadeEnabled(true);
					holder.coverDrawable = dd;
					
				}catch( OutOfMemoryError e ) {
					Log.e(TAG, "OutOfMemoryError getView:" + e);
					System.gc();
					System.gc();
					System.gc();
				}
			}catch(Exception e) {
				Log.e(TAG, "Exception getView:" + e);
				return view != null ? view : new TextView(mContext);
			}
		} else {
			// Reused views keep their layout and holder, so only the cover and title are replaced;
			// the cover file is looked up and decoded again on each bind.
			final BookViewHolder holder = (BookViewHolder)convertView.getTag();
			view = (TextView)convertView;
			org.geometerplus.library.BookListItem book = (org.geometerplus.library.BookListItem) this.books.get(position);
			FastBitmapDrawable bd = createCoverDrawable(book.book.file.getShortName());
			view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bd != null ? bd : this.defaultCoverDrawable);
			view.setText(book.book.file.getShortName());
			return convertView;
		}
		
		return view;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if (!opening) {
			opening = true;
		} else {
			return;
		}
		final Context context = mContext;
		// The intent gets a file URI and ACTION_VIEW only in the branch below; otherwise FBReader
		// starts from an intent that names just the class.
		final Intent intent = new Intent(context, FBReader.class);
		org.geometerplus.library.Book book = ((org.geometerplus.library.BookListItem) this.books.get(position)).book;
		org.geometerplus.library.Book mLastOpenBook = org.geometerplus.library.Library.getLastOpenedBook();
		org.geometerplus.library.Book book2 = mLastOpenBook;
		final View ll = view;
		final org.geometerplus.zlibrary.core.filesystem.BaseFile f = book.file;
		if (f instanceof org.geometerplus.zlibrary.core.filesystem.DiskFile) {
			final String path = f.getPhysicalFile().getPath();
			if (path != null) {
				final Uri uri = Uri.parse("file://" + path);

				// reopen the file unless it is the book that was opened last
				if (book2 == null || !book2.equals(book) || org.geometerplus.library.Library.getInstance().isOpenPdf()) {
					intent.setData(uri);
					intent.setAction(Intent.ACTION_VIEW);
				}
			}
		} else {
			opening = false;
			return;
		}
		// Built from the tapped view's left edge and height; the activity is launched from
		// onAnimationEnd, so opening waits the full 500 ms.
		final Rotate3dAnimation l = new Rotate3dAnimation(0, 0, 
         		 ll.getLeft(), 
         		((ll.getTop()+ll.getHeight())/2), 
         		-ll.getHeight()/2,
         		true);
		l.setDuration(500);
		l.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				if (context != null) {
					context.startActivity(intent);
				}
			}
		});
		view.startAnimation(l);

	}
	
    private static final int MSG_ANIMATION_FINISHED = 1;
    Handler handler = new SplashDelayHandler(this);

	/**
	 * A null or childless recent list, or a null item list, gives a count of 0; volumes are
	 * reloaded each time, so storage changes affect where covers are searched.
	 */
	public void refresh() {
		this.recentRoot = org.geometerplus.library.Library.getInstance().getRecentBooks(false);
		if( this.recentRoot != null && this.recentRoot.hasChildren() ) {
			this.books = this.recentRoot.items();
			if( this.books != null ) {
				this.bookCount = this.books.size();
				if( this.bookCount < 0 ) {
					this.bookCount = 0;
				}
			} else {
				this.bookCount = 0;
			}
		} else {
			this.bookCount = 0;
		}
		Log.e(TAG, "mRecentBooksCount[" + this.bookCount + "]");

		loadVolumes();
	}

}
