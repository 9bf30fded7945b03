/*
 * The reader's top toolbar: a LinearLayout whose buttons, wired in onFinishInflate, start the
 * library, font, light, search, table of contents, rotation and settings actions. Visibility
 * changes travel as message codes through a handler into fade, which slides the bar in or out. A
 * bookmark tap starts a worker thread, guarded by bookmarkTaskRunning, that runs saveBookmark.
 * That method reloads the widget's bookmark list, rejects a duplicate of the current start
 * position, saves a new bookmark and posts a toast code back through the same handler. Other
 * methods switch between button sets for the table of contents, light-only and resume states.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.ui.MovableBookShelvesActivity;
import com.syvorio.wowreader.ui.SettingActivity;
import com.syvorio.wowreader.update.StateDrawableView;

import java.util.List;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.library.Book;
import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.library.Library;
import org.geometerplus.zlibrary.ui.android.app.AndroidLibrary;

public class TopToolMenuControlPanel extends LinearLayout  implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Show and hide post these codes as message.what; MessageHandler maps them by number, and both
	 * show codes reach the same fade call, as do both hide codes.
	 */
	private interface VisibilityMode {
		int SHOW_ANIMATED = 0;
		int SHOW_INSTANTLY = 1;
		int HIDE_ANIMATED = 2;
		int HIDE_INSTANTLY = 3;
	}

	private static final String TAG = "wowReader.TopToolMenuControlPanel";

	private View menuView;
	
	/**
	 * Set in onFinishInflate from the display shape; it picks which rotation icon the button gets.
	 */
	private boolean landscape = true;
	
	Button libraryButton;
	Button fontButton;
	Button tocButton;
	Button lightButton;
	Button resumeButton;
	Button searchButton;
	Button bookmarkButton;
	Button rotationButton;
	Button settingButton;
	
	/**
	 * Codes posted from the bookmark worker; they must differ from the VisibilityMode values
	 * because both share one handler.
	 */
	private static final int MSG_SHOW_TOAST_BOOKMARK_OK = 1000;
    private static final int MSG_SHOW_TOAST_BOOKMARK_EXISTS = 1001;

	private Context mContext;
	AnimationSet showAnimation, hideAnimation;
	/**
	 * Raw list of Bookmark objects, replaced by loadBookmarks on each save; a new bookmark is
	 * inserted at index zero.
	 */
	private List bookmarks;
	private StateDrawableView drawableFactory;

	/**
	 * Each icon array holds three drawable ids, the normal image followed by the pressed image
	 * twice, and is fed to the state drawable factory.
	 */
	Integer[] returnToLibraryIcons = { R.drawable.top_tool_menu_return_to_library, R.drawable.top_tool_menu_return_to_library_pressed, R.drawable.top_tool_menu_return_to_library_pressed}; 
	Integer[] fontIcons = { R.drawable.top_tool_menu_font, R.drawable.top_tool_menu_font_pressed, R.drawable.top_tool_menu_font_pressed}; 
	Integer[] tocIcons = { R.drawable.top_tool_menu_toc, R.drawable.top_tool_menu_toc_pressed, R.drawable.top_tool_menu_toc_pressed}; 
	Integer[] lightIcons = { R.drawable.top_tool_menu_light, R.drawable.top_tool_menu_light_pressed, R.drawable.top_tool_menu_light_pressed}; 
	Integer[] searchIcons = { R.drawable.top_tool_menu_search, R.drawable.top_tool_menu_search_pressed, R.drawable.top_tool_menu_search_pressed}; 
	Integer[] resumeIcons = { R.drawable.top_tool_menu_resume, R.drawable.top_tool_menu_resume_pressed, R.drawable.top_tool_menu_resume_pressed}; 
	Integer[] bookmarkIcons = { R.drawable.top_tool_menu_bookmark, R.drawable.top_tool_menu_bookmark_pressed, R.drawable.top_tool_menu_bookmark_pressed}; 
	Integer[] rotationToLandIcons = { R.drawable.top_tool_menu_rotation_to_land, R.drawable.top_tool_menu_rotation_to_land_pressed, R.drawable.top_tool_menu_rotation_to_land_pressed}; 
	Integer[] rotationToPortIcons = { R.drawable.top_tool_menu_rotation_to_port, R.drawable.top_tool_menu_rotation_to_port_pressed, R.drawable.top_tool_menu_rotation_to_port_pressed}; 
	Integer[] settingIcons = { R.drawable.top_tool_menu_setting, R.drawable.top_tool_menu_setting_pressed, R.drawable.top_tool_menu_setting_pressed}; 
	
	/**
	 * Created together with the panel, so its messages are handled on the thread that built the
	 * panel rather than on the bookmark worker.
	 */
	private Handler handler = new MessageHandler(this);
	
    /**
     * 当前是否有线程在访问数据库,避免过多次插入数据库
     */
    boolean bookmarkTaskRunning = false;
    
	/**
	 * Toast实例,用于显示提示信息
	 */
	private Toast toast = null;

	public TopToolMenuControlPanel(Context context, AttributeSet set) {
		super(context, set);
		setDrawingCacheEnabled(false);
		init(context);
	}

	/**
	 * Called through the handler. One Toast is created lazily at the bottom of the screen and then
	 * reused, with only its text and short duration reset for each message.
	 */
	final void showToast(int resId){
    	String msg = FBReader.instance.getText(resId).toString();
		if(toast == null){
			toast = Toast.makeText(FBReader.instance, "", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
		}
		toast.setText(msg);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Builds a short excerpt starting at the cursor. It stops once 20 words or three sentence or
	 * paragraph ends are counted, at the end of the text, or at a section end after some text is
	 * taken. Words are joined by spaces and paragraphs by newlines. Example: a last paragraph "Hi
	 * there. More text" gives "Hi there." with two saved words; since 2 is under four, the pending
	 * " More text" is appended, giving "Hi there. More text".
	 */
	private String extractText(org.geometerplus.zlibrary.text.view.TextCursor position) {
        int len = 0; //纪录提取到的词数
        int sNum = 0; //纪录截取的句子个数
        int savedLen = 0; //最近一次句子结束时的词数
        
        // Works on a new cursor constructed from the argument rather than advancing the argument
        // itself.
        position = new org.geometerplus.zlibrary.text.view.TextCursor(position);
        
        StringBuilder result = new StringBuilder();
        StringBuilder sentence = new StringBuilder();//以逗号、冒号、分号、右括号或句末标点结束的文字片段
        StringBuilder word = new StringBuilder();
        boolean lineStart = false;
        boolean isBlank = true;
        
        // len counts the words taken, and sNum counts closed sentences and flushed paragraphs;
        // either limit ends the excerpt.
        OUT: while (len < 20 && sNum < 3) {
            while (true) {
                if (position.isEndOfParagraph()) {
                    // No further paragraph means the text has ended, so whatever was gathered goes
                    // to the tail step.
                    if (!position.nextParagraph()) {
                        break OUT;
                    }
    
                    // Once something is collected, a section end stops the excerpt so it does not
                    // run into the next section.
                    if (result.length() > 0 && position.getParagraphCursor().isEndOfSection()) {
                        break OUT;
                    }
                    // A paragraph end closes whatever is pending: the current word joins the
                    // sentence, and the sentence joins the result as one counted unit, after a
                    // newline if a line break is due.
                    if (word.length() > 0) {
                        sentence.append(word);
                        word.delete(0, word.length());
                    }
                    if (sentence.length() > 0) {
                        if (lineStart) {
                            result.append("\n");
                        }
                        result.append(sentence);
                        sentence.delete(0, sentence.length());
                        sNum++;
                        savedLen = len;
                    }

                    if (result.length() > 0) {
                        lineStart = true; //换行
                    }
                    isBlank = true;

                    continue;
                }

                final org.geometerplus.zlibrary.text.view.TextElement element = position.getElement();
                // Only words are taken; other elements are stepped over.
                if (element instanceof org.geometerplus.zlibrary.text.view.TextWord) {
                    final org.geometerplus.zlibrary.text.view.TextWord wordElement = (org.geometerplus.zlibrary.text.view.TextWord)element;
                    if (!isBlank) //不是段落开头
                            word.append(" ");

                    word.append(wordElement.data, wordElement.offset, wordElement.length);
                    len++;
                    
                    // The word's final character decides whether it closes a sentence or a clause;
                    // any other word stays pending in word.
                    final char c = wordElement.data[wordElement.offset + wordElement.length - 1];
                    switch(c){
                    	// Sentence end: the pending clause and word move into the result, and
                    	// savedLen records the word count at this point.
                    	case '.': 
                    	case '?':
                    	case '!':
                    		sNum ++;
                    		if (lineStart) {
                                result.append("\n");
                                lineStart = false; //开始一行
                            }
                            sentence.append(word);
                            word.delete(0, word.length());
                            result.append(sentence);
                            sentence.delete(0, sentence.length());
                            savedLen = len;
                            break;
                    	// Clause end: the word joins sentence, but nothing reaches the result
                    	// until a sentence end, a paragraph end or the tail step.
                    	case ',':
                    	case ':':
                    	case ';':
                    	case ')':
                            sentence.append(word);
                            word.delete(0, word.length());
                            break;
                    }
                    isBlank = false;
                    
                }

                // Each step to the next element returns to the outer loop, so the word and
                // sentence limits are checked again.
                position.nextWord();
                continue OUT;
            }
        }
        
        // If fewer than four words lie in finished sentences, the unfinished part is added: the
        // pending clause text if there is any, otherwise the pending word. Example: stopping at 20
        // words with savedLen 3 appends the trailing fragment, while with savedLen 12 it is
        // dropped.
        if (savedLen < 4) {
        	if (sentence.length() == 0) {
                sentence.append(word);
            } 
            if (lineStart) {
                result.append("\n");
            }
            result.append(sentence);
        }
        
        return result.toString();
    }

	/**
	 * Called on the handler's thread. It starts the slide animation matching the request, sets the
	 * visibility, raises the panel above its siblings and asks for a redraw.
	 */
	final void fade(final int visibility, final float from, final float to){

		// This compares a View visibility constant with SHOW_ANIMATED. View.VISIBLE is 0, the same
		// value, so VISIBLE plays the slide-in and GONE plays the slide-out.
		if(VisibilityMode.SHOW_ANIMATED == visibility) {
			//显示的时候使用动画效果
			startShowAnimation();
		}else{
			//隐藏的时候使用动画效果
			startHideAnimation();
		}
		
		Log.v(TAG, "fade:[" + visibility + "]");
		this.setVisibility(visibility);
		
		// Keeps the bar drawn over the other children of its parent, such as the page content.
		this.bringToFront();

		this.postInvalidate();
	}
	
	private void handleLightClick(View control, int flag) {
    	Log.v(TAG, "clickLight");
    	
    	// Hands off to the panel manager with the light button as the anchor view.
    	org.geometerplus.android.fbreader.ControlPanelManager.getInstance().showLightPanel(control, flag);
	}
	
	private void resumeReading() {
		AndroidLibrary alib = (AndroidLibrary) AndroidLibrary.getInstance();
		ZLAndroidWidget widget = alib.getWidget();
		widget.resumeReading();
	}
	
    private void init(Context context) {
    	mContext = context;  	
    }
    
    /**
     * Runs on the worker thread started by addBookmark, so results go back through handler
     * messages rather than touching views. Each cached bookmark is compared with the current start
     * cursor before anything is saved.
     */
    final void saveBookmark() {
        loadBookmarks();

    	final org.geometerplus.app.core.BookApp fbreader = (org.geometerplus.app.core.BookApp) org.geometerplus.app.core.BookApp.getInstance();
        final org.geometerplus.app.core.TextSearchEngine textModel = fbreader.getTextView();
        final org.geometerplus.zlibrary.text.view.TextCursor position = textModel.getStartCursor();
        // A null cursor means there is no position to mark; no message is posted in that case.
        if (!position.isNull()) {
            final int start = position.getParagraphIndex();
            final int end = position.getElementIndex();
            final int textLen = position.getCharIndex();
            for (Object item : bookmarks) {
            	Bookmark b = (Bookmark) item;
            	int oldStart = b.getParagraphIndex();
            	int oldEnd = b.getElementIndex();
            	int oldLen = b.getCharIndex();
            	// A match needs equal paragraph, element and character indexes and the same book
            	// id; an identical position in another book does not count.
            	if(start == oldStart && end == oldEnd && textLen == oldLen ){ //判断下是否是有已经存在的书签了
            		//如果相同的书签已经存在.则发送Toast提示信息,不继续执行接下来的插入操作
            		if(b.getBookId() == fbreader.Model.book.getId()){
                		// Returning here skips the save; BookmarkSaveTask still clears the busy
                		// flag afterwards.
                		handler.sendEmptyMessage(MSG_SHOW_TOAST_BOOKMARK_EXISTS);
                		return;
                	}
            	}
			}
        } else {
        	return;
        }

        // If the excerpt is empty, the bookmarks string resource is used in its place.
        String workingText = extractText(position);
        if (workingText.length() == 0) {
        	workingText = mContext.getResources().getString(R.string.bookmarks);
        }
        
        final Book book;
        // Chapter books pass the current chapter book's id to the bookmark; other books pass -1.
        if (fbreader.Model.isChapterBook()) {
            book = fbreader.Model.getCurrentBook();

        } else{
        	book = null;
        }

        Bookmark bookmark =  new Bookmark(fbreader.Model.book, textModel.getModel().getId(), position, 20, true,book != null ? book.getId() : -1);
        bookmark.save();
        bookmarks.add(0, bookmark);
        // The toast is posted through the handler because this method runs off the panel's thread.
        handler.sendEmptyMessage(MSG_SHOW_TOAST_BOOKMARK_OK);
	}
    
	private void handleFontClick(View control) {
    	Log.v(TAG, "clickFont");
    	
    	org.geometerplus.android.fbreader.ControlPanelManager.getInstance().showFontPanel(control);
	
	}

	private void handleSearchClick(View control) {
    	org.geometerplus.android.fbreader.ControlPanelManager.getInstance().showSearchPanel(control);
	
	}

    private void startShowAnimation() {
    	// Builds the slide-in set once and reuses it. It moves the panel from one own height above
    	// its place down to that place over 200 ms, eased at both ends, and keeps the end state.
    	if(showAnimation == null){
    		showAnimation = new AnimationSet(true);
	        showAnimation.addAnimation(new TranslateAnimation(
	        		Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
	        		Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f));
	        showAnimation.setFillAfter(true);
	    	showAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
	    	showAnimation.setDuration(200);
	    	showAnimation.setAnimationListener(new ShowAnimationListener(this));
    	}
    	
    	this.startAnimation(showAnimation);
    	
    }
    
    private void startHideAnimation() {
    	// The same pattern in reverse: it slides up by one own height over 500 ms and holds there,
    	// and HideAnimationListener tells the widget the menu is hidden when it ends.
    	if(hideAnimation == null){
    		hideAnimation = new AnimationSet(true);
            hideAnimation.addAnimation(
            		new TranslateAnimation(
            				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f));
    		hideAnimation.setFillAfter(true);
    		hideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
    		hideAnimation.setDuration(500);
    		hideAnimation.setAnimationListener(new HideAnimationListener(this));
    	}
    	
    	this.startAnimation(hideAnimation);
    }
    
    private void returnToLibrary() {
    	Log.v(TAG, "clickReturnLibrarh");

		AndroidLibrary alib = (AndroidLibrary) AndroidLibrary.getInstance();
		
		// Finishes the current activity, flags the shelf screen to animate, and starts it with
		// CLEAR_TOP so that activities above an existing shelf instance are closed.
		alib.finish();
		MovableBookShelvesActivity.setAnimationPending(true);
		Intent intent = new Intent(mContext, MovableBookShelvesActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Library lib = Library.getInstance();
		lib.setOpenMode(4);
		mContext.startActivity(intent);
    }
    
    private void openToc() {
    	Log.v(TAG, "clickToc");

		AndroidLibrary alib = (AndroidLibrary) AndroidLibrary.getInstance();
		ZLAndroidWidget widget = alib.getWidget();
		widget.showToc();
    }
    
    private void openSettings() {

    	AndroidLibrary alib = (AndroidLibrary) AndroidLibrary.getInstance();
		// Toggles the activity orientation through the library; the rotation button calls this.
		alib.toggleActivityOrientation();
    }
    
    /**
     * Starts at most one bookmark save thread at a time, and taps made while a save runs are
     * dropped. BookmarkSaveTask clears the flag when saveBookmark returns.
     */
    final void addBookmark() {
    	if (!bookmarkTaskRunning) {
            bookmarkTaskRunning = true;
            new Thread(new BookmarkSaveTask(this)).start();
        }
    }
    
    public void show(boolean animate) {
    	// Visibility changes go through the handler, so show and hide may be called from any
    	// thread while fade runs on the panel's thread.
    	handler.sendEmptyMessage(animate ? VisibilityMode.SHOW_ANIMATED : VisibilityMode.SHOW_INSTANTLY);
    }

    public void hide(boolean animate) {
    	handler.sendEmptyMessage(animate ? VisibilityMode.HIDE_ANIMATED : VisibilityMode.HIDE_INSTANTLY);
    }

	@Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);  
    }
	
	/**
	 * Replaces the cached list with whatever list the reader widget holds and returns it.
	 */
	public List loadBookmarks(){
		AndroidLibrary alib = (AndroidLibrary) AndroidLibrary.getInstance();
		ZLAndroidWidget widget = alib.getWidget();
		bookmarks = widget.getBookmarks();
		return bookmarks;
	}
	
	@Override
	public void onClick(View v) {
		AndroidLibrary alib = (AndroidLibrary) AndroidLibrary.getInstance();
		ZLAndroidWidget widget = alib.getWidget();
		Log.v(TAG, "onClick");
		// A tap while the panel is not visible re-enables page touches and clears the widget's
		// menu-shown state instead of running a button action.
		if(this.getVisibility() != View.VISIBLE){
			widget.setTouchEnabled(true);
			widget.setMenuShown(false);
		}else{
			// Any button tap first stops the menu auto-hide, and then the tapped view is matched
			// by identity.
			widget.setAutoHideMenu(false);
			
			if(v == libraryButton){
				    		returnToLibrary();
			}else if(v == fontButton){
				    		handleFontClick(fontButton);
			}else if(v == lightButton){
				    		handleLightClick(lightButton, 800);
			}else if(v == searchButton){
				    		handleSearchClick(searchButton);
			}else if(v == tocButton){
			    		openToc();
			}else if(v == bookmarkButton){
				    		addBookmark();
			}else if(v == resumeButton){
							resumeReading();
			}
			else if(v == rotationButton){
			    		openSettings();
			}else if(v == settingButton){
			    		mContext.startActivity(new Intent(mContext, SettingActivity.class));
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		// All buttons are looked up inside the top_tool_menu child, which also gets this touch
		// listener, so the inflated layout must contain these ids.
		menuView = findViewById(R.id.top_tool_menu);
		menuView.setOnTouchListener(this);
		
		drawableFactory = new StateDrawableView(mContext);
		//返回按钮点击事件
		libraryButton = (Button)menuView.findViewById(R.id.top_tool_menu_library_btn);
		libraryButton.setBackgroundDrawable(drawableFactory.createStateDrawable(returnToLibraryIcons));
		libraryButton.setOnClickListener(this);
		libraryButton.setVisibility(View.GONE);
		
		//字体选择按钮点击事件
		fontButton = (Button)menuView.findViewById(R.id.top_tool_menu_font_btn);
		fontButton.setBackgroundDrawable(drawableFactory.createStateDrawable(fontIcons));
		fontButton.setOnClickListener(this);
		
		//亮度与灯光模式选择按钮点击事件
		lightButton = (Button) menuView.findViewById(R.id.top_tool_menu_light_btn);
		lightButton.setBackgroundDrawable(drawableFactory.createStateDrawable(lightIcons));
		lightButton.setOnClickListener(this);
		
		//搜索按钮点击事件
		searchButton = (Button) menuView.findViewById(R.id.top_tool_menu_search_btn);
		searchButton.setBackgroundDrawable(drawableFactory.createStateDrawable(searchIcons));
		searchButton.setOnClickListener(this);
		
		//目录按钮点击事件
		tocButton = (Button)menuView.findViewById(R.id.top_tool_menu_toc_btn);
		tocButton.setBackgroundDrawable(drawableFactory.createStateDrawable(tocIcons));
		tocButton.setOnClickListener(this);

		bookmarkButton = (Button)menuView.findViewById(R.id.top_tool_menu_bookmark_btn);
		bookmarkButton.setBackgroundDrawable(drawableFactory.createStateDrawable(bookmarkIcons));
		// The bookmark button gets its own listener, which adds the bookmark and logs a statistic,
		// instead of this panel's onClick.
		bookmarkButton.setOnClickListener(new BookmarkClickListener(this));
		
		resumeButton = (Button) menuView.findViewById(R.id.top_tool_menu_resume_btn);
		resumeButton.setBackgroundDrawable(drawableFactory.createStateDrawable(resumeIcons));
		resumeButton.setOnClickListener(this);
		
		rotationButton = (Button)menuView.findViewById(R.id.top_tool_menu_rotation_btn);
		rotationButton.setOnClickListener(this);
		// Landscape gets the to-portrait icon and portrait gets the to-landscape icon; a square
		// display counts as portrait.
		Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		landscape = display.getHeight() < display.getWidth();
		if(landscape) {
			rotationButton.setBackgroundDrawable(drawableFactory.createStateDrawable(rotationToPortIcons));
		} else {
			rotationButton.setBackgroundDrawable(drawableFactory.createStateDrawable(rotationToLandIcons));
		}
		
		settingButton = (Button)menuView.findViewById(R.id.top_tool_menu_setting_btn);
		settingButton.setBackgroundDrawable(drawableFactory.createStateDrawable(settingIcons));
		settingButton.setOnClickListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		AndroidLibrary alib = (AndroidLibrary) AndroidLibrary.getInstance();
		ZLAndroidWidget widget = alib.getWidget();

		// Touches on the menu view follow the same visibility rule as onClick and are always
		// consumed.
		if(this.getVisibility() != View.VISIBLE){
			widget.setTouchEnabled(true);
			widget.setMenuShown(false);
		}else{
			widget.setAutoHideMenu(false);
			
		}
		return true;
	}

	/**
	 * Consuming every touch on the panel stops it from falling through to the page beneath.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		return true;
	}

	/**
	 * The raw values are View constants: 0 is visible, 4 is invisible with its space kept, and 8
	 * is gone. For the table of contents, font and search hide but keep their space, bookmark is
	 * removed and resume is shown. The null checks allow calls before inflation finishes.
	 */
	public void hideForToc() {
    	Log.v(TAG, "hideSomethingItInToc");
    	if(fontButton != null)
    		fontButton.setVisibility(4);
    	if(searchButton != null)
    		searchButton.setVisibility(4);
    	if(bookmarkButton != null)
    		bookmarkButton.setVisibility(8);
    	if(resumeButton != null)
    		resumeButton.setVisibility(0);
	}
	
	/**
	 * Reverses hideForToc: font, search and bookmark become visible again and resume is removed.
	 */
	public void showAllAfterToc() {
    	Log.v(TAG, "showAllAfterToc");
    	if(fontButton != null)
    		fontButton.setVisibility(0);
    	if(searchButton != null)
    		searchButton.setVisibility(0);
    	if(bookmarkButton != null)
    		bookmarkButton.setVisibility(0);
    	if(resumeButton != null)
    		resumeButton.setVisibility(8);
	}
	
	/**
	 * Removes every button except light, which becomes invisible while keeping its place; settings
	 * is left unchanged. Unlike the table of contents pair, this method and the next two need
	 * onFinishInflate to have run.
	 */
	public void hideAllExceptLight() {
		libraryButton.setVisibility(8);
		fontButton.setVisibility(8);
		tocButton.setVisibility(8);
		lightButton.setVisibility(4);
		searchButton.setVisibility(8);
		resumeButton.setVisibility(8);
		bookmarkButton.setVisibility(8);
		rotationButton.setVisibility(8);
	}
	
	/**
	 * Normal reading set: library and resume are removed, rotation is invisible but keeps its
	 * space, and the rest are shown; settings is left as it was.
	 */
	public void showNormalControls() {
		libraryButton.setVisibility(8);
		fontButton.setVisibility(0);
		tocButton.setVisibility(0);
		lightButton.setVisibility(0);
		searchButton.setVisibility(0);
		resumeButton.setVisibility(8);
		bookmarkButton.setVisibility(0);
		rotationButton.setVisibility(4);
	}
	
	/**
	 * Resume set: light and resume are shown; table of contents, rotation, font and search are
	 * invisible with their space kept; library and bookmark are removed.
	 */
	public void showResumeControls() {
		libraryButton.setVisibility(8);
		tocButton.setVisibility(4);
		lightButton.setVisibility(0);
		resumeButton.setVisibility(0);
		rotationButton.setVisibility(4);
		fontButton.setVisibility(4);
		searchButton.setVisibility(4);
		bookmarkButton.setVisibility(8);
	}
	
}
