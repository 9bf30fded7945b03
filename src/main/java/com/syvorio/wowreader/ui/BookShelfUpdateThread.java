package com.syvorio.wowreader.ui;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Applies the same flag to shelf books and to other books, off the UI thread.
 */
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

		LinkedList<org.geometerplus.a.b.o> books,tmpBooks;
		Iterator<org.geometerplus.a.b.o> iter;
		books = activity.shelfView.getBookList().getBooks();
		iter = books.iterator();
		
		org.geometerplus.a.b.o book;
		// Walks the lists in place; changing them from another thread meanwhile makes the iterator
		// throw.
		while (iter.hasNext())
		{
			book = (org.geometerplus.a.b.o)iter.next();
			book.aE(enable);
		}
		
		tmpBooks = activity.shelfView.getOtherBooks();
		iter = tmpBooks.iterator();
		while (iter.hasNext())
		{
			book = (org.geometerplus.a.b.o)iter.next();
			book.aE(enable);
		}
		
		activity.mHandler.sendEmptyMessage(302);
		activity.syncing = true;
	}

}
