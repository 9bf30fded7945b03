/*
 * Shows details of one book file named in the launching intent and lets the user open it in a
 * reader or copy it into the library folder. onCreate reads the path and target name from the
 * extras, onStart queues MSG_INIT_BOOK_INFO on mHandler, and initBookInfo binds BookService and
 * fills the cover, metadata and file rows. Import goes through importBookFile, which resolves a
 * destination, may block on copyLock while an overwrite question is answered, copies the bytes,
 * registers the copy with BookService and reports the outcome as a message to mHandler. The
 * package-visible fields bookPaths, booksScanned and skipExistingFiles carry state between
 * scanning, the overwrite question and the copy.
 */
package com.syvorio.wowreader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;
import com.syvorio.wowreader.service.BookService;
import com.googlecode.ixmedor.PDFViewerActivity;
import com.solvefen.ActivityStats;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.geometerplus.android.fbreader.FBReader;

public class ReadAndImportActivity extends Activity {
    private static final String						TAG					                            = "wowReader.ReadAndImportActivity";
    /**
     * Chunk size in bytes for copyFile's read/write loop; a larger file just takes more
     * iterations.
     */
    private static final int						OPERATION_BUFFER_SIZE				            = 4096;

    /**
     * Intent extra keys: CURRENT_BOOK_PATH_KEY holds the source file path and
     * CURRENT_BOOK_NAME_KEY the file name to import under; initFromIntent reads both.
     */
    public static final String                      CURRENT_BOOK_PATH_KEY                           = "CurrentBookPath";
    public static final String                      CURRENT_BOOK_NAME_KEY                           = "CurrentDestFileName";
    public static final String                      HIDE_OPEN_BUTTON_KEY                            = "hideOpenButton";

    /**
     * Compared without case against the result of getFileExtension; these three are the only types
     * isSupportedBook accepts.
     */
    private static final String                     EPUB_EXTENSION                                  = "epub";

    private static final String                     TXT_EXTENSION                                   = "txt";

    private static final String                     PDF_EXTENSION                                   = "pdf";


    private static final boolean                     ENABLE_EXTENDED_FILE_INFO                      = false;

    /**
     * What codes posted to mHandler; importBookFile and confirmOverwrite report progress only
     * through these messages rather than touching views directly.
     */
    private static final int                        MSG_INIT_BOOK_INFO                                = 0;
    private static final int                        MSG_READ_BOOK_FILE                                = 1;
    private static final int                        MSG_IMPORT_SINGLE_BOOK_FILE_DONE                  = 2;
    private static final int                        MSG_IMPORT_BOOK_FILE_IN_DIRECTORY_DONE            = 3;
    private static final int                        MSG_IMPORT_SAME_FILE_CONFIRM                      = 4;
    private static final int                        MSG_IMPORT_NONE                                   = 5;
    private static final int                        MSG_IMPORT_FILE_IN_BOOK_FOLDER                    = 6;
    private static final int                        MSG_INIT_BOOKS_IN_BOOK_DIRECTORY                  = 7;

    private static final int                        OP_IMPORT_SINGLE_BOOK_FILE                        = 0;

    private static final String                     WOWBOOK_ACTION                                    = "com.syvorio.action.OPEN_BOOK";

    /**
     * Id passed to onCreateDialog for the indeterminate import progress dialog.
     */
    private static final int                        DIALOG_IMPORT_KEY                                 = 0;

    private static final int                        CANCEL_IMPORTING_BOOKS_CODE                       = 0xFFFFFF9B;



    final private org.geometerplus.zlibrary.core.resources.TextResource resources = org.geometerplus.zlibrary.core.resources.TextResource.getResource("bookInfo");

    PowerManager.WakeLock							wakeLock;

