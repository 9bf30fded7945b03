/*
 * Keeps one lazily built instance of each reader page view, keyed by a path string, so each panel
 * is created at most once until clear discards them. getView maps a path to its page, and on first
 * request it creates the page and records it in views. setActivity rebinds all recorded pages when
 * the hosting activity changes. routePath splits a slash-separated path, releases each named page
 * and then releases the home page. setActivity should come before getView, because pages are built
 * with whatever activity is held at that moment.
 */
package com.syvorio.wowreader.bookonline;

import android.util.Log;

import com.syvorio.wowreader.bookonline.view.BookChapterDetailView;
import com.syvorio.wowreader.bookonline.view.BookDetailPageView;
import com.syvorio.wowreader.bookonline.view.BookmarkPageView;
import com.syvorio.wowreader.bookonline.view.CategoryBookPageView;
import com.syvorio.wowreader.bookonline.view.CategoryListPageView;
import com.syvorio.wowreader.bookonline.view.CategorySearchPageView;
import com.syvorio.wowreader.bookonline.view.CategorySearchResultPageView;
import com.syvorio.wowreader.bookonline.view.FavoritesPageView;
import com.syvorio.wowreader.bookonline.view.HomePageView;
import com.syvorio.wowreader.bookonline.view.LocalCategoryPageView;
import com.syvorio.wowreader.bookonline.view.TopChannelDetailPageView;
import com.syvorio.wowreader.bookonline.view.TopChannelPageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 动态View工厂，负责产生各个View，保证每个UI面板只被创建一次。
 */
public class DynamicViewFactory
{
    /**
     * Path names grouped by kind and filled once by the static block. listPaths receives both
     * CATEGORY_LIST and TOPCAT_LIST, and detailPaths receives four detail variants.
     */
    private static Set searchPaths = new HashSet();
    private static Set listPaths = new HashSet();
    private static Set localBookPaths = new HashSet();
    private static Set relatedBookPaths = new HashSet();
    private static Set detailPaths = new HashSet();
    private static Set bookmarkPaths = new HashSet();
    private static Set searchResultPaths = new HashSet();

	/**
	 * Eager singleton built at class load. Its page fields start null and its activity starts
	 * unset.
	 */
	private static final DynamicViewFactory instance = new DynamicViewFactory();
	private BookOnlineActivity activity;
	
	private HomePageView homeView = null;
	private CategoryListPageView categoryView = null;
	private CategoryBookPageView categoryPageView = null;
	private CategorySearchPageView searchView = null;
	private LocalCategoryPageView localBookView = null;
	private BookmarkPageView bookmarkView = null;
	private BookDetailPageView detailView = null;
	private BookChapterDetailView detailChapterView = null;
	/**
	 * Every page created by getView, in creation order, so that setActivity can rebind them all.
	 * clear empties it.
	 */
	private List<MainViewController> views = new ArrayList<>();
	private CategorySearchResultPageView searchResultView = null;
	private TopChannelPageView topCatView = null;
	private TopChannelDetailPageView topView = null;
	private FavoritesPageView favoritesView = null;
	
    private DynamicViewFactory() {
    }	
    /**
     * 单例模式
     */
    public static DynamicViewFactory getInstance() {
        return instance;
    }
    
	static {
	        initCategoryPaths();
	        initLocalBookPaths();
            initRelatedBookPaths();
            initSearchPaths();
            initDetailPaths();
	        initTopCatPaths();
	        initBookmarkPaths();
	        initSearchResultPaths();
	}
	
	private static void initSearchPaths() {
	        searchPaths.add("SEARCH_BOOK");
	}
	private static void initTopCatPaths() {
        listPaths.add("TOPCAT_LIST");
}
	private static void initCategoryPaths() {
	        listPaths.add("CATEGORY_LIST");
	}
	
	private static void initLocalBookPaths() {
	        localBookPaths.add("LOCAL_BOOK");
	}
	
	private static void initRelatedBookPaths() {
            relatedBookPaths.add("RELATED_BOOK");
    }

	
	private static void initDetailPaths() {
	        detailPaths.add("DETAIL_BOOK");
	        detailPaths.add("SEARCH_DETAIL_BOOK");
	        detailPaths.add("LOCAL_DETAIL_BOOK");
            detailPaths.add("RELATED_DETAIL_BOOK");
	}
	private static void initBookmarkPaths() {
        bookmarkPaths.add("LOCAL_BOOKMARK");
}
	
	private static void initSearchResultPaths() {
        searchResultPaths.add("SEARCH_RESULT_BOOK");
}
	
