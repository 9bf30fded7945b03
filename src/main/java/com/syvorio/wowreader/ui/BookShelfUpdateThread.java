/*
 * On a worker thread, sets the selected flag of every book to the given value, both in the shelf
 * adapter's list and in the shelf view's own list. It then posts message 302 to the activity's
 * handler and sets syncing to true.
 */
package com.syvorio.wowreader.ui;

import java.util.Iterator;
import java.util.LinkedList;

class BookShelfUpdateThread  extends Thread{
	final MovableBookShelvesActivity activity;
	final boolean enable;
	
	BookShelfUpdateThread(MovableBookShelvesActivity act, boolean value)
	{
		super();
		activity = act;
		enable = value;
	}
	
	@Override
	public void run() {

		LinkedList<org.geometerplus.library.Book> books,tmpBooks;
		Iterator<org.geometerplus.library.Book> iter;
		books = activity.shelfView.getBookAdapter().getBooks();
		iter = books.iterator();
		
		org.geometerplus.library.Book book;
		while (iter.hasNext())
		{
			book = (org.geometerplus.library.Book)iter.next();
			book.setSelected(enable);
		}
		
		tmpBooks = activity.shelfView.getBookList();
		iter = tmpBooks.iterator();
		while (iter.hasNext())
		{
			book = (org.geometerplus.library.Book)iter.next();
			book.setSelected(enable);
		}
		
		activity.mHandler.sendEmptyMessage(302);
		activity.syncing = true;
	}

}
