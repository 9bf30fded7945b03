/*
 * Holds the reader's application state and the paths that open a book. A file or folder leads to a
 * Book. openBook reads its model on a worker thread, or reuses the bootstrap's cached model.
 * setModel then installs the model on the main thread, restores the page table and position, and
 * signals the widget. The volatile Model field is the shared state that saveState, bookmarks and
 * chapter navigation read. saveState runs before each new open, so the old book's position is
 * stored first.
 */
package org.geometerplus.app.core;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.app.library.BookCallback;
import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.library.Book;
import org.geometerplus.library.BooksDatabase;
import org.geometerplus.library.Library;
import org.geometerplus.zlibrary.core.application.AppHolder;
import org.geometerplus.zlibrary.core.filesystem.BaseFile;
import org.geometerplus.zlibrary.core.filesystem.DiskFile;
import org.geometerplus.zlibrary.core.filesystem.FileRef;
import org.geometerplus.zlibrary.core.options.StringOption;
import org.geometerplus.zlibrary.core.view.PageView;
import org.geometerplus.zlibrary.text.model.TextPosition;
import org.geometerplus.zlibrary.text.view.style.TextStyleCollection;
import org.geometerplus.zlibrary.ui.android.app.AndroidLibrary;
import org.geometerplus.zlibrary.ui.android.app.ReaderBootstrap;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;

/**
 * The book reader application: opens books (text read on a worker thread), keeps the reading
 * position per book, the colour profile, bookmarks, the font actions, and the chapters of a
 * serial book.
 */
public final class BookApp extends AppHolder {
	/**
	 * The holder's singleton must be a BookApp; any other AppHolder subclass makes this cast throw
	 * ClassCastException.
	 */
	public static BookApp getInstance() {
		return (BookApp)AppHolder.getInstance();
	}

	public final String bookPath;
	public final StringOption searchPatternOption = new StringOption("TextSearch", "Pattern", "");

	private final TextSearchEngine textView;
	/** The model of the opened book; null until one is read. */
	public volatile BookModel Model;
	private ChapterMode chapterMode = ChapterMode.normalChapter;

	public BookApp(String bookPath) {
		this.bookPath = bookPath;
		textView = new TextSearchEngine(this);
		// The size actions step the base font size by 2 either way. The family actions pass the
		// generic names sans-serif and serif.
		addAction("increaseFont", new FontSizeAction(2));
		addAction("decreaseFont", new FontSizeAction(-2));
		addAction("changeFontFamily_SANS", new ChangeFontFamilyAction(this, "sans-serif"));
		addAction("changeFontFamily_SERIF", new ChangeFontFamilyAction(this, "serif"));
	}

	private final class FontSizeAction implements Runnable {
		private final int delta;

		FontSizeAction(int delta) {
			this.delta = delta;
		}

		public void run() {
			final org.geometerplus.zlibrary.core.options.IntegerOption size =
				TextStyleCollection.getInstance().getBaseStyle().fontSizeOption;
			size.setValue(size.getValue() + delta);
			// refresh(true, true) drops the layout key, so the next paint repaginates with the new
			// size, and then repaints.
			textView.refresh(true, true);
		}
	}

	public PageView getCurrentView() {
		return textView;
	}

	public TextSearchEngine getTextView() {
		return textView;
	}

	public ColorProfile getColorProfile() {
		return ColorProfile.getProfile(getColorProfileName());
	}

	public String getColorProfileName() {
		return com.syvorio.wowreader.config.ColorProfileConfig.getInstance().getColorProfile().getValue();
	}

	private static ZLAndroidWidget widget() {
		final AndroidLibrary library = (AndroidLibrary)AndroidLibrary.getInstance();
		// Gives null whenever the library or its activity is missing, which turns repaints and
		// widget messages into no-ops before an activity exists.
		return library != null && library.getActivity() != null ? library.getWidget() : null;
	}

	public void repaintView() {
		final ZLAndroidWidget widget = widget();
		if (widget != null) {
			widget.repaint(true);
		}
	}

	public void refreshView() {
		repaintView();
	}

	private void sendToWidget(int what) {
		final ZLAndroidWidget widget = widget();
		if (widget != null) {
			widget.getMessageHandler().sendEmptyMessage(what);
		}
	}

	public void initWindow() {
		// InitAppTask runs on its own thread, so the caller returns at once.
		new Thread(new InitAppTask(this)).start();
	}

	// ---------------------------------------------------------------- books

	/** The book of a file: the saved one, or read anew; null when no plugin reads it. */
	public Book findBook(FileRef ref) {
		final BaseFile file = ref != null ? ref.getFile() : null;
		// A null reference or a missing file gives null without asking Book.
		if (file == null || !file.exists()) {
			return null;
		}
		return Book.getByFile(file);
	}

