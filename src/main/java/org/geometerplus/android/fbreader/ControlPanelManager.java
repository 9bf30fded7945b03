/*
 * Manages the light, font and search popups that open from top-toolbar buttons, and keeps the most
 * recently constructed manager for getInstance. Each show method returns early while its shown
 * flag is set (the light panel also waits for canShowLight). Otherwise it dismisses its earlier
 * popup without animation, wraps a lazily built content view in a new ActionSheetPopup and sets
 * the flag. Only dismissAllPanels clears the flags and drops the popups, optionally saving the
 * search text and range. hidePanels dismisses without clearing that state, then calls
 * updatePageLayout to resume formatting or rebuild pages after a font change. restorePanelState
 * records the visible panel and showPanelForState reopens it.
 */
package org.geometerplus.android.fbreader;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.syvorio.paging.ActionSheetPopup;
import com.syvorio.resource.ResourceManager;
import com.syvorio.wowreader.R;
import com.syvorio.wowreader.update.StorageManager;

import org.geometerplus.app.core.BookApp;
import org.geometerplus.app.core.TextSearchEngine;
import org.geometerplus.reader.formats.PluginCollection;
import org.geometerplus.reader.formats.FormatPlugin;
import org.geometerplus.reader.formats.RefreshablePlugin;
import org.geometerplus.library.Book;
import org.geometerplus.library.Library;
import org.geometerplus.zlibrary.core.application.AppHolder;
import org.geometerplus.zlibrary.core.filesystem.BaseFile;
import org.geometerplus.zlibrary.core.options.IntegerOption;
import org.geometerplus.zlibrary.core.options.StringOption;
import org.geometerplus.zlibrary.text.view.style.TextStyleCollection;
import org.geometerplus.zlibrary.ui.android.app.AndroidLibrary;
import org.geometerplus.zlibrary.ui.android.view.TopToolMenuControlPanel;
import org.geometerplus.zlibrary.ui.android.view.LightControl;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;

public class ControlPanelManager {	
	public static final String BOOK_PATH_KEY = "BookPath";
	public static final int DIALOG_PAGE_CONTENTS = 100;
	private static final String TAG = "wowReader.ControlPanelManager";
	
	private static final String EEE168_OPEN_BOOK_ACTION = "com.syvorio.action.OPEN_BOOK";
	
	/**
	 * Set by every constructor call, so getInstance returns the latest manager, or null before one
	 * is built.
	 */
	private static ControlPanelManager instance;
	private static final String ORIENTATION_CHANGE_COUNTER_KEY = "org.geometerplus.zlibrary.ui.android.library.androidActiviy.ChangeCounter";
	private static final String REQUESTED_ORIENTATION_KEY = "org.geometerplus.zlibrary.ui.android.library.androidActiviy.RequestedOrientation";
	
	private int changeCounter;
	private SharedPreferences prefs;
	private InputMethodManager inputManager;
	private PowerManager.WakeLock wakeLock;
	
	private String extraLabel;
	Intent intent;
	IntentFilter filter;
	private int lastState;
	private boolean pendingFlag = false;
	private StorageManager storage = null;
	
	private Context mContext;
	
	LightControl fontView = null;
	FontControlPanel toolMenu = null;
	SearchControlPanel searchView = null;
	LightPanelPopup lightPopup = null;
	FontPanelPopup fontPopup = null;
	FontPanelPopup searchPopup = null;
	/**
	 * Set by the matching show method and cleared only in dismissAllPanels; hidePanels leaves them
	 * set, so after it the show methods return at once until dismissAllPanels runs.
	 */
	boolean lightShown = false;
	boolean fontShown = false;
	boolean searchShown = false;
	TopToolMenuControlPanel topToolMenu = null;
	private boolean needsRefresh = false;
	
	static final int REPAINT_CODE = 1;
	protected boolean repaintNeeded = false;
	
	/**
	 * Cleared each time the light popup opens; dismissAllPanels(true) sets it again, and a delayed
	 * MSG_ENABLE_LIGHT_CONTROL message is posted to mHandler at the same moment it is cleared.
	 */
	boolean canShowLight = true;
	private View lightButton;
	private View fontButton = null;
	private View searchButton = null;	
	Handler mHandler = new org.geometerplus.android.fbreader.ControlPanelHandler(this);
	
