/*
 * Page controller that MainViewBase.navigateTo binds to its view and toggles per route.
 */
package com.syvorio.wowreader.bookonline;

public interface MainViewController {
    void bindActivity(BookOnlineActivity activity);
    void bindView(MainViewBase view);
    void deactivate();
    void activate();
    MainViewBase getView2();
    void release(); 
}
