/*
 * Runs at startup to choose a book and open it. It tries the book at app.bookPath, or the last
 * opened book when no path was given. If neither yields a book whose file exists, it posts a
 * delayed message to the widget handler and falls back to the help book.
 */
package org.geometerplus.app.core;

import android.os.Handler;
import android.util.Log;
import org.geometerplus.library.Book;
import org.geometerplus.library.Library;
import org.geometerplus.zlibrary.core.filesystem.BaseFile;
import org.geometerplus.zlibrary.core.filesystem.FileRef;
import org.geometerplus.zlibrary.ui.android.app.AndroidLibrary;

/*package*/ class InitAppTask implements Runnable {

    final BookApp app;

    InitAppTask(BookApp app) {
        this.app = app;
    }

    @Override
    public void run() {
        // Only when no path was given may the last opened book replace a failed lookup.
        boolean isLastBook = app.bookPath == null;
        final FileRef bFile = FileRef.fromPath(app.bookPath);
        Book book = app.findBook(bFile);
        if (book == null && isLastBook) {
            book = Library.getInstance().getLastOpenedBook();
        }
        if (book == null || !book.file.exists()) {

            Handler h = ((AndroidLibrary) AndroidLibrary.getInstance()).getWidget().getHandler();
            final BaseFile file = bFile.getFile();
            // message 18 when the file is missing, 15 otherwise
            if(file != null && !file.exists()) {
                h.sendEmptyMessageDelayed(18, 50);
            } else {
                h.sendEmptyMessageDelayed(15, 50);
            }
            book = Book.getByFile(Library.getInstance().getHelpBook());
        }
        // This is checked again because the help book may also be absent or missing on disk. A
        // NullPointerException thrown while opening is logged and not rethrown.
        if (book != null && book.file.exists()) {
            try {
                app.openBook(book, null);
            } catch (NullPointerException e) {
                Log.w("wowReader.FBReaderApp", "Got a null pointer exception after initializing the application.");
                e.printStackTrace();
            }
        }
    }
};
