/*
 * Dispatches integer message codes to updates of the widget it was built with. It reads and writes
 * the widget's package-visible fields, such as progress, dirty flags and panel state, and usually
 * ends with postInvalidate. While the widget's ignoreMessages flag is set, every message is
 * dropped. Several codes chain through the widget's own handler: 8 queues 13, 16 schedules 17
 * after 500 ms, 24 queues 7, and 12 posts a PageContentUpdater. Codes 9, 11, 15, 18 and 23 show
 * non-cancelable dialogs with their own OK listeners and mark the library for rebuild, while 10
 * removes the current book and finishes the activity.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.syvorio.wowreader.R;

import org.geometerplus.android.fbreader.ControlPanelManager;
import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.app.core.BookApp;
import org.geometerplus.app.core.TextSearchEngine;
import org.geometerplus.library.Book;
import org.geometerplus.library.Library;
import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.zlibrary.core.application.AppHolder;
import org.geometerplus.zlibrary.core.filesystem.ResourceFile;
import org.geometerplus.zlibrary.ui.android.app.AndroidLibrary;

/**
 * Message handler for message sent by the widget.
 * 
 */
class WidgetMessageHandler extends Handler {
    
    /**
     * The widget whose state every case reads and changes; it is set once in the constructor.
     */
    final  ZLAndroidWidget  widget;
    
    /* 
     * Constructor 
     * 
     * @param widget the widget to handle message for.
     */
    WidgetMessageHandler(ZLAndroidWidget widget) {
        this.widget = widget;
    }
    
    /*
     * Override from Handler.
     */
    
