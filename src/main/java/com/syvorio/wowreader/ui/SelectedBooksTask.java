/*
 * Background thread that removes each book marked selected in the listener's pendingBooks list
 * through the library, then posts message 514 to the owning activity's handler after the loop
 * ends.
 */
package com.syvorio.wowreader.ui;

import java.util.LinkedList;

class SelectedBooksTask extends Thread {
    final MovableBookShelvesActivity.DeleteConfirmListener bookSelection;

    SelectedBooksTask(MovableBookShelvesActivity.DeleteConfirmListener listener) {
        super();
        this.bookSelection = listener;
    }

    @Override
    public void run() {
        for (org.geometerplus.library.Book book : (LinkedList<org.geometerplus.library.Book>) bookSelection.pendingBooks) {
            if (book.isSelected()) {
                org.geometerplus.library.Library.getInstance().removeBook(book, 3);
            }
        }
        bookSelection.owner.mHandler.sendEmptyMessage(514);
    }
}
