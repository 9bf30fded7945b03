/*
 * Handles MainViewBase messages on the view's looper. Code 0 calls onLoaded on the
 * DataLoadCallback in msg.obj, which must be non-null. Code 1 re-navigates to the current route
 * only when it contains the local prefix, so other pages are left as they are.
 */
package com.syvorio.wowreader.bookonline;

import android.os.Handler;
import android.os.Message;

class MainViewMessageHandler extends Handler {
    final MainViewBase mainView;
    MainViewMessageHandler(MainViewBase mainView){
        this.mainView=mainView;
    } 
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case MainViewBase.MSG_DATA_LOADING_FINISHED:
            DataLoadCallback loadCallback = (DataLoadCallback) msg.obj;
            loadCallback.onLoaded();
            break;
        case MainViewBase.MSG_REFRESH_DYNAMIC_VIEW:
            String route= mainView.activity.getNavigator().route;
            if(route.contains(NavigationState.ROUTE_LOCAL_PREFIX)){
                mainView.navigateTo(route);
            }
            break;
        }
    }
}