	private static final int MSG_SDCARD_IS_REMOVED = 1;
	private static final int MSG_ONSTART = 2;
	private static final int MSG_ONRESUME = 3;
	private static final int MSG_ONCONFIGURATIONCHANGED = 4;
	private static final int MSG_ENABLE_LIGHT_CONTROL = 5;
	private static final int MSG_RESTORE_ACTION_SHEET = 6;
	private static final int MSG_CHECK_FONT_CHANGE = 7;
	private static final int MSG_DELAYED_TIME = 100;
	
	private static final int TOP_TOOL_MENU_TOP = 40;
	
	private String searchText = null;
	private int savedPosX = 0;
	private int savedPosY = 0;
	
	/**
	 * Panel code written by updateCurrentPanelState and consumed by showPanelForState: 0 none, 1
	 * light, 2 font, 3 search.
	 */
	private int currentPanel = 0;
	private int PANEL_NONE = 0;
	private int PANEL_LIGHT = 1;
	private int PANEL_FONT = 2;
	private int PANEL_SEARCH = 3;
	
	protected ControlPanelManager(Context context) {
		mContext = context;
		instance = this;
    }	

	/**
	 * Reuses one LightControl until dismissAllPanels drops it, but sets its left margin on every
	 * call from the anchor's global left edge, e.g. a button whose visible rect starts at x=120
	 * gives a margin of 120.
	 */
	private View getFontPanelView(Context context, Rect pos) {
		if (null == fontView) {
			fontView = new LightControl(context);
		}
		int margin = pos.left;
		fontView.setLeftMargin(margin);
		return fontView;
	}

	/**
	 * Builds the FontControlPanel with mContext, not the argument; the same panel is returned
	 * until dismissAllPanels sets toolMenu to null.
	 */
	private View getToolMenuView(Context context) {
		if (null == toolMenu) {
			toolMenu = new FontControlPanel(mContext);
		}
		return toolMenu;
	}

	public static ControlPanelManager getInstance() {
		return instance;
	}

	private static AndroidLibrary getAndroidActivity() {
		return (AndroidLibrary) AndroidLibrary.getInstance();
	}
	
	protected BaseFile getBookFromIntent(Intent intent) {
		String filePath = intent.getStringExtra(BOOK_PATH_KEY);
		if (filePath == null) {
			final Uri data = intent.getData();
			if (data != null) {
				filePath = data.getPath();
			}
		}
		if (filePath != null) {
			return BaseFile.byPath(filePath);
		}
		return null;
	}
	
	/**
	 * Returns quietly when there is no app instance or no open book; only a format plugin
	 * implementing RefreshablePlugin is asked to refresh.
	 */
	private void refreshCurrentBook() {
		final BookApp book = (BookApp) BookApp.getInstance();
		if (book == null) {
			return;
		}
		final Book b = book.getCurrentBook();
		if (b == null) {
			return;
		}
		final FormatPlugin plugin = PluginCollection.instance().getPlugin(b.file);
		if (plugin instanceof RefreshablePlugin) {
			((RefreshablePlugin) plugin).refresh();
		}
	}
	
	/**
	 * Acts only while the tool menu's pending-repaint flag is set, comparing the base style's font
	 * size and family (family ignoring case) with the values stored in the panel. A null widget
	 * returns with the flag still set, so a later call can retry. Example: option size 24 against
	 * a stored 22 takes the rebuild branch, deleting the current book's page cache and storing 24,
	 * so the next identical check only resumes formatting.
	 */
	final void updatePageLayout() {
		if (isToolMenuShown()) {
		    final ZLAndroidWidget widget = ((AndroidLibrary) AndroidLibrary.getInstance()).getWidget();
			if (widget == null) {
				return;
			}
			final StringOption fontFamily = TextStyleCollection.getInstance().getBaseStyle().fontFamilyOption;
			final IntegerOption fontSize = TextStyleCollection.getInstance().getBaseStyle().fontSizeOption;
			// same font: only resume formatting; otherwise the pages are rebuilt
			if (fontSize.getValue() == toolMenu.getFontSize() && fontFamily.getValue().equalsIgnoreCase(toolMenu.getFontFamily())) {
			    final TextSearchEngine searchEngine = (TextSearchEngine) AppHolder.getInstance().getCurrentView();
			    // Formatting is requested again only when it has neither finished nor is running,
			    // so an active pass is not restarted.
			    if (!searchEngine.isFormatFinished() && !searchEngine.isFormatting()) {
			        Log.v(TAG, "need continue formatting pages!");
			        widget.setFormatPending(true);
			    }
				setToolMenuShown(false);
				widget.setRedrawNeeded(true);
				widget.postInvalidate();
			} else {
				final Book book = ((BookApp) BookApp.getInstance()).getCurrentBook();
				Log.v(TAG, "request to init pages!!!!");
				// Passes 1 as the second argument for a landscape widget and 0 otherwise.
				Library.getInstance().deleteBookPageCacheFile(book, widget.isLandscape() ? 1L : 0L);
				setToolMenuShown(false);
				// Storing the new font here lets the next call with unchanged options take the
				// cheap branch above.
				toolMenu.setFontSize(fontSize.getValue());
				toolMenu.setFontFamily(fontFamily.getValue());
				widget.setPagesReset(true);
				widget.setPagesReady(false);
				((TextSearchEngine) AppHolder.getInstance().getCurrentView()).setFormatFinished(false);			
				// started once the previous pass's done state is cleared: cleared after the start, it could throw the new pass's pages away
				widget.setFormatPending(true);
				widget.postInvalidate();
			}
		}
	}
	