	/**
	 * Tears down each created page by removing its child views and nulling its field, then empties
	 * views. After this, the next getView for any path builds a fresh page. The held activity is
	 * kept.
	 */
	public void clear(){
		if(homeView != null){
			homeView.removeAllViews();
			homeView=null;
		}
		
		if(categoryView != null){
			categoryView.removeAllViews();
			categoryView=null;
		}
		
		if(categoryPageView != null){
			categoryPageView.removeAllViews();
			categoryPageView = null;
		}
		
		if(searchView != null){
			searchView.removeAllViews();
			searchView = null;
		}
		
		if(localBookView != null){
			localBookView.removeAllViews();
			localBookView = null;
		}
		if(bookmarkView != null){
			bookmarkView.removeAllViews();
			bookmarkView = null;
		}
		
		if(detailView!=null){
			detailView.removeAllViews();
			detailView = null;
		}
		
		if (detailChapterView != null) {
		        detailChapterView.removeAllViews();
		        detailChapterView=null;
		}
		
		views.clear();
		
		if (searchResultView != null) {
                searchResultView.removeAllViews();
                searchResultView = null;
         }		
        if (topCatView != null) {
            topCatView.removeAllViews();
            topCatView = null;
     }		
        if (topView != null) {
             topView.removeAllViews();
             topView = null;
     }   
        if (favoritesView != null) {
            favoritesView.removeAllViews();
            favoritesView = null;
    }   
		
	}
	
	/**
	 * Returns the cached page for path, building it with the current activity and appending it to
	 * views on first use. path must not be null. Any path not matched below yields null, including
	 * RELATED_BOOK and the detail variants other than DETAIL_BOOK.
	 */
	public MainViewController getView(String path) {
		MainViewController view = null; 
		// The root path "/" selects the home page.
		if (path.equals("/")) {
			if (homeView == null) {
				Log.e("dyncmic", "new");
				
				homeView = new HomePageView(activity);
				views.add(homeView);
			}
			view = homeView;
		} else if (path.equals("CATEGORY_LIST")) {
			if (categoryView == null) {
				categoryView = new CategoryListPageView(activity);
                views.add(categoryView);
			}
			view = categoryView;
		} else if (path.equals("CATEGORY_PAGE")) {
			if (categoryPageView == null) {
				categoryPageView = new CategoryBookPageView(activity);
                views.add(categoryPageView);
			}
			view = categoryPageView;
		} else if (path.equals("SEARCH_BOOK")) {
			if (searchView == null) {
				searchView = new CategorySearchPageView(activity);
                views.add(searchView);
			}
			view = searchView;
		} else if (path.equals("SEARCH_RESULT_BOOK")) {
            if (searchResultView == null) {
                searchResultView = new CategorySearchResultPageView(activity);
                views.add(searchResultView);
            }
            view = searchResultView;
        } else if (path.equals("LOCAL_BOOKMARK")) {
            if (bookmarkView == null) {
                bookmarkView = new BookmarkPageView(activity);
                views.add(bookmarkView);
            }
            view = bookmarkView;
        } else if (path.equals("LOCAL_BOOK")) {
			if (localBookView == null) {
				localBookView = new LocalCategoryPageView(activity);
                views.add(localBookView);
			}
			view = localBookView;
		} else if (path.equals("DETAIL_BOOK")) {
			if (detailView == null) {
				detailView = new BookDetailPageView(activity);
                views.add(detailView);
			}
			view = detailView;
		} else if (path.equals("DETAIL_BOOK_CHAPTER")) {
		        if (detailChapterView == null) {
		            detailChapterView = new BookChapterDetailView(activity);
                    views.add(detailChapterView);
		        }
		        view = detailChapterView;		
		} else if (path.equals("TOPCAT_LIST")) {
                if (topCatView == null) {
                    topCatView = new TopChannelPageView(activity);
                    views.add(topCatView);
                }
                view = topCatView;              
        } else if (path.equals("TOP")) {
                if (topView == null) {
                    topView = new TopChannelDetailPageView(activity);
                    views.add(topView);
                }
                view = topView;         
        } else if (path.equals("FAVORITES_BOOK")) {
                if (favoritesView == null) {
                    favoritesView = new FavoritesPageView(activity);
                    views.add(favoritesView);
                }
                view = favoritesView;
        }
        return view;
	}
	
	/**
	 * Releases every page named in path and then the home page. For
	 * "/CATEGORY_LIST/CATEGORY_PAGE", split gives ["", "CATEGORY_LIST", "CATEGORY_PAGE"], so the
	 * loop starts at index 1 to skip the empty leading piece and releases the category list and
	 * the category page. For "/", split returns no pieces, so only home is released.
	 */
	public void routePath(String path) {
		Log.v("DynamicViewFactory", "routePath[" + path + "]");

		String paths[] = path.split("/");
		if (paths.length > 1) {
			for(int i = 1; i < paths.length; i++) {
                // Each segment must be a path that getView recognises, because its result is
                // dereferenced directly. A segment seen for the first time creates that page just
                // before releasing it.
                getView(paths[i]).release();
			}
		}
		// Requires the home page to have been created by an earlier getView("/").
		homeView.release();
	}
	
	/**
	 * Returns true only when a different activity reference is given. In that case each page
	 * already created is rebound to it, and pages made later pick it up in getView. Passing the
	 * same activity again does nothing and returns false.
	 */
	public boolean setActivity(BookOnlineActivity activity) {
		boolean ret = false;
		if (activity != this.activity) {
			this.activity = activity;
			for (MainViewController view : views) {
				if(view != null) {
					view.bindActivity(activity);
				}
			}
			ret = true;
		}
		return ret;
	}

	
	/**
	 * Direct access to the local book page. It is null until getView("LOCAL_BOOK") builds it, and
	 * again after clear.
	 */
	public MainViewController getLocalBookView() {
        return localBookView;
    }
}