    BookService										bookService;
    /**
     * Monitor that confirmOverwrite waits on while the overwrite question is open; the import
     * stays blocked until some code calls notify on it.
     */
    final Object 									copyLock = new Object();
    /**
     * Library-side handle for bookPath, built in initFromIntent; openBook, initBookInfo and
     * onActivityResult all look the book up through it.
     */
    private org.geometerplus.zlibrary.core.filesystem.BaseFile 		bookFile;
    /**
     * Filled in initBookInfo and read by showCover; null means no cover is drawn.
     */
    private org.geometerplus.zlibrary.core.image.ImageData 		coverImage;

    private String									bookPath					                    = null;
    /**
     * Source file and target name from the intent; importBookFile returns early if sourceFile is
     * null or destFileName is empty.
     */
    File sourceFile = null;
    String destFileName                                                                                                                                         = null;

    /**
     * Only when true does resolveImportPath search bookPaths; initBookInfo resets it to false and
     * clears the list.
     */
    boolean                                         booksScanned                                                                                                = false;


    /**
     * Read by importBookFile right after confirmOverwrite returns: when true and the destination
     * exists, the copy is skipped and MSG_IMPORT_NONE is sent.
     */
    boolean                                         skipExistingFiles                                                                                           = false;
    /**
     * Raw list of absolute path strings gathered by scanBookFiles; resolveImportPath casts each
     * entry back to String.
     */
    ArrayList                                       bookPaths   = new ArrayList();



    private Toast									toast						                        = null;
    private Button									readButton					                        = null;
    private Button									importButton				                        = null;

    /**
     * Passed to bindService in initBookInfo and to unbindService in onDestroy; both calls need
     * this same instance.
     */
    private ServiceConnection	        			serviceConnection			                        = new ReadAndImportServiceConnection(this);

    Handler											mHandler				        = new ReadAndImportHandler(this);

    boolean                                         quitRequested                                                                                                = false;

    /**
     * Holds bindService's result so onDestroy unbinds only a connection that was actually made.
     */
    private boolean                                 serviceBound                                    = false;


