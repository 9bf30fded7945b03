/*
 * Opens the book for a file reference at its position, with no callback. When the book is unknown
 * or its file is gone, it posts a delayed handler message and falls back to the help book.
 */
package org.geometerplus.app.core;

import android.os.Handler;
import org.geometerplus.library.Book;
import org.geometerplus.library.Library;
import org.geometerplus.zlibrary.core.filesystem.BaseFile;
import org.geometerplus.zlibrary.core.filesystem.FileRef;
import org.geometerplus.zlibrary.ui.android.app.AndroidLibrary;

/*package*/ class OpenBookTask implements Runnable {

    final BookApp app;
    final FileRef book;

    OpenBookTask(BookApp app, FileRef book) {
        this.app = app;
        this.book = book;
    }

    @Override
    public void run() {
        Book b = app.findBook(book);
        if (b == null || !b.file.exists()) {
            Handler h = ((AndroidLibrary) AndroidLibrary.getInstance()).getWidget().getHandler();
            final BaseFile file = book.getFile();
            // message 18 when the file is missing, 15 otherwise
            if(file != null && !file.exists()) {
                h.sendEmptyMessageDelayed(18, 50);
            } else {
                h.sendEmptyMessageDelayed(15, 50);
            }
            b = Book.getByFile(Library.getInstance().getHelpBook());
        }
        // The help book is opened whenever it resolves to a non-null Book, without checking that
        // its file exists.
        if (b != null) {
            app.openBookAtPosition(b, null);
        }
    }
};