	public Book getCurrentBook() {
		final BookModel model = Model;
		return model != null ? model.book : null;
	}

	public void openFile(BaseFile file) {
		if (file == null) {
			return;
		}
		if (file.isDirectory()) {
			// a serial book's folder: open its .ltb record
			final File[] children = ((DiskFile)file).javaFile().listFiles();
			if (children != null) {
				for (File child : children) {
					if (child.getName().toLowerCase().endsWith(".ltb")) {
						openFile(new DiskFile(child));
						return;
					}
				}
			}
			return;
		}
		// A missing file sends widget message 18, and a file Book.getByFile cannot resolve sends
		// 15. Neither case touches the open book.
		if (!file.exists()) {
			sendToWidget(18);
			return;
		}
		final Book book = Book.getByFile(file);
		if (book != null) {
			openBook(book, null);
		} else {
			sendToWidget(15);
		}
	}

	/** Opens the book of the bookmark, for a serial book in the bookmark's chapter. */
	public void openFileAtBookmark(BaseFile folder, Bookmark bookmark) {
		final Book book = Book.getById(bookmark.getMainBookId());
		// An unknown main book falls back to opening the folder itself, which opens its .ltb
		// record at the intent's chapter.
		if (book == null) {
			openFile(folder);
			return;
		}
		// A chapter book's file name is its chapter number, so 12.lts gives chapter 12. A
		// non-numeric name or a negative chapter id leaves chapter 0.
		int chapter = 0;
		final Book chapterBook = bookmark.getChapterBookId() >= 0 ? Book.getById(bookmark.getChapterBookId()) : null;
		if (chapterBook != null) {
			try {
				chapter = Integer.parseInt(chapterBook.file.getNameWithoutExtension());
			} catch (NumberFormatException e) {
			}
		}
		openBook(book, bookmark, chapter);
	}

	public void openBookAtPosition(Book book, BookCallback callback) {
		// Only .ltb books take the chapter from the activity's intent; every other book opens at
		// chapter 0.
		openBook(book, null, book != null && "ltb".equals(book.file.getExtension()) ? requestedChapter() : 0, callback);
	}

	/**
	 * Reads the book on a worker thread, then shows it at the bookmark, or at its saved position.
	 * The loading dialog (widget message 21) is shown meanwhile; 22 starts the pagination.
	 */
	public void openBook(final Book book, final Bookmark bookmark) {
		openBook(book, bookmark, book != null && "ltb".equals(book.file.getExtension()) ? requestedChapter() : 0);
	}

