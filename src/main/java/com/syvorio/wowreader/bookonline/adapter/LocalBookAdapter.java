/*
 * Binds downloaded books, held as BookListItem entries with a NovelItem book, to rows with cover,
 * name, author, a size line and a read button. The button gets an OpenLocalBookListener that
 * starts FBReader on the downloaded file. Rows whose chapter count is 2 show a word count after
 * the author and the last chapter title as size. Binding failures are printed and give a null row.
 */
package com.syvorio.wowreader.bookonline.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.NavigationState;
import com.syvorio.wowreader.bookonline.online.NovelItem;
import com.syvorio.wowreader.bookonline.common.ThousandsFormatter;

public class LocalBookAdapter extends BaseBookAdapter {

	private final static String TAG = "wowSearch:LocalBookViewAdapter";
	private static final String WOWREADER_ACTION = "com.syvorio.action.OPEN_BOOK";
	private static final String TEXT_TYPE = "text/*";

	
	public LocalBookAdapter(Context context) {
		super(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		ViewHolder holder = null;
		try {
			// A new row is inflated only when none is recycled; the read label is set once here
			// and kept by recycled rows.
			if(convertView == null) {
				v = LayoutInflater.from(activity).inflate(R.layout.bookonline_local_downloaded_book_list_item, null);
				holder = new ViewHolder();
				holder.cover = (ImageView)v.findViewById(R.id.book_cover);
				holder.title = (TextView)v.findViewById(R.id.book_title);
				holder.size = (TextView)v.findViewById(R.id.book_size);
				holder.author = (TextView)v.findViewById(R.id.book_author);
				holder.openButton = (Button)v.findViewById(R.id.open_book);
				holder.openButton.setText(activity.getString(R.string.downloaded_btn_read));
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder)v.getTag();
			}
			
			BookListItem item = (BookListItem)this.getItem(position);
		      // Null or whitespace-only authors count as missing.
		      boolean noAuthor = (((NovelItem) item.getBook()).getAuthor2() == null
		  		    || "".equals(((NovelItem) item.getBook()).getAuthor2().trim())) ? true : false;
		      
		      boolean isNovel = (((NovelItem) item.getBook()).getChapterCount() != 2) ? false : true;
		      
		      if (item.icon == null) {
			  holder.cover.setImageDrawable(NavigationState
				  .getCategoryCover("book"));
		      } else {
			  holder.cover.setImageDrawable(item.icon);
		      }

		      holder.title.setText(item.book.getName());
	
		      // This first size text is always replaced by one of the two branches below.
		      if (item.book.getLastUpdate() != null && !"".equals(item.book.getLastUpdate())) {
				    holder.size.setText(item.book.getLastUpdate());
				} else {
				    holder.size.setText(activity.getString((R.string.unknow_size)));
				}
		      
		      if (!noAuthor) {
			  holder.author.setText(((NovelItem) item.getBook()).getAuthor2());
		      } else {
			  holder.author.setText(R.string.book_author_anonymous);
		      }
		      // The final size text is the last update or book_size_unknow outside the
		      // chapter-count-2 case, and the last chapter title otherwise.
		      if (!isNovel) {
			  if (item.book.getLastUpdate() != null && !"".equals(item.book.getLastUpdate())) {
			      holder.size.setText(item.book.getLastUpdate());
			  } else {
			      holder.size.setText(R.string.book_size_unknow);
			  }
		      } else {
			  // The word count is formatted by ThousandsFormatter into the bookonline_words string
			  // and put in parentheses after the author or the anonymous string.
			  if (!noAuthor) {
			      holder.author.setText(((NovelItem) item.getBook()).getAuthor2()
				      + "("
				      + activity.getString(
					      R.string.bookonline_words,
					      ThousandsFormatter.format(((NovelItem) item.getBook()).getWordCount2())) + ")");
			  } else {
			      holder.author.setText(activity.getString(R.string.book_author_anonymous)
				      + "("
				      + activity.getString(
					      R.string.bookonline_words,
					      ThousandsFormatter.format(((NovelItem) item.getBook()).getWordCount2())) + ")");
			  }
			  holder.size.setText(((NovelItem) item.getBook()).getLastChapterTitle());
		      }

			// A new listener per bind holds this row's current item, so a recycled row opens the
			// right book.
			holder.openButton.setOnClickListener(new OpenLocalBookListener(this, item));

		} catch(Exception e) {
          e.printStackTrace();
          // Any exception, such as a cast failure on an item, ends up here.
          v = null;
        } 
        return v;
	}

	static class ViewHolder {
    	TextView title;
    	TextView size;
    	TextView author;
    	ImageView cover;
    	Button openButton;
    }

}