    @Override
    public void handleMessage(Message msg) {
        
        // Returns before the switch, so nothing is updated and no chained message is sent.
        if(widget.ignoreMessages)
        {
            return;
        }
        
        switch (msg.what) {
        case 0: // formatting progress
            
            widget.formatProgress = msg.arg1;
            // arg1 carries the percent formatted and arg2 the total page count. The completion
            // work below runs only when both are set, so a message with 100 and a page count of 0
            // only moves the progress bar.
            if (widget.formatProgress >= 100 && msg.arg2 > 0) {
                Log.v("wowReader.ZLAndroidWidget", "Formatting finished, Total Page number[" + msg.arg2 + "]");
                // When search results are on screen but their result panel is hidden, the search
                // view is sent its own message 6 once pagination finishes.
                if (ControlPanelManager.getInstance().getSearchView() != null &&
                        ControlPanelManager.getInstance().getSearchView().isShown() && 
                        ControlPanelManager.getInstance().getSearchView().getSearchResults() != null &&
                        ControlPanelManager.getInstance().getSearchView().getSearchResults().size() > 0 &&
                        (ControlPanelManager.getInstance().getSearchView().getResultPanel().getVisibility()
                                != View.VISIBLE)) {
                    ControlPanelManager.getInstance().getSearchView().getMessageHandler().sendEmptyMessage(6);
                }
                widget.pageIndicator.setPageCount(msg.arg2);
                // A NullPointerException from the last-page check is logged and swallowed, so the
                // remaining updates still run and lastPage keeps its previous value.
                try {
                    widget.lastPage = widget.isLastPage();
                } catch (final NullPointerException e) {
                    Log.w("wowReader.ZLAndroidWidget", "Got a null pointer exception after formatting page, the last page check may be wrong.");
                    e.printStackTrace();
                }
                
                // The status bar is refreshed only outside full screen.
                if (!widget.isFullScreen()) {
                    widget.updateStatusBar(true);
                }
                
                widget.updateNextChapterMark(true);
                widget.updateChapterButtons(true);
                widget.updatePageNumber(true);
                
                // The page table is rebuilt only while it is on screen, through the widget held by
                // AndroidLibrary, and is then refreshed.
                if (widget.pageTableView != null && widget.pageTableView.isShown()) {
                    ((AndroidLibrary)AndroidLibrary.getInstance()).getWidget().buildPageTable();
                    widget.pageTableView.updatePages();
                    widget.pageTableView.updateCurrentPage();
                    widget.pageTableView.refresh();
                }
                
                BookApp app = (BookApp) AppHolder.getInstance();
                // A book formatted in previousChapter mode is switched back to normal here. The
                // current view gets the page count before chapter switching is cleared; case 22
                // leaves that mode for this case to reset.
                if(app.getChapterMode() == AppHolder.ChapterMode.previousChapter) {
                    app.setChapterMode(AppHolder.ChapterMode.normalChapter);
                    ((TextSearchEngine)AppHolder.getInstance().getCurrentView()).onPagesFormatted(msg.arg2);
                    widget.setChapterSwitching(false);
                }
                
                // "ltb" and "lts" books are reloaded once after formatting
                Book b = app.getCurrentBook();
                if(!FBReader.instance.isReloading() && b != null) {
                    if(b.file.getExtension().equalsIgnoreCase("ltb") || b.file.getExtension().equalsIgnoreCase("lts")) {
                        // The reloading flag is set before reloadBook, so the next formatting
                        // finish does not reload again; case 22 clears the flag when the reload's
                        // chapter load ends, and skips starting formatting in that case.
                        FBReader.instance.setReloading(true);
                        FBReader.instance.reloadBook();
                    }
                }
            }
          
            // Runs on every progress message, not only at completion: an empty title is filled
            // from the last opened book when no book is current or the current book is a
            // ResourceFile.
            if(widget.titleView != null && "".equals(widget.titleView.getText())) {
                BookApp app = (BookApp) BookApp.getInstance();
                Book currentBook = app.getCurrentBook();
                if(currentBook == null || currentBook.file instanceof ResourceFile) {
                    Library.getInstance();
                    Book lastOpenedBook = Library.getLastOpenedBook();
                    if(lastOpenedBook != null && widget.titleView != null)
                        widget.titleView.setText(lastOpenedBook.getTitle());
                    
                    if(lastOpenedBook != null && widget.landscapeTitleView != null)
                        widget.landscapeTitleView.setText(lastOpenedBook.getTitle());
                }
            }
            
            // The progress percent is scaled by 100 for the bar, so 45 becomes 4500.
            widget.progressBar.setSecondaryProgress(widget.formatProgress * 100);
            widget.progressDirty = true;
            widget.postInvalidate();
            
            break;
        case 3: // show control panel
            // The panel is shown only when neither it nor any panel managed by ControlPanelManager
            // is already up.
            if (!widget.isControlPanelShown() && !ControlPanelManager.getInstance().isAnyPanelShown()) {
                widget.controlPanelShown = true; 
                if(widget.controlPanel != null)
                    widget.controlPanel.show(true);
                widget.titleView.setVisibility(View.VISIBLE);
                if (widget.isLandscape() && widget.landscapeTitleView != null) {
                    widget.landscapeTitleView.setVisibility(View.VISIBLE);
                }
                widget.panelDirty = true;
                widget.postInvalidate();
            }
            break;
            
        case 4: // hide control panel
            if(widget.isControlPanelShown()) {
                widget.controlPanelShown = false; 
                widget.titleView.setVisibility(View.GONE);
                if (widget.isLandscape() && widget.landscapeTitleView != null) {
                    widget.landscapeTitleView.setVisibility(View.GONE);
                }
                
                // In full screen the panel hides with false and the page number is left alone;
                // otherwise it hides with true and the page number is refreshed.
                if(widget.isFullScreen()){
                    widget.controlPanel.hide(false);
                }
                else{
                    widget.controlPanel.hide(true);
                    widget.updatePageNumber(true);
                }
                
                widget.panelDirty = true;
                widget.postInvalidate();
            }
            break;
            
        case 5: // show progress bar
            // Cases 5 and 6 act only on a change of state, so a repeated message does nothing;
            // case 6 also requires the bar to exist.
            if (widget.isProgressBarHidden()) {
                widget.progressBarHidden = false;
                
                widget.setProgressBarVisibility(View.VISIBLE);
                widget.updatePageNumber(true);
                widget.progressDirty = true;
                widget.postInvalidate();
            }
            break;
            
        case 6: // hide progress bar
            if (!widget.isProgressBarHidden() && widget.progressBar != null) {
                widget.progressBarHidden = true;
                
                widget.setProgressBarVisibility(View.INVISIBLE);
                widget.progressDirty = true;
                widget.postInvalidate();
            }
            break;
            
        case 7: // refresh
            widget.postInvalidate();
            FBReader.instance.refreshWindow();
            break;
            
        case 8:
            // Ignored while scrolling or animating. Otherwise any pending 13 is replaced by one
            // queued now, which runs after this case returns, so scrolling is restored and the
            // content update done before 13 clears the scroll-pending flag.
            if (widget.scrolling || widget.animating) {
                break;
            }
            
            widget.getMessageHandler().removeMessages(13);
            widget.getMessageHandler().sendEmptyMessage(13);
            
            final boolean lastScrollingState = widget.getLastScrollingState();
            widget.setScrollingEnabled(lastScrollingState);
         
            if(widget.needsContentUpdate) {
                widget.updateContent();
            }
            
            break;
            
        case 13:
            widget.setScrollPending(false);
            // A repaint is requested only if the content update is still marked as needed.
            if(widget.needsContentUpdate) {
                widget.requestRepaint(true);
            }
            
            break;
            
        case 10: // drawing the content failed
            Toast.makeText(FBReader.instance, widget.getResources().getString(R.string.draw_content_exception), Toast.LENGTH_SHORT).show();
            
            BookApp app = (BookApp) BookApp.getInstance();
            if(app.getCurrentBook() != null) {
                // The current book is taken out of the library and a rebuild is flagged before the
                // activity finishes.
                Library.getInstance().removeBook(app.getCurrentBook(), Library.REMOVE_FROM_LIBRARY);
                Library.getInstance().setNeedsRebuild(true);
            }
            
            FBReader.instance.finish();
            break;
            
        case 9: // no space available for loading the book
            // Non-cancelable, so the dialog closes only through its OK button's listener.
            new AlertDialog.Builder(widget.mContext)
            .setTitle(R.string.msg_title_info)
            .setMessage(R.string.book_loading_failed_no_availabe_space)
            .setCancelable(false)
            .setPositiveButton(R.string.btn_ok,
                 new BackPressListener(this))
            .create()      //创建对话框
            .show();
            Library.getInstance().setNeedsRebuild(true);
            break;
            
        case 11: // no memory available for loading the book
            new AlertDialog.Builder(widget.mContext)
            .setTitle(R.string.msg_title_info)
            .setMessage(R.string.book_loading_failed_no_availabe_memory)
            .setCancelable(false)
            .setPositiveButton(R.string.btn_ok,
                 new NoMemoryBackPressListener(this))
            .create()      //创建对话框
            .show();
            Library.getInstance().setNeedsRebuild(true);
            break;
            
        case 12:
            // The updater is posted to the widget's message handler instead of running inside this
            // call.
            WidgetMessageHandler.this.widget.getMessageHandler().post(new PageContentUpdater(WidgetMessageHandler.this));
            break;
            
        case 14:
            FBReader.instance.showHelp();
            break;
            
        case 15: // unsupported book format
            new AlertDialog.Builder(widget.mContext)
            .setTitle(R.string.msg_title_info)
            .setMessage(R.string.open_book_error_format)
            .setCancelable(false)
            .setPositiveButton(R.string.btn_ok,
                 new UnsupportedFormatBackPressListener(this))
            .create()      //创建对话框
            .show();
            Library.getInstance().setNeedsRebuild(true);
            break;
            
        case 16:
            widget.updateContent();
            widget.getMessageHandler().removeMessages(17);
            // Removing any pending 17 first keeps only one pending, so a burst of 16 messages ends
            // the loading state 500 ms after the last one.
            widget.getMessageHandler().sendEmptyMessageDelayed(17, 500);
            break;
            
        case 17:
            // Clears the loading flags, then closes and removes dialog 100, the one shown by case
            // 21; the IllegalArgumentException that Activity.dismissDialog throws when that dialog
            // was never shown is ignored.
            try {
                if (widget.contentLoading) {
                    widget.contentLoading = false;
                }
                
                if (widget.isLoadingShown()) {
                    widget.setLoadingShown(false);
                }
                FBReader.instance.dismissDialog(100); 
                FBReader.instance.removeDialog(100); 
            } catch (final IllegalArgumentException e) {
            }
            break;
            
        case 18: // book file not found
            new AlertDialog.Builder(widget.mContext)
            .setTitle(R.string.msg_title_info)
            .setMessage(R.string.open_book_error_no_file)
            .setCancelable(false)
            .setPositiveButton(R.string.btn_ok,
                 new OpenFileNotFoundBackPressListener(this))
            .create()      //创建对话框
            .show();
            Library.getInstance().setNeedsRebuild(true);
            break;

        case 19: // clock update
            if(widget.timeView != null) {
                Time timeNow = new Time();
                timeNow.setToNow();
                // Zero-padded 24-hour time, so 9:05 shows as 09:05.
                String timeNowStr = String.format("%02d:%02d", timeNow.hour, timeNow.minute);

                widget.timeView.setText(timeNowStr);
                // The next update is scheduled only while timeView exists, so without it the clock
                // chain stops.
                widget.scheduleTimeUpdate();
            }
            
            break;
            
        case 20: // battery level update
            // obj must hold an Integer battery level, which is unboxed for setProgress.
            final Integer level = (Integer) msg.obj;
            widget.batteryView.setProgress(level);
            break;
            
        case 21:
            FBReader.instance.showDialog(100);        
            break;
            
        case 22:
           final BookModel bookModel = ((BookApp) AppHolder.getInstance()).Model;
           if(bookModel == null) {
               Log.e("wowReader.ZLAndroidWidget", "MSG_CHAPTER_LOADING_FINISHED:bookModel is null!!!!!");
               break;
           }
           
           // For a book without chapters both flags are false; otherwise each flag depends on
           // whether the current chapter is the last or the first.
           widget.hasNextChapter = bookModel.isChapterBook() && !bookModel.isLastChapter();
           widget.hasPreviousChapter = bookModel.isChapterBook() && !bookModel.isFirstChapter();
           Log.v("wowReader.ZLAndroidWidget", "MSG_CHAPTER_LOADING_FINISHED[" + FBReader.instance.isReloading() + "][" + widget.hasNextChapter + "][" + widget.hasPreviousChapter + "][" + bookModel.isChapterBook() + "]");
         
           app = (BookApp) AppHolder.getInstance();
           // Outside previousChapter mode, the mode is set to normal and loading dialog 100 is
           // closed here; in that mode, the mode is kept for case 0 to reset.
           if(app.getChapterMode() != AppHolder.ChapterMode.previousChapter) {
               app.setChapterMode(AppHolder.ChapterMode.normalChapter);
               
               try {
                   FBReader.instance.dismissDialog(100); 
                   FBReader.instance.removeDialog(100); 
               } catch (final IllegalArgumentException e) {
               }
           }
            
           // A normal chapter load clears pagesReady and starts page formatting; a load caused by
           // the ltb/lts reload in case 0 only clears the reloading flag.
           if (!FBReader.instance.isReloading()) {
                widget.showNextChapterButton(true);
                widget.pagesReady = false;
                Log.v("wowReader.ZLAndroidWidget", "MSG_CHAPTER_LOADING_FINISHED:start formatting pages!!!");
                PageFormattingTask.start();
           }
           else {
               FBReader.instance.setReloading(false);
           }
           break;
           
        case 23: // book file not found
            // Same message as case 18, but the dialog closes through
            // FileNotFoundBackPressListener.
            new AlertDialog.Builder(widget.mContext)
            .setTitle(R.string.msg_title_info)
            .setMessage(R.string.open_book_error_no_file)
            .setCancelable(false)
            .setPositiveButton(R.string.btn_ok,
                 new FileNotFoundBackPressListener(this))
            .create()      //创建对话框
            .show();
            Library.getInstance().setNeedsRebuild(true);
            break;
            
        case 24:
            widget.postInvalidate();
            // Replaces any pending 7 with one queued now, so the window refresh in case 7 follows
            // this invalidate.
            widget.handler.removeMessages(7); 
            widget.handler.sendEmptyMessage(7);
            break;
            
        case 25: // last page reached
            FBReader.instance.showToast(R.string.last_page);
            break;
            
        default:
            break;
        }
        
        
      
    }
}
