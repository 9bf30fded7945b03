/*
 * Supplies page width, height and spacing from the first element of the pair stored at bookIndex
 * in app.bookIndexes.
 */
package org.geometerplus.app.core;

import com.syvorio.wowreader.update.Pair;
import org.geometerplus.zlibrary.view.metrics.BaseMetrics;

/*package*/ class PageMetrics extends BaseMetrics {

    final BookApp app;
    final int bookIndex;
    Pair book;

    PageMetrics(BookApp app, int bookIndex) {
        this.app = app;
        this.bookIndex = bookIndex;
        // The pair is looked up once here, so a later change at that index in bookIndexes is not
        // seen.
        this.book = app.bookIndexes.get(bookIndex);
    }

    @Override
    public int getWidth() {
        return book.getFirst().width;
    }

    @Override
    public int getHeight() {
        return book.getFirst().height;
    }

    @Override
    public int getSpacing() {
        return book.getFirst().spacing;
    }
};