	/**
	 * Checks light, then font, then search, so the first visible view wins; View.isShown also
	 * needs every ancestor visible, and a view already dropped by dismissAllPanels counts as not
	 * shown.
	 */
	private void updateCurrentPanelState() {
	    currentPanel = PANEL_NONE;
        if (fontView != null && fontView.isShown()) {
            currentPanel = PANEL_LIGHT;
        } else if (toolMenu != null && toolMenu.isShown()) {
            currentPanel = PANEL_FONT;
        } else if (searchView != null && searchView.isShown()) {
            currentPanel = PANEL_SEARCH;
        }
	}

	/**
	 * The saved search text and start/end positions reach a search view only when one is first
	 * created; an existing view keeps its own state.
	 */
	private View getSearchPanelView(Context context) {
        if (null == searchView) {
            searchView = new SearchControlPanel(mContext);
            searchView.setSearchText(getSearchText());
            searchView.onResultsChanged(getSavedPosX(), getSavedPosY());
        }
        return searchView;
    }
	
	/**
	 * Light popup styled from named ResourceManager drawables; FontPanelPopup differs only in its
	 * border drawable and serves both the font and search panels.
	 */
	class LightPanelPopup extends ActionSheetPopup {
		public LightPanelPopup(Context context, View contentView) {
			super(context, contentView);
		}

		@Override
		protected Drawable createDropShadow() {
			return ResourceManager.getDrawable("as_drop_shadow");
		}

		@Override
		protected Drawable createContentBorder() {
			return ResourceManager.getDrawable("top_tool_light_bg");
		}
		
		@Override
		protected Drawable createArrowUp() {
			return ResourceManager.getDrawable("as_arrow_up");
		}
	}

	/**
	 * The anchor is recorded before the canShowLight gate, so it is kept even when the call
	 * returns without opening the panel. duration is the delay in milliseconds before
	 * MSG_ENABLE_LIGHT_CONTROL is delivered; showPanelForState passes 2000.
	 */
	public void showLightPanel(View anchor, int duration) {
		if (lightShown) {
			return;
		}
		lightButton = anchor;
		if (!canShowLight) {
			return;
		}
		if (lightPopup != null) {
		    // Any exception from dismissing the old popup is ignored so the new popup still opens.
		    try {
                lightPopup.setAnimationEnabled(false);
                lightPopup.dismiss();
            } catch (Exception ex) {
            }
		}
		final Rect rect = new Rect();
		anchor.getGlobalVisibleRect(rect);
		
		final View contentView = getFontPanelView(mContext, rect);
		lightPopup = new LightPanelPopup(mContext, contentView);
		lightPopup.setDismissListener(new org.geometerplus.android.fbreader.LightPanelDismissListener(this));
        lightPopup.showAroundView(anchor);	
		canShowLight = false;
		// the light panel can be reopened once this delay has passed
		mHandler.sendEmptyMessageDelayed(MSG_ENABLE_LIGHT_CONTROL, duration);
		lightShown = true;
    }
	
	class FontPanelPopup extends ActionSheetPopup {
		public FontPanelPopup(Context context, View contentView) {
			super(context, contentView);
		}

