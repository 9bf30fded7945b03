/*
 * Uses the same row binding as the plain book list, but with grey author and size text and an
 * option to fill the title from the book's author field parsed as HTML. Rows whose chapter count
 * is 2 get a word count on the author line and the last chapter title as size. Binding errors are
 * printed and yield a null row.
 */
package com.syvorio.wowreader.bookonline.adapter;

import android.content.Context;
import android.text.Html;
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
import com.syvorio.wowreader.bookonline.view.LevelView;

public class ColoredBookListAdapter extends BaseBookAdapter {
    
    private int listOffset;
    private boolean showHtml = false;

    public ColoredBookListAdapter(Context context) {
	super(context);
    }

    public ColoredBookListAdapter(Context context, boolean showHtml)
    {
        this(context);
        this.showHtml = showHtml;
    }
    
    public void setListOffset(int listOffset)
    {
	this.listOffset = listOffset;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

	View v = null;
	ViewHolder holder = null;
	try {
	    if (convertView == null) {
		v = LayoutInflater.from(activity).inflate(R.layout.bookonline_booklist_item, null);
		holder = new ViewHolder();
		holder.cover = (ImageView) v.findViewById(R.id.book_cover);
		holder.title = (TextView) v.findViewById(R.id.book_title);
		holder.author = (TextView) v.findViewById(R.id.book_author);
		// Opaque grey, set only when inflating; recycled rows keep it because nothing later
		// changes the colour.
		holder.author.setTextColor(0xff989898);
		holder.size = (TextView) v.findViewById(R.id.book_size);
		holder.size.setTextColor(0xff989898);
		v.setTag(holder);
	    } else {
		v = convertView;
		holder = (ViewHolder) v.getTag();
	    }

	    BookListItem item = (BookListItem) this.getItem(position);
	    
		    // A null or whitespace-only author shows the anonymous string, either alone or with
		    // the word count.
		    boolean noAuthor = (((NovelItem) item.getBook()).getAuthor2() == null
			    || "".equals(((NovelItem) item.getBook()).getAuthor2().trim())) ? true : false;

		    boolean isNovel = (((NovelItem) item.getBook()).getChapterCount() != 2) ? false : true;

		    if (item.icon == null) {
			holder.cover.setImageDrawable(NavigationState
				.getCategoryCover("book"));
		    } else {
			holder.cover.setImageDrawable(item.icon);
		    }

		    // With showHtml the title text is the author field run through Html.fromHtml, so
		    // markup in it is rendered rather than shown.
		    if (!showHtml) {
			holder.title.setText(item.book.getName());
		    } else {
			holder.title.setText(Html.fromHtml(item.book.getAuthor()));
		    }

		    if (!noAuthor) {
			holder.author.setText(((NovelItem) item.getBook()).getAuthor2());
		    } else {
			holder.author.setText(R.string.book_author_anonymous);
		    }
		    if (!isNovel) {
			// Outside the chapter-count-2 case, size shows the last update, or the unknown-size
			// string when it is null or empty.
			if (item.book.getLastUpdate() != null && !"".equals(item.book.getLastUpdate())) {
			    holder.size.setText(item.book.getLastUpdate());
			} else {
			    holder.size.setText(R.string.book_size_unknow);
			}
		    } else {
			// The word count goes through ThousandsFormatter and the bookonline_words format
			// string, then is wrapped in parentheses after the author.
			if (!noAuthor) {
			    holder.author.setText(((NovelItem) item.getBook()).getAuthor2()
				    + "("
				    + activity.getString(
					    R.string.bookonline_words,
					    ThousandsFormatter.format(((NovelItem) item.getBook())
						    .getWordCount2())) + ")");
			} else {
			    holder.author.setText(activity.getString(R.string.book_author_anonymous)
				    + "("
				    + activity.getString(
					    R.string.bookonline_words,
					    ThousandsFormatter.format(((NovelItem) item.getBook())
						    .getWordCount2())) + ")");
			}
			holder.size.setText(((NovelItem) item.getBook()).getLastChapterTitle());
		    }
		 
		}
		 catch (Exception e) {
		    e.printStackTrace();
		    // A null return covers any failure in binding, including casts of items that are not
		    // BookListItem with a NovelItem book.
		    v = null;
		}
		return v;
    }

    static class ViewHolder {
	TextView title;
	TextView size;
	TextView detail;
	TextView author;
	ImageView cover;
	Button actionButton;
	LevelView level;
	ImageView divider;
    }

}