    /**
     * Requires initBookInfo to have run first, since toast is created there and is null before;
     * one Toast instance is reused for every message.
     */
    final void showToast(String message) {
        toast.setText(message);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Same as showToast, but the text is resolved from a string resource id.
     */
    void showToastResource(int messageId) {
        String message = getText(messageId).toString();
        toast.setText(message);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Reuses the location of an already scanned book whose file name matches without regard to
     * case, so the import targets that existing file; otherwise the target sits directly in the
     * library folder. Example: with bookPaths holding /sdcard/Books/Tale.EPUB and importFileName
     * tale.epub, the result is /sdcard/Books/Tale.EPUB.
     */
    private String resolveImportPath(String importFileName) {
        if (booksScanned && bookPaths.size() > 0) {
            int i = 0;
            for (i = 0; i < bookPaths.size(); i++) {
                String bfileName = "";
                String bpath = (String)bookPaths.get(i);
                // A path without '/' leaves bfileName empty, which matches only an empty import
                // name.
                int bsepIndex = bpath.lastIndexOf('/');
                if (bsepIndex != -1) {
                    bfileName = bpath.substring(bsepIndex + 1).toLowerCase().intern();
                }
                if (bfileName.equalsIgnoreCase(importFileName)) {
                    return bpath;
                }
            }

        }
        // Fallback when no scan has run or no scanned name matched.
        String ret = org.geometerplus.app.AppPaths.getLibraryPath() + "/" + importFileName;

        return ret;
    }

    /**
     * Chooses the single-file or whole-folder wording by importOpType, then flags the library for
     * a rebuild; the flag is set as soon as the dialog is shown, not when it is closed.
     */
    void showImportInfoDialog(int importOpType) {
        String message = "";
        if (importOpType == OP_IMPORT_SINGLE_BOOK_FILE) {
            message = getString(R.string.dialog_import_book_in_bookdir_info, destFileName);
        } else {
            message = getString(R.string.dialog_import_all_books_in_bookdir_info, destFileName);
        }
        new AlertDialog.Builder(this).setTitle(R.string.msg_title_info).setMessage(message).setPositiveButton(R.string.dialog_yes, new NoOpDialogClickListener(this)).show();

        org.geometerplus.library.Library.getInstance().setNeedsRebuild(true);
    }

    private Button findButton(int id) {
        return (Button) findViewById(id);
    }

    /**
     * A null or empty value hides the whole row so absent metadata leaves no blank label; the
     * label text is the bookInfo resource child named by key.
     */
    private void setBookInfoRow(int rowId, String key, CharSequence value) {
        final LinearLayout row = (LinearLayout) findViewById(rowId);
        if ((value == null) || (value.length() == 0)) {
            row.setVisibility(View.GONE);
        } else {
            row.setVisibility(View.VISIBLE);
            ((TextView) row.findViewById(R.id.book_info_key)).setText(resources.getChild(key).getValue());
            ((TextView) row.findViewById(R.id.book_info_value)).setText(value);
        }
    }

    /**
     * Only when destFile already exists: asks mHandler to show the overwrite dialog, then blocks
     * the calling thread on copyLock until something notifies it. Because the dialog is raised by
     * a message to mHandler, calling this on mHandler's own thread would block before the dialog
     * could appear. When the file is absent it returns at once.
     */
    private void confirmOverwrite(File sourceFile, File destFile, String destFileName) {
        if (destFile.exists()) {
            // Drops any confirm request still queued so only one question is raised for this file.
            mHandler.removeMessages(MSG_IMPORT_SAME_FILE_CONFIRM);
            Message msg = Message.obtain();
            msg.obj = destFileName;
            msg.what = MSG_IMPORT_SAME_FILE_CONFIRM;
            mHandler.sendMessage(msg);
            synchronized (copyLock) {
                try {
                    Log.v(TAG, "beforeCopyFiles: wait");
                    ((Object) copyLock).wait();
                    Log.v(TAG, "beforeCopyFiles: after wait");
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * True only for regular files whose extension is txt, epub or pdf in any case; null,
     * directories and missing files give a null extension and return false.
     */
    private boolean isSupportedBook(File bookFile) {
        boolean ret = false;
        String ext = getFileExtension(bookFile);
        if (ext == null) {
            return ret;
        }

        if (ext.equalsIgnoreCase(TXT_EXTENSION)) {
            ret = true;
        } else if (ext.equalsIgnoreCase(EPUB_EXTENSION)) {
            ret = true;
        } else if (ext.equalsIgnoreCase(PDF_EXTENSION)) {
            ret = true;
        }

        return ret;
    }


    /**
     * Used by copyFile to decide whether an existing destination is removed before copying.
     */
    private boolean bothExist(File sourceFile, File destFile) {
        boolean ret = false;
        if (sourceFile.exists() && destFile.exists()) {
            ret = true;
        }
        return ret;
    }

    /**
     * Returns the lower-cased text after the last dot, an empty string when the name has no dot,
     * and null for null, directories or missing files. Example: Story.TXT gives txt, README gives
     * the empty string, archive.tar.gz gives gz.
     */
    private String getFileExtension(File file) {
        String ext = null;
        if (file != null && file.isFile()) {
            String fileName = file.getName();
            int i = fileName.lastIndexOf('.');
            if (i != -1) {
                ext = fileName.substring(i + 1).toLowerCase()
                        .intern();
            } else {
                ext = "";
            }
        }

        return ext;
    }

    /**
     * Walks the tree depth-first and appends every readable supported book to bookPaths, except
     * those whose direct parent is the library folder; files in subfolders of the library are
     * still collected. It neither clears the list nor sets booksScanned, so callers handle both.
     */
    final void scanBookFiles(File f) {
        if (f == null) {
            return;
        }
        try {
            // Unreadable entries and their whole subtrees are skipped.
            if (!f.canRead()) {
                return;
            }
            if (f.isDirectory()) {
                String[] files = f.list();
                // list() can return null on an I/O error, which is treated as an empty directory.
                if (files != null) {
                    int i = 0;
                    for (i = 0; i < files.length; i++) {
                        scanBookFiles(new File(f, files[i]));
                    }
                }
            } else if (isSupportedBook(f)) {
                String absPath = f.getAbsolutePath();
                String bookFileParentPath = "";
                int j = absPath.lastIndexOf('/');

                if (j != -1) {
                    bookFileParentPath = absPath.substring(0, j).toLowerCase().intern();
                }

                // books already in the library folder are not collected
                if (!org.geometerplus.app.AppPaths.getLibraryPath().equalsIgnoreCase(bookFileParentPath)) {
                    Log.v(TAG, "add book path[" + f.getAbsolutePath() + "]");
                    bookPaths.add(f.getAbsolutePath());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the two buttons, binds BookService, resets the scan state and creates the app,
     * database and toast objects where missing, then fills the cover and info sections for
     * bookFile. The book sections are filled only when Book.getByFile finds a record, so an
     * unknown file keeps the layout's defaults.
     */
    final void initBookInfo() {
        readButton = findButton(R.id.book_info_button_read);
        importButton = findButton(R.id.book_info_button_import);

        readButton.setOnClickListener(new ReadAndImportStartClickListener(this));
        importButton.setOnClickListener(new ReadAndImportClickListener(this));

        Intent bindIntent = new Intent();
        bindIntent.setClass(this, BookService.class);
        // Binding and unbinding both go through the application context, and the returned flag
        // decides whether onDestroy unbinds.
        serviceBound = getApplicationContext().bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        bookPaths.clear();
        booksScanned = false;

        // The app and database singletons are created only when no instance exists yet, so
        // returning to this screen reuses them.
        if (org.geometerplus.zlibrary.core.application.AppHolder.getInstance() == null) {
            new org.geometerplus.app.core.BookApp((bookFile != null) ? bookFile.getPath() : null);
        }

        // Cover data is loaded here, before the book lookup; showCover later reads this field.
        coverImage = org.geometerplus.library.Library.getBookReader(bookFile);

        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);

        if (org.geometerplus.library.BooksDatabase.getInstance() == null) {
            new org.geometerplus.android.fbreader.SQLiteBooksDatabase(this, "LIBRARY");
        }

        org.geometerplus.library.Book book = org.geometerplus.library.Book.getByFile(bookFile);

        if (book != null) {
            showCover(book);
            showBookInfo(book);
            showAnnotation(book);
            showFileInfo(book);
        }



        // Forces a fresh measure and redraw after the rows above changed visibility.
        View view = (View) findViewById(R.id.book_open_root);
        view.invalidate();
        view.requestLayout();

    }

    /**
     * Dispatches by the physical file's extension: pdf goes to PDFViewerActivity with a standard
     * view action after the book is made current and added to the recent list; every other type
     * goes to FBReader with a custom action and CLEAR_TOP, so an FBReader already in the task is
     * brought forward with the activities above it closed. A deleted file only shows a toast, and
     * a failing startActivity is ignored.
     */
    final void openBook() {
        final String path = bookFile.getPath();
        if (path != null) {
            final Intent intent = new Intent();
            org.geometerplus.zlibrary.core.filesystem.DiskFile fh = bookFile.getPhysicalFile();
            if (!fh.exists()) {
                ResourceHelper.showToastText(this, "Resource has been deleted!");
            } else {
                org.geometerplus.library.Library.getInstance().setOpenMode(5);

                final String fileType = fh.getExtension();

                if (fileType.equalsIgnoreCase(PDF_EXTENSION)) {
                    org.geometerplus.library.Book book = org.geometerplus.library.Book.getByFile(bookFile);
                    org.geometerplus.library.Library.getInstance().setCurrentBook(book);
                    org.geometerplus.library.Library.addToRecentList(book);

                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.fromFile(fh.javaFile()));
                    intent.setClass(this, PDFViewerActivity.class);
                } else {
                    // Unlike the pdf branch, this URI is built from bookFile's path rather than
                    // the physical file.
                    Uri uri = Uri.fromFile(new File(path));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setAction(WOWBOOK_ACTION);
                    intent.setData(uri);
                    intent.setClass(this, FBReader.class);
                }
                try {
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Yes hands over to ImportActivityHolder; No does nothing.
     */
    final void showImportConfirmDialog() {
        String message = getString(R.string.dialog_import_confirm, bookPath);
        new AlertDialog.Builder(this).setTitle(R.string.message_dialog_title).setMessage(message)
                .setPositiveButton(R.string.dialog_yes, new ImportActivityHolder(this))
                .setNegativeButton(R.string.dialog_no, new NoOpDialogClickListener(this)).show();
    }



    /**
     * Runs the single-file import and reports through mHandler: MSG_IMPORT_FILE_IN_BOOK_FOLDER
     * when the source already lies under the library folder, MSG_IMPORT_NONE when
     * skipExistingFiles is set and the destination exists, otherwise
     * MSG_IMPORT_SINGLE_BOOK_FILE_DONE with arg1 1 on success and 0 on failure. It may block in
     * confirmOverwrite, so it must run off mHandler's thread.
     */
    final void importBookFile() {
        if (this.sourceFile == null || destFileName.length() <= 0) {
            return;
        }
        File bookDir = sourceFile;
        int importResult = 0;
        // Both paths get a trailing slash before the case-insensitive prefix test so a sibling
        // folder does not match. Example: library /sdcard/Books and source /sdcard/BooksOld/a.txt
        // give /sdcard/booksold/a.txt/ against /sdcard/books/, which fails; /sdcard/Books/x/a.txt
        // passes, so subfolders count as inside.
        String bookDirPath = bookDir.getAbsolutePath() + "/";
        String prefixPath = org.geometerplus.app.AppPaths.getLibraryPath() + "/";
        if (bookDirPath.toLowerCase().startsWith(prefixPath.toLowerCase())) {
            Message msg = Message.obtain();
            msg.what = MSG_IMPORT_FILE_IN_BOOK_FOLDER;
            mHandler.sendMessage(msg);
            return;
        } else {
            String destFilePath = resolveImportPath(destFileName);
            File destFile = new File(destFilePath);
            // skipExistingFiles is read only after this returns, so its value when copyLock is
            // released decides between skipping and copying.
            confirmOverwrite(bookDir, destFile, destFileName);
            if (skipExistingFiles && destFile.exists()) {
                mHandler.sendEmptyMessage(MSG_IMPORT_NONE);
            } else {
                try {
                    // copyFile returns true without copying when source and destination are the
                    // same path, which still counts as success here.
                    if (copyFile(bookDir, destFile)) {
                        importResult = 1;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error in copy file![" + e + "]");
                }
                // Only a successful copy is registered with BookService, and only if the service
                // is already connected.
                if (importResult > 0) {
                    if (bookService != null) {
                        bookService.addBook(destFile.getPath(), true);
                    }
                }
                Message msg = Message.obtain();
                msg.arg1 = importResult;
                msg.what = MSG_IMPORT_SINGLE_BOOK_FILE_DONE;
                mHandler.sendMessage(msg);
                return;
            }
        }
    }

    /**
     * Copies sourceFile to destFile in OPERATION_BUFFER_SIZE chunks and returns true on a complete
     * copy. An existing destination is deleted first; a read or write error inside the loop
     * deletes the partial destination and returns false, while failing to open either stream
     * throws to the caller.
     */
    private final boolean copyFile(File sourceFile, File destFile) throws IOException {
        // Compared without case, so two paths differing only in letter case count as the same file
        // and nothing is copied.
        if (sourceFile.getAbsolutePath().equalsIgnoreCase(destFile.getAbsolutePath())) {
            return true;
        } else {
            if (destFile.exists() && bothExist(sourceFile, destFile)) {
                destFile.delete();
            }
            boolean isSuccess = false;
            FileInputStream fis = new FileInputStream(sourceFile);
            FileOutputStream fos = new FileOutputStream(destFile);
            byte[] bytes = new byte[OPERATION_BUFFER_SIZE];
            try {
                for (;;) {
                    int n = fis.read(bytes);
                    if (n == -1) {
                        break;
                    }
                    fos.write(bytes, 0, n);
                }
                isSuccess = true;
            } catch (IOException e) {
                isSuccess = false;
            } finally {
                // Streams are flushed and closed whether or not the loop failed, before a failed
                // file is removed.
                fos.flush();
                fos.close();
                fis.close();
            }

            if (!isSuccess) {
                try {
                    Log.v(TAG, "Failed to import file[" + destFile.getName() + "]. So Delete it!");
                    destFile.delete();
                } catch (Exception e) {

                }
            }
            return isSuccess;
        }
    }

    /**
     * requestWindowFeature has to come before setContentView, which is why the window is
     * configured first. A missing CURRENT_BOOK_PATH_KEY leaves bookPath null and new File(null)
     * throws, so that extra is required.
     */
    private void initFromIntent() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.book_open_info);

        Button btn = (Button) findViewById(R.id.title_return_btn);
        btn.setOnClickListener(new ReadAndImportCloseClickListener(this));

        bookPath = getIntent().getStringExtra(CURRENT_BOOK_PATH_KEY);
        sourceFile = new File(bookPath);

        destFileName = getIntent().getStringExtra(CURRENT_BOOK_NAME_KEY);

        bookFile = org.geometerplus.zlibrary.core.filesystem.BaseFile.byPath(bookPath);

        ((TextView) findViewById(R.id.title)).setText(bookFile.getNameWithoutExtension());
    }

    /**
     * Returns null for zero or negative sizes so the row is hidden. Below 1024 bytes the byte
     * count is used; below 1 MiB kilobytes with two decimals in the default locale (1536 gives
     * 1.50); from 1 MiB up truncated whole kilobytes (3,500,000 gives 3417). As a regex, %s in
     * replaceAll matches the literal placeholder.
     */
    private String formatFileSize(long size) {
        if (size <= 0) {
            return null;
        }
        if (size < 1024) {
            return resources.getChild("sizeInBytes").getValue().replaceAll("%s", String.valueOf(size));
        }
        final String kb;
        if (size < 1024 * 1024) {
            kb = String.format("%.2f", size / 1024f);
        } else {
            kb = String.valueOf(size / 1024);
        }
        return resources.getChild("sizeInKiloBytes").getValue().replaceAll("%s", kb);
    }

    /**
     * Sizes the cover from the screen: height is two thirds of the display height, width two
     * thirds of that, and the bitmap is decoded at twice both. Example: a 1920-pixel-high screen
     * gives an 853 by 1280 view (width by height) filled from a bitmap requested at 1706 by 2560.
     */
    private void showCover(org.geometerplus.library.Book book) {
        final ImageView coverView = (ImageView) findViewById(R.id.book_cover);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int coverHeight = metrics.heightPixels * 2 / 3;
        int coverWidth = coverHeight * 2 / 3;

        // Hidden and cleared first so that, when no cover decodes, nothing from an earlier call
        // stays visible.
        coverView.setVisibility(View.GONE);
        coverView.setImageDrawable(null);

        if (coverImage != null) {
            // The image data is read when the bitmap is asked for.
            org.geometerplus.zlibrary.ui.android.image.AndroidImageData coverBitmap =
                    new org.geometerplus.zlibrary.ui.android.image.AndroidImageData(coverImage);

            if (coverBitmap != null) {
                Bitmap bmp = coverBitmap.getBitmap(coverWidth * 2, coverHeight * 2);
                if (bmp != null) {
                    coverView.setVisibility(View.VISIBLE);
                    coverView.getLayoutParams().width = coverWidth;
                    coverView.getLayoutParams().height = coverHeight;
                    coverView.setImageBitmap(bmp);
                }
            }
        }


    }

    /**
     * Closes the AndroidLibrary instance and the activity the Library records as current, clearing
     * that record, before leaving this screen.
     */
    private void doBackPressed() {
        if (org.geometerplus.zlibrary.ui.android.app.AndroidLibrary.getInstance() != null) {
            ((org.geometerplus.zlibrary.ui.android.app.AndroidLibrary) org.geometerplus.zlibrary.ui.android.app.AndroidLibrary.getInstance()).finish();
        }

        if (org.geometerplus.library.Library.getInstance().getCurrentActivity() != null) {
            org.geometerplus.library.Library.getInstance().getCurrentActivity().finish();
            org.geometerplus.library.Library.getInstance().setCurrentActivity(null);
        }

        super.onBackPressed();
        finish();
    }

    /**
     * Whatever activity returns, only the metadata rows are re-read from the stored book; cover,
     * annotation and file rows stay as they are.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        org.geometerplus.library.Book book = org.geometerplus.library.Book.getByFile(bookFile);
        if (book != null) {
            showBookInfo(book);
        }
    }

    /**
     * Zero, which File.lastModified returns when the time is unknown, maps to null so the row is
     * hidden; otherwise the default locale's date-time style is used.
     */
    private String formatFileTime(long time) {
        return time == 0 ? null : DateFormat.getDateTimeInstance().format(new Date(time));
    }

    /**
     * Fills the title, authors, series, series index, tags and language rows; each empty value
     * hides its row through setBookInfoRow.
     */
    private void showBookInfo(org.geometerplus.library.Book book) {
        ((TextView) findViewById(R.id.book_info_title)).setText(resources.getChild("bookInfo").getValue());
        setBookInfoRow(R.id.book_title, "title", book.getTitle());
        final StringBuilder buffer = new StringBuilder();
        for (org.geometerplus.library.Author author : (List<org.geometerplus.library.Author>) book.authors()) {
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            buffer.append(author.displayName);
        }
        setBookInfoRow(R.id.book_authors, "authors", buffer);

        final org.geometerplus.library.SeriesInfo series = book.getSeriesInfo();
        setBookInfoRow(R.id.book_series, "series", (series == null) ? null : series.title);
        // A series index of zero or below counts as none.
        setBookInfoRow(R.id.book_series_index, "indexInSeries",
                series == null || series.index <= 0.0f ? null : String.valueOf(series.index));
        buffer.delete(0, buffer.length());
        // Tags repeated by name are shown once, in first-seen order. Example: Fantasy, Epic,
        // Fantasy gives Fantasy, Epic.
        HashSet<Object> tagsSet = new HashSet<Object>();
        for (org.geometerplus.library.Tag tag : (List<org.geometerplus.library.Tag>) book.tags()) {
            if (!tagsSet.contains(tag.name)) {
                if (buffer.length() > 0) {
                    buffer.append(", ");
                }
                buffer.append(tag.name);
                tagsSet.add(tag.name);
            }
        }
        setBookInfoRow(R.id.book_tags, "tags", buffer);
        final String language = book.getLanguage();
        // A language code outside the known list is shown as other.
        setBookInfoRow(R.id.book_language, "language", org.geometerplus.zlibrary.core.language.LanguageUtil.languageName(
                org.geometerplus.zlibrary.core.language.LanguageUtil.languageCodes().contains(language) ? language : "other"));
    }

    /**
     * A null annotation hides both heading and body; otherwise their visibility is left as the
     * layout sets it.
     */
    private void showAnnotation(org.geometerplus.library.Book book) {
        final TextView titleView = (TextView) findViewById(R.id.book_info_annotation_title);
        final TextView annotationView = (TextView) findViewById(R.id.book_info_annotation_body);
        final String annotation = org.geometerplus.library.Library.getPluginBookInfo(book.file);
        if (annotation == null) {
            titleView.setVisibility(View.GONE);
            annotationView.setVisibility(View.GONE);
        } else {
            titleView.setText(R.string.book_instro);
            annotationView.setText(annotation);
        }
    }

    /**
     * The path row is always shown with the library file's path, while size and time come from
     * sourceFile on disk and are hidden when it is missing or not a regular file.
     */
    private void showFileInfo(org.geometerplus.library.Book book) {
        ((TextView) findViewById(R.id.file_info_title)).setText(resources.getChild("fileInfo").getValue());
        {
            final LinearLayout row = (LinearLayout) findViewById(R.id.file_name);
            row.setVisibility(View.VISIBLE);
            ((TextView) row.findViewById(R.id.book_info_key)).setText(R.string.book_path);
            ((TextView) row.findViewById(R.id.book_info_value)).setText(book.file.getPath());
        }
        setBookInfoRow(R.id.file_type, "type", book.file.getExtension());

        if (sourceFile != null && sourceFile.exists() && sourceFile.isFile()) {
            setBookInfoRow(R.id.file_size, "size", formatFileSize(sourceFile.length()));
            setBookInfoRow(R.id.file_time, "time", formatFileTime(sourceFile.lastModified()));
        } else {
            setBookInfoRow(R.id.file_size, "size", null);
            setBookInfoRow(R.id.file_time, "time", null);
        }

    }

    /**
     * Builds the overwrite question from import_same_files_dlg with its checkbox hidden; the two
     * buttons, dismissal and cancellation are each handled by a listener bound to this activity.
     */
    public void showSameFileDialog(String destFileName) {
        LayoutInflater factory = LayoutInflater.from(this);
        final View dialogView = factory.inflate(R.layout.import_same_files_dlg, null);
        ((CheckBox) dialogView.findViewById(R.id.import_checkbox)).setVisibility(View.GONE);
        ((TextView) dialogView.findViewById(R.id.import_info)).setText(getString(R.string.book_import_file_exsit, destFileName));
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.confirm_dialog_title));
        dialog.setView((View) dialogView);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btn_ok), new ReadAndImportFlagOffClickListener(this));
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new ReadAndImportFlagOnClickListener(this));
        dialog.setOnDismissListener(new SameFileDismissListener(this));
        dialog.setOnCancelListener(new SameFileCancelListener(this));
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");

        initFromIntent();
    }

    /**
     * Only DIALOG_IMPORT_KEY produces a dialog, an indeterminate progress box the user can cancel;
     * any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        super.onCreateDialog(id);
        Dialog dialog = null;

        switch (id) {
            case DIALOG_IMPORT_KEY:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.book_import_progress));
                pd.setIndeterminate(true);
                pd.setCancelable(true);
                pd.setOnCancelListener(new NoOpCancelListener(this));
                dialog = pd;
                break;
            default:
                break;
        }

        return dialog;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityStats.onPause(this);
        Log.v(TAG, "onPause");
        // Releases the wake lock if one is held and drops the reference.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
        ActivityStats.onResume(this);

        // When the library is flagged to force quit, this screen closes itself along with the
        // library activities as soon as it is shown again.
        if (org.geometerplus.library.Library.getInstance().isForceQuit()) {
            Log.w(TAG, "QUIT!!!");
            doBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Info setup is queued on mHandler rather than done here, and it is queued again on every
        // start, not only the first.
        mHandler.sendEmptyMessage(MSG_INIT_BOOK_INFO);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag guards against unbinding a connection that was never made; clearing bookService
        // stops importBookFile from calling it.
        if (serviceBound) {
            getApplicationContext().unbindService(serviceConnection);
            serviceBound = false;
            bookService = null;
        }
    }


}
