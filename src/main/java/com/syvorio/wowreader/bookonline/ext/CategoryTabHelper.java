/*
 * setupTabs gives each tab a listener that carries its route, then marks the first tab. A click
 * sets the navigator's category for list routes, updates the marks through selectTab and passes
 * the route to the activity's navigateTo. openTab serves the favourites and downloads menu
 * entries, which have no tab, and selectTab also works on its own.
 */
package com.syvorio.wowreader.bookonline.ext;

import android.view.View;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.BookOnlineActivity;

/**
 * Wires the bottom tabs of the bookstore to their routes and marks the selected tab. Every page
 * but home lists books, so the category is set to "book" before leaving home.
 */
public class CategoryTabHelper {
    private static final String CATEGORY_BOOK = "book";

    /**
     * TAB_IDS and TAB_ROUTES are parallel arrays: entry i of one belongs to entry i of the other,
     * so both must change together.
     */
    private static final int[] TAB_IDS = {
            R.id.recommtab, R.id.categorytab, R.id.toptab, R.id.searchtab, R.id.moretab
    };
    private static final String[] TAB_ROUTES = {
            "/", "/CATEGORY_LIST", "/TOPCAT_LIST", "/SEARCH_BOOK", "more"
    };

    public static void setupTabs(BookOnlineActivity activity, int firstTabId) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            View tab = activity.findViewById(TAB_IDS[i]);
            // A tab missing from the current layout is skipped rather than failing.
            if (tab != null) {
                tab.setOnClickListener(new TabClickListener(activity, TAB_ROUTES[i]));
            }
        }
        selectTab(activity, firstTabId);
    }

    /**
     * Opens the page behind a tab-menu icon: favourites or downloads.
     */
    public static void openTab(BookOnlineActivity activity, int drawableId) {
        String route = null;
        if (drawableId == R.drawable.bookonline_favorites) {
            route = "/FAVORITES_BOOK";
        } else if (drawableId == R.drawable.bookonline_download) {
            route = "/LOCAL_BOOK";
        }
        // Any other drawable leaves route null, and the call does nothing.
        if (route != null) {
            activity.getNavigator().setCategory(CATEGORY_BOOK);
            // A page opened from the menu loads afresh (a detail page clears the flag for back).
            activity.getNavigator().setMoreAvailable(true);
            activity.navigateTo(route);
        }
    }

    /**
     * Makes the tab with this id the bar's current tab, marked selected, and every other tab not
     * selected.
     */
    public static void selectTab(BookOnlineActivity activity, int tabId) {
        TabBar bar = (TabBar) activity.findViewById(R.id.navibar);
        if (bar == null) {
            return;
        }
        for (int i = 0; i < bar.getTabCount(); i++) {
            View tab = bar.getChildTabViewAt(i);
            // If no child has tabId, the current tab is unchanged but every tab ends deselected.
            if (tab.getId() == tabId) {
                bar.setCurrentTab(i);
            }
            tab.setSelected(tab.getId() == tabId);
        }
    }

    static class TabClickListener implements View.OnClickListener {
        final BookOnlineActivity activity;
        final String route;

        TabClickListener(BookOnlineActivity activity, String route) {
            this.activity = activity;
            this.route = route;
        }

        @Override
        public void onClick(View v) {
            // Example: the categorytab route /CATEGORY_LIST sets the category, while / and more
            // leave it as it is.
            if (!"/".equals(route) && !"more".equals(route)) {
                activity.getNavigator().setCategory(CATEGORY_BOOK);
            }
            // more leaves the marks alone, so the previously selected tab stays marked.
            if (!"more".equals(route)) {
                selectTab(activity, v.getId());
            }
            activity.navigateTo(route);
        }
    }
}