		@Override
		protected Drawable createDropShadow() {
			return ResourceManager.getDrawable("as_drop_shadow");
		}

		@Override
		protected Drawable createContentBorder() {
			return ResourceManager.getDrawable("top_tool_font_bg");
		}
		
		@Override
		protected Drawable createArrowUp() {
			return ResourceManager.getDrawable("as_arrow_up");
		}
	}
	
	public void showFontPanel(View anchor) {
		if (fontShown) {
            return;
        }
		fontButton = anchor;
		if (fontPopup != null) {
		    try {
		        fontPopup.setAnimationEnabled(false);
                fontPopup.dismiss();
            } catch (Exception ex) {
            }		    
		}
		final View contentView = getToolMenuView(mContext);
		fontPopup = new FontPanelPopup(mContext, contentView);
		fontPopup.setDismissListener(new org.geometerplus.android.fbreader.FontPanelDismissListener(this));
        fontPopup.showAroundView(anchor);		
		fontShown = true;
	}
	
	public void showSearchPanel(View anchor) {
        if (searchShown) {
            return;
        }
        if (searchPopup != null) {
            try {
                searchPopup.setAnimationEnabled(false);
                searchPopup.dismiss();
            } catch (Exception ex) {
            }
        }
        searchButton = anchor;
        final View contentView = getSearchPanelView(mContext);
        // The soft keyboard is hidden only on the first call, the one that creates inputManager;
        // later calls find it set and skip the hide.
        if (null == inputManager) {
            inputManager = (InputMethodManager) mContext.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
        searchPopup = new FontPanelPopup(mContext, contentView);
        searchPopup.setDismissListener(new org.geometerplus.android.fbreader.SearchPanelDismissListener(this));
        searchPopup.showAroundView(anchor);        
        searchShown = true;
    }
	
	public SearchControlPanel getSearchView() {
	    return searchView;
	}
	
	/**
	 * Reports the shown flags, not actual view visibility, so it stays true after hidePanels.
	 */
	public boolean isAnyPanelShown() {
	    return lightShown || fontShown || searchShown;
	}

	/**
	 * With saveState true the light panel is re-enabled and the search text and start/end indices
	 * are copied into the saved fields; with false both are left as they were. The light and font
	 * content views are dropped with their popups, but searchView is kept, so the next search
	 * popup reuses it instead of reseeding from the saved fields.
	 */
	public void dismissAllPanels(boolean saveState) {
		if (saveState) {
			canShowLight = true;			
		}
		if (lightPopup != null) {
		    try {
                lightPopup.setAnimationEnabled(false);
                lightPopup.dismiss();
            } catch (Exception ex) {
            }
		    lightPopup = null;
			fontView = null;
		}
		if (fontPopup != null) {
		    try {
                fontPopup.setAnimationEnabled(false);
                fontPopup.dismiss();
            } catch (Exception ex) {
            }		    
		    fontPopup = null;
			toolMenu = null;			
		}
		if (searchPopup != null) {
            try {
                searchPopup.setAnimationEnabled(false);
                searchPopup.dismiss();
            } catch (Exception ex) {
            }
            if (saveState) {
                setSearchText(searchView.getSearchText());
                setSavedPosX(searchView.getStartIndex());
                setSavedPosY(searchView.getEndIndex());
            }
            searchPopup = null;
        }
		// Flags and anchors are reset even when no popup existed, so the show methods no longer
		// return early on their flags.
		lightShown = false;
		fontShown = false;
		searchShown = false;
		
		lightButton = null;
		fontButton = null;
		searchButton = null;
	}
	
	/**
	 * A true argument makes the call a no-op. Otherwise the popups are dismissed but their
	 * references, anchors and shown flags are kept, which reshowSearchPanel needs.
	 */
	public void hidePanels(boolean show) {
		if(show) {
			Log.v(TAG, "Cannot show all control panels!");
			return;
		}
		if (lightPopup != null) {
		    try {
                lightPopup.setAnimationEnabled(false);
                lightPopup.dismiss();
            } catch (Exception ex) {
            }
		}
		if (fontPopup != null) {
		    try {
		        fontPopup.setAnimationEnabled(false);
                fontPopup.dismiss();
            } catch (Exception ex) {
            }
		}
		if (searchPopup != null) {
		    // A search in progress keeps its popup open and returns before the keyboard is hidden
		    // and before updatePageLayout runs.
		    if (searchView.isSearching()) {
		        return;
		    } else {
		        try {
		            searchPopup.setAnimationEnabled(false);
                    searchPopup.dismiss();
                } catch (Exception ex) {
                }
		    }
		    if (null == inputManager) {
	            inputManager = (InputMethodManager) mContext.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	        }
		    inputManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);		    
		}
		// Runs after the panels are hidden, so a pending font-panel change reaches the page
		// layout.
		updatePageLayout();
	}
	
