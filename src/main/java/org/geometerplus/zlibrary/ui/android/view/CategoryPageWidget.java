/*
 * Shows a side panel with two tabs, a table of contents tree and the current book's bookmark list,
 * plus the book title, page number and file size. After inflation, onFinishInflate finds the child
 * views and calls refresh, which picks the tab from the Library show-books flag (also written by
 * the tab buttons) and builds a TocAdapter or BookmarkAdapter. Tapping a TOC entry or bookmark
 * moves the reader: chapter books open another chapter through the ZLAndroidWidget, other books
 * jump to a page or position, and the panel is then hidden. setAndroidWidget must be called before
 * entries are opened, since both jump paths use that widget.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.update.StateDrawableView;

import org.geometerplus.library.BooksDatabase;
import org.geometerplus.android.fbreader.ControlPanelManager;
import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.fbreader.TreeAdapter;
import org.geometerplus.app.core.BookApp;
import org.geometerplus.app.core.TextSearchEngine;
import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.geometerplus.library.Book;
import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.library.Library;
import org.geometerplus.zlibrary.core.application.AppHolder;
import org.geometerplus.zlibrary.core.filesystem.DiskFile;
import org.geometerplus.zlibrary.core.filesystem.BaseFile;
import org.geometerplus.zlibrary.core.resources.TextResource;
import org.geometerplus.zlibrary.core.tree.TreeNode;
import org.geometerplus.zlibrary.text.view.TextElement;
import org.geometerplus.zlibrary.text.view.TextWord;
import org.geometerplus.zlibrary.text.view.TextCursor;
import org.geometerplus.zlibrary.ui.android.app.AndroidLibrary;

public class CategoryPageWidget extends LinearLayout implements View.OnClickListener {
	private static final String TAG = "wowReader.CategoryPageWidget";
	private final static String CHAPTER_NUMBER = "CHAPTER_NUMBER";
	private final static String CHAPTER_NAME = "CHAPTER_NAME";
	
	private static final int OPEN_ITEM_ID = 0;
	private static final int DELETE_ITEM_ID = OPEN_ITEM_ID + 1;
	/**
	 * Item ids for the TOC context menu built in TocAdapter.onCreateContextMenu; both items go
	 * into group 0.
	 */
	private static final int PROCESS_TREE_ITEM_ID = 0;
	private static final int READ_BOOK_ITEM_ID = PROCESS_TREE_ITEM_ID + 1;
	
	private Context mContext;
	
	/**
	 * Holds the add and delete bookmark buttons; it is visible only while the bookmark tab is
	 * selected.
	 */
	View bookmarkActionLayout = null;
	ListView tocListView;
	ListView bookmarkListView;
	TextView leftInfoText;
	TextView tocTextView;
	TextView fileSizeText;
	TextView pageNumText;
	
	Button addBookmarkButton;
	Button delBookmarkButton;
	
	List spareList;
	Button spareButton1;
	Button spareButton2;
	
	private Button pageButton;
	private Button markButton;
	
	/**
	 * Opaque text color taken from the color profile by applyColors and used by both adapters'
	 * getView; it stays 0 until applyColors has run.
	 */
	private int textColor;
	
	private TocAdapter tocAdapter;	
	/**
	 * TOC node that refresh picked as the current position; TocAdapter.getView gives only this row
	 * the pressed background.
	 */
	private TreeNode myHighlightedElement;
	private BookmarkAdapter bookmarkAdapter;
	
	private StateDrawableView buttonBgFactory;
	/**
	 * Drawable id triples passed to StateDrawableView.createStateDrawable; pressedBgIds holds the
	 * same drawables in swapped order, so the delete button looks pressed while edit mode is on.
	 */
	Integer[] normalBgIds = new Integer[]{R.drawable.control_button_bg, R.drawable.control_button_bg_pressed, R.drawable.control_button_bg_pressed};
	Integer[] pressedBgIds = new Integer[]{R.drawable.control_button_bg_pressed, R.drawable.control_button_bg, R.drawable.control_button_bg};
	
	private ZLAndroidWidget myWidget;
	
	/**
	 * Overwritten from Library.isShowBooks in init and in every refresh, so a value set only
	 * through setTocMode lasts until the next refresh.
	 */
	private boolean tocMode = true;// true is displaying toc list as default. 
	/**
	 * While true, tapping a bookmark deletes it instead of opening it, and every bookmark row
	 * shows the delete icon.
	 */
	private boolean editMode = false;
	/**
	 * Computed once in init, so later rotations do not change it; applyColors colors the side info
	 * views only when it is true.
	 */
	private boolean landscape;
	
	/**
	 * Bookmark list fetched from the widget in the bookmark branch of refresh and handed to
	 * BookmarkAdapter as its items; addBookmark inserts at index 0 and removeBookmark deletes from
	 * it.
	 */
	private List myBookmarks;

	public CategoryPageWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDrawingCacheEnabled(false);
		init(context);
	}
	
	private void init(Context context) {
		Log.v(TAG, "init");
		mContext = context;
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// A display whose height equals its width counts as portrait.
		landscape = display.getHeight() < display.getWidth();
		
		buttonBgFactory = new StateDrawableView(context);
		
		if (Library.getInstance().isShowBooks()) {
			tocMode = true;
		} else {
			tocMode = false;
		}
	}
	
	/**
	 * Builds a short preview of the text at the cursor, reading at most 20 words or 3 lines. Words
	 * collect in word, are moved into line after a clause mark, and line is moved into text at a
	 * sentence end or paragraph break. Example with "Hello world. Next" and the end of the book
	 * after it: the '.' case writes "Hello world." with lineEndAt 2, then " Next" stays pending
	 * and the tail step appends it, returning "Hello world. Next".
	 */
	private String extractText(TextCursor cursor) {
		// Works on a copy so the caller's cursor does not move when the words are stepped through.
		cursor = new TextCursor(cursor);
		boolean start = false;
		boolean lastWordIsWritten = false;
		StringBuilder text = new StringBuilder();
		StringBuilder line = new StringBuilder();
		StringBuilder word = new StringBuilder();
		
		int lineEndAt = 0;
		int lineCounter = 0;
		int wordCounter = 0;
		
		// Limit line counter by 3 lines and word counter by 20 words.
		mainLoop:
		while (wordCounter < 20 && lineCounter < 3) {
			// Crosses paragraph ends, flushing the pending word and line; running out of
			// paragraphs ends the whole extraction.
			while (cursor.isEndOfParagraph()) {
				if (!cursor.nextParagraph()) {
					break mainLoop;
				}
				// Once some text exists, reaching the final paragraph ends extraction without
				// reading it.
				if (text.length() > 0 && cursor.getParagraphCursor().isLast()) {
					break mainLoop;
				}
				if (word.length() > 0) {
					line.append(word);
					word.delete(0, word.length());
				}
				if (line.length() > 0) {
					if (start) {
						text.append("\n");
					}
					text.append(line);
					line.delete(0, line.length());
					++lineCounter;
					lineEndAt = wordCounter;
				}
				// start becomes true only after a paragraph break with text already collected, so
				// the next line is put on a new row.
				if (text.length() > 0) {
					start = true;
				}
				lastWordIsWritten = false;
			}
			
			final TextElement zlTextElement = cursor.getElement();
			if (zlTextElement instanceof TextWord) {
				final TextWord zlTextWord = (TextWord)zlTextElement;
				if (lastWordIsWritten) {
					word.append(" ");
				}
				word.append(zlTextWord.data, zlTextWord.offset, zlTextWord.length);
				++wordCounter;
				// The final character of the word decides whether it closes a clause, closes a
				// sentence, or simply continues the line.
				switch (zlTextWord.data[zlTextWord.offset + zlTextWord.length - 1]) {
					case ',' :
					case ':' :
					case ';' :
					case ')' :
						line.append(word);
						word.delete(0, word.length());
						lastWordIsWritten = true;
						break;

					case '.' :
					case '!' :
					case '?' : {
						++lineCounter;
						// A newline goes before this sentence only when a paragraph break came
						// before it; start is then cleared, so later sentences in the same
						// paragraph run on without one.
						if (start) {
							text.append("\n");
							start = false;
						}
						
						line.append(word);
						word.delete(0, word.length());
						
						text.append(line);
						line.delete(0, line.length());
						lineEndAt = wordCounter;
						lastWordIsWritten = true;
						break;
					}
					
					default:
						lastWordIsWritten = true;
						break;
				}
			}
			cursor.nextWord();
		}
		
		// The unfinished tail is appended only when the last completed line ended within the first
		// three words or no line was completed; if line is empty, the pending word is used
		// instead.
		if (lineEndAt < 4) {
			if (line.length() == 0) {
				line.append(word);
			}
			if (start) {
				text.append("\n");
			}
			text.append(line);
		}
		
		return text.toString();
	}
	
	/**
	 * position is the list position including the header row; getItem shifts it back by one. The
	 * bookmark is deleted from storage and from myBookmarks, and when the list becomes empty only
	 * the delete button's label and background are reset, while editMode keeps its value.
	 */
	private void removeBookmark(int position) {

		final Bookmark bookmark = ((BookmarkAdapter) bookmarkListView.getAdapter()).getItem(position);
		bookmark.delete();

		myBookmarks.remove(bookmark);
		
		if (myBookmarks.size() == 0) {
			delBookmarkButton.setText(mContext.getResources().getString(R.string.del_bookmark));
			delBookmarkButton.setBackgroundDrawable(buttonBgFactory.createStateDrawable(normalBgIds));
		}
		
		refreshBookmarkList();
	}
	
	/**
	 * Moves the reader to a bookmark and hides the panel. For chapter books, the chapter name is
	 * the short file name of the Book loaded by the bookmark's book id, and it is null when that
	 * id is -1 or no book is loaded. If the widget cannot open the chapter directly, the whole
	 * book is reopened at the bookmark with the chapter passed in the intent extras. Other books
	 * jump to the bookmark's page when paged, or go to the bookmark position otherwise.
	 */
	private void openBookmark(Bookmark bookmark) {
		bookmark.markTodayAsAccess();
		
		BookApp app = (BookApp) BookApp.getInstance();
    	Book book = null;
    	BookModel collection = app.Model;
    	com.solvefen.ActivityStats.onEvent(FBReader.instance, "WR_read_bookmarker", "VIEW");
		if (collection.isChapterBook()) {
			long bookId = bookmark.getBookId();
			if (bookId != -1L) {
				book = BooksDatabase.getInstance().loadBook(bookId);
			}
			final String chapterName = book != null ? String.valueOf(book.file.getShortName()) : null;
			
			FBReader.instance.setReady(false);
			app.setLoadMode(AppHolder.LoadMode.otherChapter);

			myWidget.setBookmark(bookmark);
			
			if (!myWidget.openChapter(chapterName)) {
				FBReader.instance.getIntent().putExtra("chapter", chapterName);
				app.setLoadMode(AppHolder.LoadMode.otherChapter);
				
				app.openFileAtBookmark(new DiskFile(new File(collection.getFilePath())), bookmark);
				
				myWidget.setReloading(true);
			}
			
			myWidget.hideCategory();
			myWidget.postInvalidate();
		} else {
			final ZLAndroidWidget view = ((AndroidLibrary)AndroidLibrary.getInstance()).getWidget();
			view.setJumping(true);
			
			if (app.getTextView().isPaged()) {
				final int targetEndOfXREntityPage = bookmark.getParagraphIndex();
				final int XRIndex = bookmark.getElementIndex();
				final int offset = bookmark.getCharIndex();
				// The stored paragraph, element and char indexes are turned into a page number; in
				// two-page mode page 6 then becomes 5, while page 7 stays 7.
				int targetPage = app.getTextView().getPageNumber(targetEndOfXREntityPage, XRIndex, offset);
				// in two-page mode an even page is shown on the right, so jump to its left neighbour
				if (view.isTwoPageMode() && targetPage % 2 == 0) {
					--targetPage;
				}
				app.getTextView().gotoPage(targetPage);
			} else {
				app.gotoBookmark(bookmark);
			}
			
			view.setRepaintNeeded(true);
			myWidget.hideCategory();
			myWidget.postInvalidate();
		}
	}
	
	/**
	 * Does nothing when the layout has no tab buttons. Callers must update Library.setShowBooks
	 * first, because refresh reads tocMode back from it; onClick does this.
	 */
	private void switchTab(boolean tocMode) {
		if ((pageButton == null) || (markButton == null))
			return;
		
		this.tocMode = tocMode;
		if (isTocMode()) {
			pageButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.toc_pressed_bg));
			markButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bookmark_normal_bg));
			
			tocListView.invalidate();
			bookmarkActionLayout.setVisibility(View.GONE);
		} else {
			pageButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.toc_normal_bg));
			markButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bookmark_pressed_bg));
			bookmarkActionLayout.setVisibility(View.VISIBLE);
		}
		
		this.refresh();
	}
	
     /**
      * Any touch that reaches the panel itself closes an open control panel, and returning true
      * consumes it, so it goes no further up the view tree.
      */
     @Override
     public boolean onTouchEvent(MotionEvent motionEvent) {
         if (ControlPanelManager.getInstance().isAnyPanelShown()) {
        	 ControlPanelManager.getInstance().hidePanels(false);
         }

         return true;
     }
     
 	@Override
 	public boolean dispatchKeyEvent(KeyEvent event) {
 		return super.dispatchKeyEvent(event);
 	}
    
    public void setAndroidWidget(ZLAndroidWidget widget) {
		myWidget = widget;
	}
    
    /**
     * Only stores the flag; nothing is redrawn, and refresh replaces it with the Library value.
     */
    public void setTocMode(boolean tocMode) {
		this.tocMode = tocMode;
	}
    
    public boolean isTocMode() {
		return tocMode;
	}
    
    /**
     * Does nothing when the mode is unchanged. Turning edit mode on calls myBookmarks.size(), so
     * the bookmark list must already be loaded. With an empty list, edit mode still turns on but
     * the button keeps its normal label and look. The list is then redrawn so every row's delete
     * icon follows the new mode.
     */
    public void setEditMode(boolean editMode) {
    	if (this.editMode != editMode) {
        	this.editMode = editMode;
        	if (this.editMode && myBookmarks.size() > 0) {
        		delBookmarkButton.setText(mContext.getResources().getString(R.string.del_bookmark_ok));
        		delBookmarkButton.setBackgroundDrawable(buttonBgFactory.createStateDrawable(pressedBgIds));
        	} else {
        		delBookmarkButton.setText(mContext.getResources().getString(R.string.del_bookmark));
        		delBookmarkButton.setBackgroundDrawable(buttonBgFactory.createStateDrawable(normalBgIds));
        	}
        	refreshBookmarkList();
        }
    }
    
    private boolean isEditMode() {
		return editMode;
	}
    
    public List getSpareList() {
    	return null;
    }
    
    /**
     * Both profile colors get their alpha forced to full, for example 0x00336699 becomes
     * 0xff336699. Needs the views found in onFinishInflate. Invalidating the adapters makes their
     * rows redraw with the new textColor.
     */
    public void applyColors() {
    	BookApp app = (BookApp) BookApp.getInstance();
    	
		int colorValue = app.getColorProfile().background.getValue().getIntValue();
		colorValue |= 0xff000000;
		textColor = app.getColorProfile().text.getValue().getIntValue();
        textColor |= 0xff000000;
		
		this.setBackgroundColor(colorValue);
		tocTextView.setTextColor(textColor);
		if (landscape) {
			leftInfoText.setTextColor(textColor);
			fileSizeText.setTextColor(textColor);
			pageNumText.setTextColor(textColor);
			TextView leftLandTitle = (TextView) findViewById(R.id.category_left_title_text);
			leftLandTitle.setTextColor(textColor);
		}
		
		if (tocAdapter != null) {
			tocAdapter.notifyDataSetInvalidated();
		}
		if (bookmarkAdapter != null) {
			bookmarkAdapter.notifyDataSetInvalidated();
		}
    }
    
    /**
     * Dropping the reference makes applyColors skip this adapter; refresh builds a new TocAdapter
     * on every TOC refresh anyway.
     */
    public void clearTocAdapter() {
    	if (tocAdapter != null) {
    		tocAdapter = null;
    	}
    }
    
    /**
     * The next bookmark-tab refresh then builds a new BookmarkAdapter, which registers itself on
     * the list view again.
     */
    public void clearBookmarkAdapter() {
    	if (bookmarkAdapter != null) {
    		bookmarkAdapter = null;
    	}
    }
 	
    /**
     * Finds and wires the child views, then calls refresh before the tab buttons are looked up, so
     * the refresh inside switchTab is not reached from here. The tab backgrounds are then set from
     * the tocMode that refresh just read from Library.
     */
    @Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Log.e(TAG, "[l]on finish inflate.");
		
		tocListView = (ListView) findViewById(R.id.category_toc_list_view);
		tocListView.setFocusableInTouchMode(true);
		bookmarkListView = (ListView) findViewById(R.id.category_bookmark_list_view);
		bookmarkListView.setFocusableInTouchMode(true);
		
		leftInfoText = (TextView) findViewById(R.id.category_left_info_text);
		tocTextView = (TextView) findViewById(R.id.category_toc_text_view);
		
		bookmarkActionLayout = findViewById(R.id.bookmark_action_layout);
		bookmarkActionLayout.setVisibility(View.GONE);
		addBookmarkButton = (Button) findViewById(R.id.bookmark_add_btn);
		addBookmarkButton.setOnClickListener(this);
        addBookmarkButton.setBackgroundDrawable(buttonBgFactory.createStateDrawable(normalBgIds));
		
        delBookmarkButton = (Button) findViewById(R.id.bookmark_del_btn);
        delBookmarkButton.setOnClickListener(this);
        delBookmarkButton.setBackgroundDrawable(buttonBgFactory.createStateDrawable(normalBgIds));
        
        fileSizeText = (TextView) findViewById(R.id.category_left_file_size_text);
        pageNumText = (TextView) findViewById(R.id.category_left_page_num_text);
		
		refresh();
		
        pageButton = (Button) findViewById(R.id.category_page_btn);
		if (pageButton != null) {
			pageButton.setOnClickListener(this);
		}
		markButton = (Button) findViewById(R.id.category_mark_btn);
		if (markButton != null) {
			markButton.setOnClickListener(this);
		}
		
		if (isTocMode()) {
			pageButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.toc_pressed_bg));
			markButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bookmark_normal_bg));
			
			tocListView.invalidate();
			bookmarkActionLayout.setVisibility(View.GONE);
		} else {
			pageButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.toc_normal_bg));
			markButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bookmark_pressed_bg));
			bookmarkActionLayout.setVisibility(View.VISIBLE);
		}
	}
	 
    @Override
	public void onClick(View view) {
    	Log.v(TAG, "onClick");
    	
		if (view == pageButton) {
			// The tab choice is stored in Library before switchTab, because refresh reads tocMode
			// back from there.
			Library.getInstance().setShowBooks(true);
			switchTab(true);
		}
		
		if (view == markButton) {
			Library.getInstance().setShowBooks(false);
			switchTab(false);
		}
		
		if (view == addBookmarkButton) {
			Log.v(TAG, "mAddBookmarkBtn");
			addBookmark();
			com.solvefen.ActivityStats.onEvent(FBReader.instance, "WR_read_bookmarker", "ADD");
			
		}
		
		if (view == delBookmarkButton) {
			Log.v(TAG, "mDelBookmarkBtn");

			// The delete button toggles edit mode; the actual deletion happens when a row is
			// tapped.
			setEditMode(!isEditMode());
			com.solvefen.ActivityStats.onEvent(FBReader.instance, "WR_read_bookmarker", "DEL");
			
		}
		
		
	}
    
	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		Log.v(TAG, "onSizeChange:w[" + w + "]h[" + h + "]");
	}
	
    @Override
    protected void dispatchDraw(Canvas canvas) {
    	super.dispatchDraw(canvas);
    }
    
    /**
     * Adds a bookmark at the start of the current page. A null start cursor adds nothing. For
     * chapter books, the current chapter's Book id goes into the bookmark, and -1 is used
     * otherwise. A bookmark with the same paragraph, element and char indexes and a book id equal
     * to the model book's id only shows a message. myBookmarks must already be loaded by a
     * bookmark-tab refresh.
     */
    private void addBookmark() {
    	BookApp app = (BookApp) BookApp.getInstance();
    	TextSearchEngine textView = app.getTextView();
    	TextCursor cursor = textView.getStartCursor();
		if (cursor.isNull()) {
			return;
		}
		
		Book currentBook = null;
		if (app.Model.isChapterBook()) {
			currentBook = app.Model.getCurrentBook();
		}
		final int xr = cursor.getParagraphIndex();
		final int xrIndex = cursor.getElementIndex();
		final int offset = cursor.getCharIndex();
		for (Object item : myBookmarks) {
			final Bookmark bookmark = (Bookmark) item;
			if (xr == bookmark.getParagraphIndex() && xrIndex == bookmark.getElementIndex() && offset == bookmark.getCharIndex() && bookmark.getBookId() == app.Model.book.getId()) {
				FBReader.instance.showMessage(R.string.exist_bookmark_msg);
				return;
			}
		}

		String bookText = extractText(cursor);
		String shortText = bookText;
		if (shortText.length() == 0) {
			shortText = mContext.getResources().getString(R.string.bookmarks);
		}
		
		Bookmark bookmark = new Bookmark(app.Model.book, textView.getModel().getId(), cursor, 20, true, currentBook != null ? currentBook.getId() : -1L);
		// Inserted at index 0, so the newest bookmark is listed first, right after the header row.
		myBookmarks.add(0, bookmark);
		bookmark.save();
		
		// Adding always leaves edit mode, so the next tap opens a bookmark instead of deleting it.
		this.setEditMode(false);
		
		this.refreshBookmarkList();
    }
    
	/**
	 * Redraws the visible rows and requests layout so a changed item count is picked up; the
	 * adapter data itself is not touched.
	 */
	private void refreshBookmarkList() {
		bookmarkListView.invalidateViews();
		bookmarkListView.requestLayout();
	}
	
	/**
	 * Reloads the table of contents or the bookmark list and the book information.
	 */
	public void refresh() {
		if (Library.getInstance().isShowBooks()) {
			tocMode = true;
		} else {
			tocMode = false;
		}
		
		// This local widget, taken from AndroidLibrary, hides the field set by setAndroidWidget
		// for the rest of the method.
		ZLAndroidWidget myWidget = ((AndroidLibrary) AndroidLibrary.getInstance()).getWidget();

		tocTextView.setVisibility(View.GONE);	
		
    	BookApp app = (BookApp) AppHolder.getInstance();
		// With no book model the method returns here, leaving the lists and the info texts as they
		// were.
		if (app.Model == null) {
			return;
		}
		
		if (isTocMode()) {
			TOCTree model = app.Model.TOCTree;
			{
				final BookModel collection = app.Model;
				// A new TocAdapter is built on every refresh, so expanded nodes and other adapter
				// state do not carry over.
				this.tocAdapter = new TocAdapter(model);
				final int targetPage;
				if (collection.isChapterBook()) {
					// For chapter books the TOC stores the chapter number in ParagraphIndex.
					targetPage = collection.getChapter();
				} else {
					TextCursor cursor = app.getTextView().getStartCursor();
					// A cursor sitting at the end of paragraph 12 counts as paragraph 13.
					targetPage = cursor.getParagraphIndex() + (cursor.isEndOfParagraph() ? 1 : 0);
				}

				// the entry of the current chapter, or the last entry before the current position
				TOCTree itemNode = null;
				TOCTree candidateNode = null;
				// In non-chapter books the loop stops at the first entry at or past the target, so
				// entries at 0, 10 and 25 with target 13 select the entry at 10. With no match
				// (for example, target 0 or a chapter not listed), itemNode stays null and nothing
				// is highlighted.
				for (Object element : (Iterable) model) {
					final TOCTree node = (TOCTree) element;
					final TOCTree.Reference data = node.getReference();
					if (data == null) {
						continue;
					}
					if (collection.isChapterBook()) {
						if (data.ParagraphIndex != targetPage) {
							continue;
						}
					} else {
						if (data.ParagraphIndex >= targetPage) {
							break;
						}
						candidateNode = node;
						continue;
					}

					itemNode = node;
					break;
				}
				if (itemNode == null) {
					itemNode = candidateNode;
				}

				this.tocAdapter.selectNode(itemNode);
				myHighlightedElement = itemNode;	
			}
			bookmarkListView.setVisibility(View.GONE);
			// An empty TOC shows tocTextView in place of the list.
			if (tocAdapter.isEmpty()) {
				tocTextView.setVisibility(View.VISIBLE);
				tocListView.setVisibility(View.GONE);
				Log.v(TAG, "No content!");
			} else {
				tocListView.setVisibility(View.VISIBLE);
				Log.v(TAG, "Yes content!");
			}
			tocListView.invalidateViews();
			tocListView.requestLayout();
			
		} else {
			
			// The first time, the adapter is built and attaches itself to bookmarkListView. Later,
			// a fresh list is handed to it only when it is non-empty, and edit mode is left in
			// that case.
			if (bookmarkAdapter == null) {

            	myBookmarks = myWidget.getBookmarks();
        		if (app.Model != null) {
            		bookmarkAdapter = new BookmarkAdapter(bookmarkListView, myBookmarks, true);
            	} else {
            		findViewById(R.id.this_book).setVisibility(View.GONE);
            	}
			} else {
				myBookmarks = myWidget.getBookmarks();
				if (myBookmarks != null && myBookmarks.size() > 0) {
					bookmarkAdapter.setItems(myBookmarks);
					this.setEditMode(false);
				}
			}
			
			
			tocListView.setVisibility(View.GONE);
			bookmarkListView.setVisibility(View.VISIBLE);
			
			refreshBookmarkList();
		}
		
		Book book = app.getCurrentBook();
		// Only when the current book is missing or is a DiskFile is the last opened book shown,
		// and only then is the title text set.
		if ((book == null || book.file instanceof DiskFile)) {
			Library collection = Library.getInstance();
			book = collection.getLastOpenedBook();
			if (book != null && leftInfoText != null) {
				leftInfoText.setText(book.getTitle());
			}
		}
		
		if (book != null && pageNumText != null) {
			int pageNum = myWidget.getCurrentPage();
			
			
			String pageNumInfo = "";
			
			
			// In both modes, any page number of 0 or more is shown, and a negative value shows the
			// formatting text.
			if (myWidget.isTwoPageMode()) {
				if (pageNum > 0) {
					pageNumInfo = Integer.toString(pageNum);
				} else if (pageNum == 0) {
					pageNumInfo = Integer.toString(pageNum);
				} else {
					pageNumInfo = getResources().getString(R.string.formatting_page);
				}
			} else {
				if (pageNum >= 0) {
					pageNumInfo = Integer.toString(pageNum);
				} else {
					pageNumInfo = getResources().getString(R.string.formatting_page);
				}
			}
			
			pageNumText.setText(getResources().getString(R.string.toc_book_page_num_info) + " " + pageNumInfo);
		}
		
		if (book != null && fileSizeText != null) {
			String fileSizeInfo = "";
			
			BaseFile bookFile = book.file;
			if (bookFile == null) {
				Log.e(TAG, "refresh: mBookSizeInfoTextView file == null");
			} else {
				DiskFile physicalFile = bookFile.getPhysicalFile();
				if (physicalFile != null && !physicalFile.isDirectory()) {
					final long size = physicalFile.size();
					// Bytes are divided as a float, so 1536 bytes shows as "1.5KB".
					fileSizeInfo = size / 1024.0f + "KB";
					fileSizeText.setText(getResources().getString(R.string.toc_book_file_size_info) + " " + fileSizeInfo);
				} else {
					Log.e(TAG, "refresh: mBookPageNumInfoTextView bookFile == null || bookFile.isDirectory()");
				}
			}
		}
	}

	/**
	 * Binds the TOCTree to tocListView through TreeAdapter and turns taps on entries into jumps in
	 * the reader.
	 */
	private final class TocAdapter extends TreeAdapter {
		private final TOCTree rootNode2;

		TocAdapter(TOCTree model) {
			super(tocListView, model);
			rootNode2 = model;
		}
		
		/**
		 * Only for chapter books: an entry counts as downloaded when a file named after its
		 * ParagraphIndex with ".lts" exists in the book's folder, for example "<book path>/7.lts"
		 * for chapter 7.
		 */
		private boolean isDownloaded(TOCTree node) {
			TOCTree.Reference data = node.getReference();
			if (data != null) {
				final BookModel col = ((BookApp) AppHolder.getInstance()).Model;
				if (col != null && col.isChapterBook()) {
					String path = col.getFilePath() + "/";
					String target = ((Integer) data.ParagraphIndex).toString();
					String testPath = path + target + ".lts";
					boolean exists = ((new File(testPath)).exists());
					return exists;
				}
			}
			return false;
		}
		
		/**
		 * Entries without a reference do nothing. Chapter books use ParagraphIndex as the chapter
		 * name, clear any bookmark left on the widget, and reopen the whole book with that chapter
		 * in the intent extras if the widget cannot open it directly. Other books go to the start
		 * of the entry's paragraph, or to the left page of a spread in two-page mode.
		 */
		void openTocItem(TOCTree node) {			
			TOCTree.Reference data = node.getReference();
			
			if (data != null) {
				final BookApp app = (BookApp) AppHolder.getInstance();

				com.solvefen.ActivityStats.onEvent(FBReader.instance, "WR_read_directory");
				
				BookModel collection = app.Model;
				if ((collection.isChapterBook())) {
					{
						FBReader.instance.setReady(false);
						app.setLoadMode(AppHolder.LoadMode.otherChapter);
						final String chapterName = String.valueOf(data.ParagraphIndex);
						myWidget.setBookmark(null);
						if (!myWidget.openChapter(chapterName)) {
							Log.w(TAG, "directly open book!!!");
							FBReader.instance.getIntent().putExtra("chapter", chapterName);
							app.setLoadMode(AppHolder.LoadMode.otherChapter);
							
							app.openFile(new DiskFile(new File(collection.getFilePath())));
							
							myWidget.setReloading(true);
						}
						
						myWidget.hideCategory();
						myWidget.postInvalidate();
					}
				} else {
					
					myWidget.setJumping(true);
					
					if (app.getTextView().isPaged()) {
						final int targetPage = app.getTextView().getPageNumber(data.ParagraphIndex, 0, 0);
						int target = targetPage;
						if (myWidget.isTwoPageMode() && (targetPage % 2 == 0)) {
							--target;
						}
						
						app.getTextView().gotoPage(target);
					} else {
						app.getTextView().gotoPosition(data.ParagraphIndex, 0, 0);
					}

					app.refreshView();
					myWidget.setRepaintNeeded(true);
					myWidget.hideCategory();
					myWidget.postInvalidate();
				}
			}
		}
		
		@Override
		protected boolean toggleNode(TreeNode node) {
			if (super.toggleNode(node)) {
				return true;
			}
			openTocItem((TOCTree) node);
			return true;
		}
		
		/**
		 * Reuses convertView when given. Chapter books hide the page number and show the
		 * downloaded hint instead. Other books show the entry's page in the bracket strings; page
		 * 0 or less falls back to the reference's text, and unpaged text shows the formatting
		 * message.
		 */
		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			View layout;
			
			if (convertView != null) {
				layout = convertView;
			} else {
				layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_toc_tree_item, parent, false);
			}
		
			final TOCTree model = (TOCTree) this.getItem(index);
			if (model == myHighlightedElement) {
				layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.toc_bookmark_list_pressed_bg));
			} else {
				layout.setBackgroundDrawable(null);
			}
			

			final ImageView imageView = (ImageView) layout.findViewById(R.id.toc_tree_item_icon);
			setIconForNode(imageView, model);
			
			TextView titleTextView = (TextView) layout.findViewById(R.id.toc_tree_item_text);
			titleTextView.setTextColor(textColor);
			((TextView) layout.findViewById(R.id.toc_tree_item_text)).setText(model.getText());
			
			final BookApp app = (BookApp) AppHolder.getInstance();
			BookModel collection = app.Model;
			if (collection != null && collection.isChapterBook()) {
				TextView pageNumTextView = (TextView) layout.findViewById(R.id.toc_tree_item_page_number);
				pageNumTextView.setVisibility(View.GONE);
				pageNumTextView.setText("");
				if (isDownloaded(model)) {
					((ImageView) layout.findViewById(R.id.downloaded_hint_image)).setVisibility(View.VISIBLE);
				} else {
					((ImageView) layout.findViewById(R.id.downloaded_hint_image)).setVisibility(View.GONE);
				}
			} else {
				final TOCTree.Reference data = model.getReference();
				final int xrEntityPage;
				TextView pageNumTextView = (TextView) layout.findViewById(R.id.toc_tree_item_page_number);
				if (data != null) {
					if (app.getTextView().isPaged()) {
						xrEntityPage = app.getTextView().getPageNumber(data.ParagraphIndex, 0, 0);
						String pageNumInfo = "";
						if (xrEntityPage > 0) {
							pageNumInfo = Integer.toString(xrEntityPage);
						} else {
							pageNumInfo = data.toString();
						}
						pageNumTextView.setText(getResources().getString(R.string.bookmark_text_left_info) + pageNumInfo + getResources().getString(R.string.bookmark_text_right_info));
					} else {
						pageNumTextView.setText(getResources().getString(R.string.formatting_page));
					}
				}
			}
			
			return layout;
		}
		
		/**
		 * Only entries with children get a menu, whose first item reads collapse or expand
		 * depending on the node's current state.
		 */
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			final TOCTree node = (TOCTree)getItem(info.position);
			if (node.hasChildren()) {
				menu.setHeaderTitle(node.getText());
				TextResource pluginResource = TextResource.getResource("tocView");
				menu.add(0, PROCESS_TREE_ITEM_ID, 0, pluginResource.getChild(isExpanded(node) ? "collapseTree" : "expandTree").getValue());
				menu.add(0, READ_BOOK_ITEM_ID, 0, pluginResource.getChild("readText").getValue());
			}
		}
	}

	/**
	 * With withHeader set, position 0 is an empty header row and the bookmarks start at position
	 * 1: 3 bookmarks give a count of 4, position 1 maps to items[0], and position 0 maps to null.
	 * The constructor registers the adapter and its click handler on the given list view.
	 */
	private final class BookmarkAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private final boolean withHeader;

		BookmarkAdapter(ListView view, List list, boolean flag) {
			items = list;
			withHeader = flag;
			view.setAdapter(this);
			view.setOnItemClickListener(this);
		}
		
		private void updateIcon(ImageView icon) {
			if (isEditMode()) {
				icon.setVisibility(View.VISIBLE);
				icon.setImageResource(R.drawable.bookmark_del);
			} else {
				icon.setVisibility(View.GONE);
			}
		}
		
		@Override
		public final boolean areAllItemsEnabled() {
			return true;
		}
		
		@Override
		public final boolean isEnabled(int position) {
			return true;
		}
		
		@Override
		public final Bookmark getItem(int position) {
			if (withHeader) {
				--position;
			}
			return (position >= 0) ? (Bookmark) items.get(position) : null;
		}
		
		@Override
		public final long getItemId(int position) {
			return position;
		}
		
		@Override
		public final int getCount() {
			return withHeader ? items.size() + 1 : items.size();
		}
		
		@Override
		public final void onItemClick(AdapterView parent, View view, int position, long id) {
			final Bookmark bookmark = getItem(position);
			if (bookmark != null) {
				if (isEditMode()) {
					CategoryPageWidget.this.removeBookmark(position);
				} else {
					openBookmark(bookmark);
				}
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final BookApp app = (BookApp) BookApp.getInstance();
			final ZLAndroidWidget myWidget = ((AndroidLibrary) AndroidLibrary.getInstance()).getWidget();
			
			
			View layout;
			
			if (convertView != null) {
				layout = convertView;
			} else {
				
				
				layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_bookmark_item, parent, false);
			}
			
			ImageView icon = (ImageView) layout.findViewById(R.id.bookmark_item_icon);
			TextView bookLabel = (TextView) layout.findViewById(R.id.bookmark_item_book_text);
			TextView timeInfo = (TextView) layout.findViewById(R.id.bookmark_item_book_number);
			bookLabel.setTextColor(textColor);
			
			View textLayout = layout.findViewById(R.id.bookmark_item_text_layout);
			
			final Bookmark bookmark = getItem(position);
			if (bookmark == null) {
				textLayout.setVisibility(View.GONE);
				icon.setVisibility(View.GONE);
				bookLabel.setVisibility(View.GONE);
				timeInfo.setVisibility(View.GONE);
			} else {
				this.updateIcon(icon);
				textLayout.setVisibility(View.VISIBLE);
				bookLabel.setVisibility(View.VISIBLE);
				bookLabel.setText(bookmark.getText());
				if (withHeader) {
					if (app.getTextView().isPaged()) {
						int XREntityId = bookmark.ParagraphIndex;
						final int XRIndex = bookmark.ElementIndex;
						final int offset = bookmark.CharIndex;
						
						int pageNum = app.getTextView().getPageNumber(XREntityId, XRIndex, offset);
				
						String pageNumInfo = "";
						if (myWidget.isTwoPageMode()) {
							if (pageNum > 0) {
								pageNumInfo = Integer.toString(pageNum);
							} else {
								pageNumInfo = bookmark.toString();
							}
						} else {
							if (pageNum >= 0) {
								pageNumInfo = Integer.toString(pageNum);
							} else {
								pageNumInfo = bookmark.toString();
							}
						}
						timeInfo.setText(getResources().getString(R.string.bookmark_text_left_info) + pageNumInfo + getResources().getString(R.string.bookmark_text_right_info));
					} else {
						TextSearchEngine searchEngine = (TextSearchEngine) AppHolder.getInstance().getCurrentView();
						if (searchEngine != null && searchEngine.getModel() != null) {
							int paragraphs = searchEngine.getModel().getParagraphsNumber();
							
							int paragraphIndex = bookmark.ParagraphIndex;
							
							float paragraphProcessing = (float) paragraphIndex / paragraphs;
							timeInfo.setText(String.format("%.2f%%", Float.valueOf(paragraphProcessing * 100.0F)));
						}
					}
					
					timeInfo.setVisibility(View.VISIBLE);
				} else {
					timeInfo.setVisibility(View.VISIBLE);
					timeInfo.setText(bookmark.getBookTitle());
				}
			}
			
			return layout;
		}
		
		
		/**
		 * The list the rows are drawn from; the constructor and setItems are given myBookmarks.
		 */
		private List items;
		
		public void setItems(List items) {
			this.items = items;
		}
		
		
	}
	
}
