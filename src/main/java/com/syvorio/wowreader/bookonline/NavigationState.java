/*
 * Mutable navigation and list-display state for the activity, plus process-wide static lookup
 * tables. route, category, subCategory and keyword are package-private and written directly by
 * MainViewBase during navigation, while the remaining fields change only through setters. The
 * static maps are shared by all instances and handed out live, so a caller's put is seen
 * everywhere, and naviTitles is filled once, by the first instance constructed. clear resets the
 * category and drops the current and pending lists but keeps the route, keyword and paging values.
 */
package com.syvorio.wowreader.bookonline;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.syvorio.resource.ResourceManager;
import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.adapter.BookListItem;

import java.util.HashMap;
import java.util.Map;

public class NavigationState {
	
	/**
	 * Tab codes 0 to 3; the tabType default of 1 equals TAB_NEW.
	 */
	static final int TAB_TOP = 0;
    static final int TAB_NEW = 1;
    static final int TAB_HOT = 2;
    static final int TAB_TOTAL = 3;
    
    /**
     * Route keys are matched against the last path segment of a route. Prefix checks in this
     * package use String.contains, so a prefix matches anywhere: "LOCAL" matches "LOCAL_BOOK",
     * "LOCAL_BOOKMARK" and "LOCAL_DETAIL_BOOK".
     */
    public static final String ROUTE_HOME = "/";
    public static final String ROUTE_CATEGORY_PREFIX = "CATEGORY";
    public static final String ROUTE_CATEGORY_LIST = "CATEGORY_LIST";
    public static final String ROUTE_CATEGORY_PAGE = "CATEGORY_PAGE";

    public static final String ROUTE_SEARCH_PREFIX = "SEARCH";
    public static final String ROUTE_SEARCH_BOOK = "SEARCH_BOOK";

    /**
     * ROUTE_TOP_PREFIX and ROUTE_TOP_DETAIL are the same string, and "TOPCAT_LIST" contains it
     * too.
     */
    public static final String ROUTE_TOP_PREFIX = "TOP";
    public static final String ROUTE_TOP_CHANNEL = "TOPCAT_LIST";
    public static final String ROUTE_TOP_DETAIL = "TOP";

    public static final String ROUTE_DETAIL_PREFIX = "DETAIL";
    public static final String ROUTE_DETAIL_BOOK = "DETAIL_BOOK";

    public static final String ROUTE_RELATED_PREFIX = "RELATED";
    public static final String ROUTE_RELATED_BOOK = "RELATED_BOOK";
    public static final String ROUTE_DETAIL_BOOK_CHAPTER = "DETAIL_BOOK_CHAPTER";

    public static final String ROUTE_FAVORITES_PREFIX = "FAVORITES";
    public static final String ROUTE_FAVORITES_BOOK = "FAVORITES_BOOK";

    public static final String ROUTE_LOCAL_PREFIX = "LOCAL";
    public static final String ROUTE_LOCAL_BOOK = "LOCAL_BOOK";
    public static final String ROUTE_LOCAL_BOOKMARK = "LOCAL_BOOKMARK";
    public static final String ROUTE_LOCAL_DETAIL_BOOK = "LOCAL_DETAIL_BOOK";
    
    public static final String ROUTE_SEARCH_RESULT_BOOK = "SEARCH_RESULT_BOOK";
    public static final String ROUTE_SEARCH_DETAIL_BOOK = "SEARCH_DETAIL_BOOK";
    public static final String ROUTE_RELATED_DETAIL_BOOK = "RELATED_DETAIL_BOOK";

	/**
	 * Set false by onBackPressed; navigateCategory and SdCardStateReceiver set it back to true.
	 */
	private boolean backAllowed = true;
	private boolean refreshing = false;
	private boolean popupShowing = false;
	
	private int selectedIndex = -1;
	private int previousIndex = -1;

	private boolean moreAvailable = true;
	
