/*
 * Returns from the PDF reader to the bookshelf screen: clears the page background, sets the
 * library open mode, flags the shelf animation, finishes the reader activity and starts the shelf
 * activity.
 */
package com.googlecode.ixmedor;

import android.content.Intent;
import android.view.View;

import com.syvorio.wowreader.ui.MovableBookShelvesActivity;
import com.syvorio.wowreader.ui.PageBackgroundDrawer;

class LibraryButtonClickListener implements View.OnClickListener {
    final PageTopToolControls toolControls;
    LibraryButtonClickListener(PageTopToolControls toolControls) {
        this.toolControls = toolControls;

    }
    public void onClick(View view) {
        PageBackgroundDrawer.getInstance(toolControls.mContext).drawBackground(null);
        org.geometerplus.library.Library.getInstance().setOpenMode(4);
        MovableBookShelvesActivity.setAnimationPending(true);
        toolControls.pdfActivity.finish();
        Intent mainIntent = new Intent(toolControls.mContext,
                MovableBookShelvesActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing shelf activity in the task and closes the
        // activities above it instead of stacking a new one.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        toolControls.mContext.startActivity(mainIntent);
    }
}
