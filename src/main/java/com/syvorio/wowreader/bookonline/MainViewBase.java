/*
 * Abstract page container that swaps route-bound controllers in and out of one shared view.
 * navigateTo reduces a route to its last path segment, fetches the matching controller from
 * DynamicViewFactory, deactivates the previous route's controller, then binds and activates the
 * new one. navigateCategory maps a category to a route and delegates to navigateTo. A handler
 * carries load callbacks and refresh requests to MainViewMessageHandler, and touch dispatch hides
 * the keyboard on taps outside the focused search box.
 */
package com.syvorio.wowreader.bookonline;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class MainViewBase extends LinearLayout {
	
    /**
     * Codes that MainViewMessageHandler switches on; 1 is also sent by SdCardStateReceiver.
     */
    public static final int MSG_DATA_LOADING_FINISHED = 0;
    public static final int MSG_REFRESH_DYNAMIC_VIEW = 1;
    
    private static final String TAG = "MainViewBase";
    
    protected final BookOnlineActivity activity;

    protected ViewGroup titleContainer;
    protected ViewGroup searchContainer;
	protected EditText searchBox;
	protected TextView titleView;
    protected ImageButton backButton;
    protected ImageButton searchButton;
    protected ImageButton homeButton;
    protected ImageButton menuButton;
    
	protected MainViewController currentController = null;
    protected int searchWidth = 0;
	protected InputMethodManager inputMethodManager = null;
	/**
	 * Bound to the looper of the thread that constructs this view; both message codes above are
	 * dispatched there.
	 */
	Handler handler = new MainViewMessageHandler(this);


    public MainViewBase(Context context) {
		super(context);
        activity = (BookOnlineActivity)context;
	}

	private void onReset() {
	}

	public final synchronized void postCallback(DataLoadCallback callback){
		// Drops any callback still queued, so when loads finish close together only the last one
		// posted gets onLoaded.
		handler.removeMessages(MSG_DATA_LOADING_FINISHED);
		Message msg = Message.obtain();
		msg.obj = callback;
		msg.what = MSG_DATA_LOADING_FINISHED; 
		handler.sendMessage(msg);
	}
	
	void setTitleView(TextView titleView) {
		// A View may have only one parent, so it is detached first or addView would throw;
		// titleContainer must already be set.
		ViewGroup vg = (ViewGroup)titleView.getParent();
		if (vg != null) {
			vg.removeView(titleView);
		}
		this.titleView = titleView;
		titleContainer.addView(this.titleView);
	}
	
	void setSearchBox(EditText editText){
		ViewGroup vg = (ViewGroup)editText.getParent();
		if (vg != null) {
		    vg.removeView(editText);
		}
		this.searchBox = editText;
		searchContainer.addView(searchBox);
		// Uses the width stored by setSearchWidth; a later setSearchWidth call does not resize a
		// box already added.
		searchBox.setWidth(searchWidth);
	}
	
	public void setSearchWidth(int width) {
		this.searchWidth = width;
	}
	
	public void navigateTo(String uiRoute){
		MainViewController uiView;
		Log.d(TAG,"uiRoute path ============ "+ uiRoute);
		
		// Without a task runner nothing happens, not even the route update.
		if(activity.getTaskRunner() == null){
		    Log.d(TAG,"getThumbnailDownloader = null, the activity maybe is backgrount");
		} else {
            activity.getTaskRunner().reset();
            
            String historyRoute = activity.getNavigator().route;
            String key;
    		// The new route is stored before the controller lookup, so it stays changed even when
    		// the lookup below returns null.
    		activity.getNavigator().route = uiRoute;
    		
    		if(!historyRoute.equals(uiRoute) && !uiRoute.contains(NavigationState.ROUTE_SEARCH_PREFIX)
    				&& searchBox != null){
    		    searchBox.setText("");
    		}
    
    		
    		// Key is the last path segment: "/LOCAL_BOOK" gives "LOCAL_BOOK" and a route without
    		// '/' is used whole. "/" (length 1) keeps "/" and resets category to "all" and
    		// subCategory to null.
    		if(uiRoute.length() > 1){
    			key = uiRoute.substring(uiRoute.lastIndexOf('/') + 1);
    		}else{
    			key = uiRoute;
    			//coming to home
    			activity.getNavigator().category = "all";
    			activity.getNavigator().subCategory = null;
    		}
    		
    		String lastKey;
    		if(historyRoute.length() > 1){
    			lastKey = historyRoute.substring(historyRoute.lastIndexOf('/') + 1);
    		}else{
    			lastKey = NavigationState.ROUTE_HOME;
    		}
    
    	    uiView = DynamicViewFactory.getInstance().getView(key);
    	    if(uiView==null){
    	        Log.d(TAG,"uiRoute view is null ! ============");
    	        return;
    	    }
    
    		// When the route is unchanged, key equals lastKey, so the same controller is
    		// deactivated and then activated again; MSG_REFRESH_DYNAMIC_VIEW relies on this to
    		// reload a page.
    		MainViewController viewToHide = DynamicViewFactory.getInstance().getView(lastKey);
    		if(viewToHide != null && viewToHide.getView2() != null){
    			viewToHide.deactivate();
    		}
    		
    		if (uiView.getView2() != this) {
                uiView.bindView(this);
            }
            uiView.activate();
    		currentController = uiView;
    		
    		Log.v(TAG,"key["+key+"]lastkey["+lastKey+"]mCurrentCategory["+activity.getNavigator().category+"]sub["+activity.getNavigator().subCategory+"]");
		}
	}
	
	protected void onViewShown(View view){
	}
	
	protected void onViewHidden(View view){
	}
    
	public void setTitle(String title) {
		this.titleView.setText(title);
	}
	
	void onTitleChanged(String subTitle) {
	    
	}

	public void onSubtitleChanged(String subtitle){
	    
	}
	

	public void enableSearchButton() {
		this.searchButton.setClickable(true);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only a press while the search box has focus is checked; the event is passed on
        // afterwards either way, so the tap still reaches its target.
        if (searchBox != null && event.getAction() == MotionEvent.ACTION_DOWN){
            if(searchBox.isFocused()){
                Rect rect = new Rect();
                searchBox.getGlobalVisibleRect(rect);
                if(!rect.contains((int)event.getRawX(), (int)event.getRawY())){
                    if(inputMethodManager == null){
                        inputMethodManager = ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)); 
                    }
                    inputMethodManager.hideSoftInputFromWindow(searchBox.getWindowToken(),0);
                }
                
            }
        }
        return super.dispatchTouchEvent(event);
    }
	
	protected void onViewClick(View view){
	    
	}
	
	public void requestHide(){
	}
	
	public MainViewController getCurrentController() {
		return currentController;
	}

	public void navigateCategory(String category, String subCategory){
		activity.getNavigator().setBackAllowed(true);
		activity.getNavigator().keyword = null;
	
		// categoryRoutes maps "all" to "/" and "book" to ROUTE_CATEGORY_LIST, giving "/" and
		// "/CATEGORY_LIST".
		String routeKey = (String)NavigationState.getCategoryRoutes().get(category);
		
		String terminal = "/";
		if(!"/".equals(routeKey)){
			terminal = "/" + routeKey;
		}
		
		// For "all" the route is "/", so navigateTo overwrites these with "all" and null,
		// discarding the given subCategory.
		activity.getNavigator().category = category;
		activity.getNavigator().subCategory = subCategory;
		this.navigateTo(terminal);
	}

    void onAttach(){
        
    }
    
    void onDetach(){
        
    }
    
    public void onShow(){}

    public Handler getMessageHandler() {
		return handler;
	}

	public String getTitleText() {
		return this.titleView.getText().toString();
	}
	
    public boolean canGoBack(){
        return true;
    }

    public ViewGroup getSearchContainer() {
        return searchContainer;
    }

	public int getSearchWidth() {
		return searchWidth;
	}

	void reset() {
		onReset();
	}

	void onCollapse() {
	}

}