	/**
	 * Maps the tool menu's shown state onto its pending-repaint flag; with no tool menu the setter
	 * does nothing and the getter reports false, so updatePageLayout is skipped once
	 * dismissAllPanels drops the panel.
	 */
	public void setToolMenuShown(boolean isShown) {
		if (toolMenu != null) {
		    toolMenu.setPendingRepaint(isShown);
		}
	}
	
	public boolean isToolMenuShown() {
	    return toolMenu != null ? toolMenu.isPendingRepaint() : false;	    
	}

	public void setPendingFlag(boolean flag) {
	    pendingFlag = flag;
	}
	
	public boolean isPendingFlag() {
	    return pendingFlag;
	}
	
	protected boolean isPanelHidden() {
		return false;
	}

	protected void onPanelReset() {
	    // nothing to do
	}
	
	public String getSearchText() {
		return searchText;
	}
	
	public int getSavedPosX() {
		return savedPosX;
	}
	
	public int getSavedPosY() {
		return savedPosY;
	}
	
	public void setSavedPosX(int posX) {
		savedPosX = posX;
	}
	
	public void setSavedPosY(int posY) {
		savedPosY = posY;
	}
	
	public void setSearchText(String text) {
		searchText = text;
	}

    /**
     * Reopens the search popup only while both its popup and anchor are still held, as after
     * hidePanels; dismissAllPanels clears them.
     */
    public void reshowSearchPanel() {
        if (searchPopup != null && searchButton != null) {
            showSearchPanel(searchButton);
        }	    
    }
    
    public int getCurrentPanel() {
        return currentPanel;
    }
    
    /**
     * Finds the matching button in the activity's top tool menu and reopens that panel, the light
     * panel with a 2000 ms reopen delay. The recorded state is cleared only when a panel view is
     * visible afterwards, so a failed lookup leaves it for a later call.
     */
    public void showPanelForState() {
        final int panel = getCurrentPanel();
        if (panel != PANEL_NONE) {
            if (panel == PANEL_LIGHT) {
                topToolMenu = (TopToolMenuControlPanel) FBReader.instance.getMainLayout().findViewById(R.id.top_tool_menu);
                if (topToolMenu != null) {
                    lightButton = topToolMenu.findViewById(R.id.top_tool_menu_light_btn);
                    if (lightButton != null) {
                        showLightPanel(lightButton, 2000);
                    }
                }
            }
            if (panel == PANEL_FONT) {
                topToolMenu = (TopToolMenuControlPanel) FBReader.instance.getMainLayout().findViewById(R.id.top_tool_menu);
                if (topToolMenu != null) {
                    fontButton = topToolMenu.findViewById(R.id.top_tool_menu_font_btn);
                    if (fontButton != null) {
                        showFontPanel(fontButton);
                    }
                }
            }
            if (panel == PANEL_SEARCH) {
                topToolMenu = (TopToolMenuControlPanel) FBReader.instance.getMainLayout().findViewById(R.id.top_tool_menu);
                if (topToolMenu != null) {
                    searchButton = topToolMenu.findViewById(R.id.top_tool_menu_search_btn);
                    if (searchButton != null) {
                        showSearchPanel(searchButton);
                    }
                }
            }
            if((fontView != null && fontView.isShown())
                    || (toolMenu != null && toolMenu.isShown())
                    || (searchView != null && searchView.isShown())) {
                currentPanel = PANEL_NONE;
            }
        }        
    }
    
	/**
	 * Records a panel only when none is pending, so a recorded panel survives until
	 * showPanelForState consumes it. Call it while the panel is still visible and before
	 * dismissAllPanels, which drops the light and font views and makes them undetectable.
	 */
	public void restorePanelState() {
        if (getCurrentPanel() == PANEL_NONE) {
            updateCurrentPanelState();
        }
    }
}
