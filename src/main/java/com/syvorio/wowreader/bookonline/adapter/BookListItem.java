/*
 * Wraps a BookItem for the adapters: id, type and icon path come from the book, and the icon is
 * looked up from the book's status. Read progress is written into the book itself, while
 * setProgress only keeps a local value that starts at -1.
 */
package com.syvorio.wowreader.bookonline.adapter;

import android.graphics.drawable.Drawable;

import com.syvorio.wowreader.bookonline.online.DataItemBase;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

public class BookListItem implements ListItem {

    com.syvorio.wowreader.bookonline.data.BookItem book;
    /**
     * Stays null until loadIcon finds a drawable; the adapters then draw a category cover instead.
     */
    Drawable icon = null;
    Drawable selectedIcon = null;
    int progress = -1;
    private boolean selected = false;

    public BookListItem(com.syvorio.wowreader.bookonline.data.BookItem book) {
	this.book = book;
    }

    public void setSelected(boolean selected) {
	this.selected = selected;
    }

    public String getType() {
	return book.getType();
    }

    public void setProgress(int progress) {
	this.progress = progress;
    }

    /**
     * Read progress is stored as the book's star value. The book must be a DataItemBase, or the
     * cast throws.
     */
    @Override
    public void setReadProgress(int progress) {
	((DataItemBase) book).setStar(progress);
    }

    public Drawable getIcon() {
	return icon;
    }

    @Override
    public String getId() {
	return book.getId();
    }

    @Override
    public void loadIcon() {
	// A null lookup keeps whatever icon was set before, so a failed lookup never clears a loaded
	// icon.
	Drawable drawable = ResourceHelper.getDrawable(book.getStatus());
	if (drawable != null) {
	    icon = drawable;
	}
    }

    @Override
    public void recycle() {

    }

    @Override
    public String getSubtitle() {
	return "";
    }

    public boolean isSelected() {
	return selected;
    }

    public int getProgress() {
	return progress;
    }

    public com.syvorio.wowreader.bookonline.data.BookItem getBook() {
	return book;
    }

    public Drawable getSelectedIcon() {
	return selectedIcon;
    }

    @Override
    public String getIconPath() {
	// This is the same status string that loadIcon uses to find the drawable.
	return book.getStatus();
    }
}
