/*
 * Reacts to network broadcasts for BookOnlineActivity by reading and writing its shared flags. The
 * first broadcast after registration only clears firstNetworkEvent. Each later one, if the network
 * is connected, closes the network dialog, reloads the API config and either re-renders the
 * current route right away while the activity is resumed or leaves needRefresh set for onResume.
 * If not connected, a toast is shown instead.
 */
package com.syvorio.wowreader.bookonline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.bookonline.api.ApiConfig;
import com.syvorio.wowreader.bookonline.api.HttpUtil;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

class NetworkStatusReceiver extends BroadcastReceiver {
    final BookOnlineActivity activity;
    private static final String TAG = "wowSearch:netWorkStatusReceiver";

    NetworkStatusReceiver(BookOnlineActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (activity.firstNetworkEvent)// ignore the first broadcast after registering
        {
            activity.firstNetworkEvent = false;
            Log.d(TAG,"first regist net work ==================== current flag = "+activity.firstNetworkEvent);
        } else {
            Log.d(TAG, "action ======================= " + intent.getAction());
            if (HttpUtil.isNetworkConnected(activity)) {
                HttpUtil.dismissNetworkDialog();
                ApiConfig.reload();
                if (activity.resumed) {
                    String routePath = activity.navigator.getRoute(); // current route
                    // Takes the segment after the last '/': "/a/LOCAL_x" yields "LOCAL_x", which
                    // skips the refresh, while "/" yields "" and is refreshed.
                    int idx = routePath.lastIndexOf('/') + 1;// current routeID
                    boolean ft = routePath.substring(idx).startsWith("LOCAL");// is it a LOCAL category?
                    if (!ft) {
                        // Back navigation and refreshing are enabled before rendering, as onResume
                        // does for a deferred refresh.
                        activity.navigator.setBackAllowed(true);
                        activity.navigator.setRefreshing(true);
                        activity.pageView.navigateTo(routePath);
                    }
                } else {
                    // Deferred: onResume sees needRefresh, clears it and marks the navigator to
                    // refresh.
                    activity.needRefresh = true;
                }
            } else {
                ResourceHelper.showToastRes(activity, R.string.network_disconnect);
            }
        }
    }
}
