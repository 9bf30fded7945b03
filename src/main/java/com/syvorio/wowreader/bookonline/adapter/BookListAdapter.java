/*
 * Builds each row of a book list from BookListItem entries whose book is a NovelItem: cover, name,
 * author, and a size line. The size line shows either the last update, or the last chapter title
 * with a word count appended to the author. Any failure while binding is printed and the row comes
 * back as null.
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
import com.syvorio.wowreader.bookonline.view.LevelView;

public class BookListAdapter extends BaseBookAdapter {

    public BookListAdapter(Context context) {
	super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	View v = null;
	ViewHolder holder = null;
	try {
	    // Child views are inflated and cached in a ViewHolder only when there is no recycled row;
	    // a recycled row brings its holder back through the tag.
	    if (convertView == null) {
		v = LayoutInflater.from(activity).inflate(R.layout.bookonline_booklist_item, null);
		holder = new ViewHolder();
		holder.cover = (ImageView) v.findViewById(R.id.book_cover);
		holder.title = (TextView) v.findViewById(R.id.book_title);
		holder.author = (TextView) v.findViewById(R.id.book_author);
		holder.size = (TextView) v.findViewById(R.id.book_size);
		v.setTag(holder);
	    } else {
		v = convertView;
		holder = (ViewHolder) v.getTag();
	    }

	    BookListItem item = (BookListItem) this.getItem(position);
	    // An author that is null or only whitespace counts as missing and shows the
	    // anonymous-author string.
	    boolean noAuthor = (((NovelItem) item.getBook()).getAuthor2() == null
		    || "".equals(((NovelItem) item.getBook()).getAuthor2().trim())) ? true : false;

	    // Only a chapter count of exactly 2 takes the second branch below, which adds the word
	    // count to the author line and shows the last chapter title as size.
	    boolean isNovel = (((NovelItem) item.getBook()).getChapterCount() != 2) ? false : true;

	    if (item.icon == null) {
		holder.cover.setImageDrawable(NavigationState
			.getCategoryCover("book"));
	    } else {
		holder.cover.setImageDrawable(item.icon);
	    }

	    holder.title.setText(item.getBook().getName());
	    if (!noAuthor) {
		holder.author.setText(((NovelItem) item.getBook()).getAuthor2());
	    } else {
		holder.author.setText(R.string.book_author_anonymous);
	    }
	    if (!isNovel) {
		// A null or empty last update falls back to the unknown-size string.
		if (item.book.getLastUpdate() != null && !"".equals(item.book.getLastUpdate())) {
		    holder.size.setText(item.book.getLastUpdate());
		} else {
		    holder.size.setText(R.string.book_size_unknow);
		}
	    } else {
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

	} catch (Exception e) {
	    e.printStackTrace();
	    // Any exception leads here, including a ClassCastException from an item that is not a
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
