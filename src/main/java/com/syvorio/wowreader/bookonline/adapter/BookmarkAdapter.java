/*
 * Lists downloaded books from BookListItem entries whose book is a NovelItem, showing cover, name,
 * author and last update. Each row's read button looks up the book's download record and starts
 * FBReader on the stored file.
 */
package com.syvorio.wowreader.bookonline.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.NavigationState;
import com.syvorio.wowreader.bookonline.local.DownloadRecord;
import com.syvorio.wowreader.bookonline.local.LocalDataManager;
import com.syvorio.wowreader.bookonline.online.NovelItem;
import com.syvorio.wowreader.bookonline.util.AppConfig;
import com.syvorio.wowreader.bookonline.view.BookmarkPageView;
import com.syvorio.wowreader.bookonline.view.LevelView;

import java.io.File;

import org.geometerplus.android.fbreader.FBReader;

/**
 * Bookmark adapter on top of BaseBookAdapter. The context must be a BookOnlineActivity, because
 * the base constructor casts it. Each row's read button opens the downloaded file in the reader,
 * which returns to the position it keeps for that book.
 */
public class BookmarkAdapter extends BaseBookAdapter {

	private final static String TAG = "BookmarkViewAdapter";
	private static final String WOWREADER_ACTION = "com.syvorio.action.OPEN_BOOK";
	private static final String TEXT_TYPE = "text/*";

	
	public BookmarkAdapter(Context context, BookmarkPageView pageView) {
		super(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		// Without a recycled row the layout is inflated and its views cached in a holder; the
		// button label is set only here, since a recycled row keeps it.
		if (v == null) {
			v = LayoutInflater.from(activity).inflate(R.layout.bookonline_local_downloaded_book_list_item, null);
			holder = new ViewHolder();
			holder.cover = (ImageView) v.findViewById(R.id.book_cover);
			holder.title = (TextView) v.findViewById(R.id.book_title);
			holder.size = (TextView) v.findViewById(R.id.book_size);
			holder.author = (TextView) v.findViewById(R.id.book_author);
			holder.openButton = (Button) v.findViewById(R.id.open_book);
			holder.openButton.setText(activity.getString(R.string.downloaded_btn_read));
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		final BookListItem item = (BookListItem) getItem(position);
		NovelItem book = (NovelItem) item.getBook();
		holder.cover.setImageDrawable(item.icon == null ? NavigationState.getCategoryCover("book") : item.icon);
		holder.title.setText(book.getName());
		// Whitespace-only authors count as missing, while the last update is only checked for null
		// or empty.
		boolean noAuthor = book.getAuthor2() == null || "".equals(book.getAuthor2().trim());
		holder.author.setText(noAuthor ? activity.getString(R.string.book_author_anonymous) : book.getAuthor2());
		boolean noUpdate = book.getLastUpdate() == null || "".equals(book.getLastUpdate());
		holder.size.setText(noUpdate ? activity.getString(R.string.book_size_unknow) : book.getLastUpdate());
		// A fresh listener is attached on every bind, so a recycled row opens the item it shows
		// now, not the one it was made for.
		holder.openButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openBookmark(item);
			}
		});
		return v;
	}

	/**
	 * A book whose download record is gone opens nothing.
	 */
	void openBookmark(BookListItem item) {
		// Looks up by the "book" type and the item id; the record supplies the stored file name.
		DownloadRecord record = LocalDataManager.getInstance().getRecord("book", item.getId());
		if (record == null) {
			return;
		}
		Intent intent = new Intent(activity, FBReader.class);
		// CLEAR_TOP closes any activities above an FBReader already in the task instead of
		// stacking another one on them.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction(WOWREADER_ACTION);
		intent.setDataAndType(Uri.fromFile(new File(AppConfig.getResourceFilePath("book", record.getFileName()))), TEXT_TYPE);
		// The library's open mode is set to 2 before the start, as OpenLocalBookListener also
		// does.
		org.geometerplus.library.Library.getInstance().setOpenMode(2);
		// No catch wraps this call, so a failed start propagates out of the click.
		activity.startActivity(intent);
	}

	static class ViewHolder {
    	TextView title;
    	TextView size;
    	TextView author;
    	ImageView cover;
    	Button openButton;
    	LevelView level;
    	ImageView divider;
    }
}
