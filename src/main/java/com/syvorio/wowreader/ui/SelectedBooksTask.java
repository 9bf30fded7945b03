package com.syvorio.wowreader.ui;

import java.util.LinkedList;

/**
 * Runs on its own thread over pendingBooks and calls a(book, 3) for each selected book. The list
 * must not change meanwhile, or the LinkedList iterator throws.
 */
class SelectedBooksTask extends Thread {
    final MovableBookShelvesActivity.DeleteConfirmListener bookSelection;

    SelectedBooksTask(MovableBookShelvesActivity.DeleteConfirmListener listener) {
        super();
        this.bookSelection = listener;
    }

    @Override
    public void run() {
        for (org.geometerplus.a.b.o book : (LinkedList<org.geometerplus.a.b.o>) bookSelection.pendingBooks) {
            if (book.isSelected()) {
                org.geometerplus.library.Library.getInstance().removeBook(book, 3);
            }
        }
        bookSelection.owner.mHandler.sendEmptyMessage(514);
    }
}