	/** The chapter the reader's intent asks for ("chapter": "12" or "12.lts", as the store and the contents send it); 0 for none. */
	private static int requestedChapter() {
		final String chapter = FBReader.instance != null ? FBReader.instance.getIntent().getStringExtra("chapter") : null;
		try {
			// Everything from the first dot on is dropped, so "12.lts" and "12" both give 12. A
			// missing or non-numeric value gives 0.
			return chapter != null ? Integer.parseInt(chapter.replaceFirst("\\..*", "")) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void openBook(final Book book, final Bookmark bookmark, final int chapter) {
		openBook(book, bookmark, chapter, null);
	}

	private void openBook(final Book book, final Bookmark bookmark, final int chapter, final BookCallback callback) {
		if (book == null) {
			return;
		}
		// Stores the current book's position before Model changes, because saveState reads the old
		// model and the view's start cursor.
		saveState();
		// Message 21 goes out before the thread starts, so the loading dialog covers the whole
		// read.
		sendToWidget(21);
		new Thread(new Runnable() {
			public void run() {
				BookModel model = null;
				final Object cached = ReaderBootstrap.getCachedModel();
				// The cached model is reused only for a plain open (chapter 0, no bookmark) of the
				// same file. Any chapter or bookmark forces a fresh read.
				if (chapter == 0 && bookmark == null && cached instanceof BookModel
						&& ((BookModel)cached).book.file.equals(book.file)) {
					model = (BookModel)cached;
				} else {
					try {
						model = BookModel.createModel(book, chapter);
					} catch (OutOfMemoryError e) {
						sendToWidget(11);
						return;
					}
				}
				// A read that gives no model sends 15 and then 17, and keeps the old model in
				// place.
				if (model == null) {
					sendToWidget(15);
					sendToWidget(17);
					return;
				}
				final BookModel loaded = model;
				// setModel and the callback run on the main looper, so Model and the view change
				// only after the read has finished.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						setModel(loaded, bookmark);
						if (callback != null) {
							callback.onBookOpened(book);
						}
					}
				});
			}
		}).start();
	}

	private void setModel(BookModel model, Bookmark bookmark) {
		// Model is assigned first because book() and every later step read it.
		Model = model;
		// Caching the model lets a later plain open of the same file skip the read.
		ReaderBootstrap.setCachedModel(model);
		textView.setModel(model.text);
		// A book or chapter book not yet in the database (id -1) is saved, so the page cache, the
		// position and the recent list have an id to key on.
		if (book().getId() == -1) {
			book().save();
		}
		if (model.getCurrentBook() != null && model.getCurrentBook().getId() == -1) {
			model.getCurrentBook().save();
		}
		// A stored page table for this book and orientation replaces pagination. setPageTable
		// marks it to be adopted as it is by the next layout.
		final ArrayList table = Library.getInstance().importBookPageInfoList(book(), pageCacheMode());
		if (table != null) {
			textView.setPageTable(table);
		}
		TextPosition position = bookmark;
		// A bookmark wins over the saved position. Chapter books never load a saved position,
		// matching saveState, which never stores one for them.
		if (position == null && !model.isChapterBook() && BooksDatabase.getInstance() != null) {
			position = BooksDatabase.getInstance().loadPosition(book().getId());
		}
		if (position != null) {
			textView.gotoPosition(position.ParagraphIndex, position.ElementIndex, position.CharIndex);
		}
		Library.getInstance().setCurrentBook(book());
		Library.addToRecentList(book());
		// A chapter book whose chapter file is absent asks the activity to download that chapter.
		if (model.isChapterBook() && model.getCurrentBook() == null && FBReader.instance != null) {
			// the chapter is not on storage: it comes from the download service, then opens
			FBReader.instance.downloadChapter(model.getChapter());
		}
		// Message 22 starts pagination only after the page table and position are in place.
		// Message 16 and a repaint follow.
		sendToWidget(22);
		sendToWidget(16);
		repaintView();
	}

	/** Page cache of the orientation shown: 1 landscape, 0 portrait. */
	private static long pageCacheMode() {
		final AndroidLibrary library = (AndroidLibrary)AndroidLibrary.getInstance();
		// Gives 1 only when an activity exists and is in landscape; a missing activity counts as
		// portrait (0).
		return library != null && library.getActivity() != null
			&& library.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
	}

	/** Stores the finished page table of the open book for this screen, font and orientation. */
	void savePageTable() {
		final BookModel model = Model;
		if (model != null) {
			// The font size and family are stored with the table, so the cache is tied to them.
			// getPageTable gives an empty list until pagination is complete.
			final TextStyleCollection.BaseStyle style = TextStyleCollection.getInstance().getBaseStyle();
			Library.getInstance().exportBookPageInfoList(model.book, pageCacheMode(), textView.getPageTable(),
				style.fontSizeOption.getValue(), style.fontFamilyOption.getValue());
		}
	}

	private Book book() {
		// Throws if Model is null; it is only called from setModel after Model is assigned.
		return Model.book;
	}

	/** Shows another chapter of the open serial book; false when it is not downloaded. */
	public boolean openChapter(int chapter) {
		final BookModel model = Model;
		// Returns false without opening when no serial book is open or the chapter's file is
		// absent. Otherwise it reopens the same book at that chapter on a worker thread, storing
		// the position first.
		if (model == null || !model.isChapterBook() || model.getChapterFile(chapter) == null) {
			return false;
		}
		openBook(model.book, null, chapter);
		return true;
	}

	public void gotoBookmark(Bookmark bookmark) {
		textView.gotoPosition(bookmark.getParagraphIndex(), bookmark.getElementIndex(), bookmark.getCharIndex());
		repaintView();
	}

	/** Bookmarks of the open book, newest first. */
	public List getBookmarks() {
		final Book book = getCurrentBook();
		// Gives an empty list rather than null when no book is open or no database exists.
		if (book == null || BooksDatabase.getInstance() == null) {
			return Collections.emptyList();
		}
		return BooksDatabase.getInstance().loadBookmarks(book.getId());
	}

	/** Stores the reading position of the open book. */
	public void saveState() {
		final BookModel model = Model;
		// Skips unsaved books (id -1), chapter books and a missing database. The stored position
		// is the current page start, or the pending anchor while one waits.
		if (model != null && model.book.getId() != -1 && !model.isChapterBook() && BooksDatabase.getInstance() != null) {
			final org.geometerplus.zlibrary.text.view.TextCursor cursor = textView.getStartCursor();
			BooksDatabase.getInstance().storePosition(model.book.getId(),
				new TextPosition(cursor.getParagraphIndex(), cursor.getElementIndex(), cursor.getCharIndex()));
		}
	}

	public ChapterMode getChapterMode() {
		return chapterMode;
	}

	public void setChapterMode(ChapterMode mode) {
		chapterMode = mode;
	}

	public void setLoadMode(LoadMode mode) {
	}
}