	private boolean fromSearch = false;
	/**
	 * Display defaults are tab 1, page 1, one column, sort 1, view mode 2, list style 1, ranking
	 * 1, tab index 1 and scroll 0; clear does not restore them.
	 */
	private int tabType = 1;
	private int pageNumber = 1;
	private int columns = 1;
	private int sortType = 1;
    private int viewMode = 2;
    private int listStyle = 1;
    private int ranking = 1;
    private int tabIndex = 1;
    private int scrollOffset = 0;
    /**
     * Paging saved by a page's release() and read back when it is shown again: the home page's
     * first item and sort mode, the top channel list's sort mode, the top channel page's channel.
     */
    private int startCount = 1;
    private int sortMode = 1;
    private int pageIndicator = 1;

	/**
	 * Package-private so MainViewBase can write them directly. route must stay non-null because
	 * navigateTo calls equals and length on it, and category "all" is the home value that
	 * navigateTo restores for "/".
	 */
	String subCategory = null;
	String route = "/";
	String category = "all";
	String keyword = null;
	
	private BookListItem currentList = null;
	/**
	 * Stored only via setLastRoute; navigateTo keeps its own previous route in a local variable
	 * instead.
	 */
	private String lastRoute = null;
	private BookListItem pendingList = null;
	private BookListItem secondaryList = null;
	private String sourceUrl = null;
	
	private boolean headerVisible = false;
	
	/**
	 * Raw-typed maps filled by the static initializer below; getters hand out these same objects,
	 * not copies.
	 */
	private static Map searchRoutes;
	private static Map topRoutes;
	private static Map relatedRoutes;
	private static Map categoryRoutes;
	private static Map naviTitles;
	private static Map categoryCovers;
	    
    static {
        searchRoutes = new HashMap();
        searchRoutes.put("book", ROUTE_SEARCH_BOOK);
        topRoutes = new HashMap();
        relatedRoutes = new HashMap();
        relatedRoutes.put("book", ROUTE_RELATED_BOOK);
        categoryRoutes = new HashMap();
        // "all" maps to "/" itself rather than to a route key, which navigateCategory turns into
        // the home route.
        categoryRoutes.put("all", "/");
        categoryRoutes.put("book", ROUTE_CATEGORY_LIST);
        naviTitles = new HashMap();
        categoryCovers = new HashMap();
        // Fetched once at class initialization; every getCategoryCover("book") call returns this
        // one Drawable object.
        categoryCovers.put("book",ResourceManager.getDrawable("unknown_cover_90x120"));
    }
    public static String getNaviTitle(String key){
        // Returns null for an unknown key, and for every key until the first NavigationState is
        // constructed.
        return (String)naviTitles.get(key);
    }
    
    public static Drawable getCategoryCover(String key){
        return (Drawable)categoryCovers.get(key);
    }
    
    /**
     * searchRoutes and relatedRoutes both map "book" to their book routes; topRoutes starts empty.
     */
    public static Map getSearchRoutes(){
        return searchRoutes;
    }
    
    public static Map getTopRoutes(){
        return topRoutes;
    }
    
    public static Map getRelatedRoutes(){
        return relatedRoutes;
    }
    
    public static Map getCategoryRoutes(){
        return categoryRoutes;
    }
    
    public static Map getNaviTitles(){
        return naviTitles;
    }
    
    public NavigationState(Context context){
        // Only the first instance fills naviTitles, and context must be a BookOnlineActivity or
        // the cast throws ClassCastException.
        if (naviTitles.isEmpty()) {
            naviTitles.put("book", ((BookOnlineActivity)context).getString(R.string.navi_text_bookmark));
        }
    }
    
    /**
     * Public counterpart to onBackPressed; also called with true on each category navigation and
     * storage switch.
     */
    public void setBackAllowed(boolean value){
        backAllowed = value;
    }
    
    public void setRefreshing(boolean value){
        refreshing = value;
    }
    
    public void setPopupShowing(boolean value){
        popupShowing = value;
    }
    
    public void setSelectedIndex(int value){
        selectedIndex = value;
    }
    
    public void setPreviousIndex(int value){
        previousIndex = value;
    }
    
    public void setTabType(int value){
        tabType = value;
    }
    
    public void setSortType(int value){
        sortType = value;
    }
    
    public void setListStyle(int value){
        listStyle = value;
    }
    

    public void setTabIndex(int value){
        tabIndex = value;
    }
    
    public void setHeaderVisible(boolean value){
        headerVisible = value;
    }
    
    public void setFromSearch(boolean value){
        fromSearch = value;
    }
    
    public void setMoreAvailable(boolean value){
        moreAvailable = value;
    }
    
    public String getKeyword(){
        return keyword;
    }
    
    /**
     * Stored by reference; clear sets it back to null.
     */
    public void setCurrentList(BookListItem currentList){
        this.currentList = currentList;
    }
    
    public void setSourceUrl(String sourceUrl){
        this.sourceUrl = sourceUrl;
    }
    
    public void setKeyword(String keyword){
        this.keyword = keyword;
    }
    
    public void setCategory(String category){
        this.category = category;
    }
    
    /**
     * setRoute(null) would make the next navigateTo throw, since it dereferences the stored route.
     */
    public void setRoute(String route){
        this.route = route;
    }
    
    public void setSubCategory(String subCategory){
        this.subCategory = subCategory;
    }
    
    public void setLastRoute(String lastRoute){
        this.lastRoute = lastRoute;
    }
    
    public void setPageNumber(int pageNumber){
        this.pageNumber = pageNumber;
    }
    
    public void setRanking(int ranking){
        this.ranking = ranking;
    }
    
    public void setColumns(int columns){
        this.columns = columns;
    }
    
    public void setViewMode(int viewMode){
        this.viewMode = viewMode;
    }
    
    public void setScrollOffset(int scrollOffset){
        this.scrollOffset = scrollOffset;
    }
    
    public void setStartCount(int startCount){
        this.startCount = startCount;
    }
    
    public void setSortMode(int sortMode){
        this.sortMode = sortMode;
    }
    
    public void setPageIndicator(int pageIndicator){
        this.pageIndicator = pageIndicator;
    }
    
    public int getStartCount() {
        return startCount;
    }
    
    public int getSortMode() {
        return sortMode;
    }
    
    public int getPageIndicator() {
        return pageIndicator;
    }
    
    /**
     * Also nulled by clear; the secondary list is not.
     */
    public void setPendingList(BookListItem pendingList){
        this.pendingList = pendingList;
    }
    
    public void setSecondaryList(BookListItem secondaryList){
        this.secondaryList = secondaryList;
    }
    
    /**
     * Route, keyword, secondary list, source URL and paging values are left unchanged.
     */
    public void clear(){
        category = "all";
        subCategory = null;
        currentList = null;
        pendingList = null;
    }

    public boolean isPopupShowing() {
        return popupShowing;
    }

    public String getLastRoute() {
        return lastRoute;
    }
    
    public boolean isFromSearch() {
        return fromSearch;
    }
    
    public int getTabType() {
        return tabType;
    }
    
    public int getSortType() {
        return sortType;
    }
    
    public int getListStyle() {
        return listStyle;
    }
    
    public int getTabIndex() {
        return tabIndex;
    }
    
    public int getPageNumber() {
        return pageNumber;
    }
    
    public int getRanking() {
        return ranking;
    }
    
    public int getColumns() {
        return columns;
    }
    
    public int getViewMode() {
        return viewMode;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }
    
    public boolean isMoreAvailable() {
        return moreAvailable;
    }
    
    /**
     * Only clears the back flag; it does not change the route.
     */
    void onBackPressed(){
        backAllowed = false;
    }
    
    public boolean isBackAllowed(){
        return backAllowed;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getPreviousIndex() {
        return previousIndex;
    }

    public boolean isHeaderVisible() {
        return headerVisible;
    }

    public String getCategory() {
        return category;
    }

    public String getRoute() {
        return route;
    }

    public BookListItem getCurrentList() {
        return currentList;
    }
    
    public BookListItem getPendingList() {
        return pendingList;
    }
    
    public BookListItem getSecondaryList() {
        return secondaryList;
    }

    public String getSubCategory() {
        return subCategory;
    }
}
