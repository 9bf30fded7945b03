/*
 * Runnable that routes one JSON message to an ActivityStats handler chosen by its "type" string.
 * "update" and "online_config" have their own handlers, and every other type goes to the default
 * handler. All handlers receive the shared ActivityStats.DEFAULT instance along with the stored
 * context and message.
 */
package com.solvefen;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

final class MessageDispatcher implements Runnable {

    private static final Object lock = new Object();

    // The shared instance is used; the one passed to the constructor is ignored.
    private ActivityStats mode = ActivityStats.DEFAULT;

    private Context context;

    private JSONObject message;

    MessageDispatcher(ActivityStats mode, Context context, JSONObject message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        try {
            // A message without a "type" key throws here and is only logged by the catch below, so
            // nothing is dispatched for it.
            if (message.getString("type").equals("update")) {
                ActivityStats.handleUpdate(mode, context, message);
            } else if (message.getString("type").equals("online_config")) {
                ActivityStats.handleOnlineConfig(mode, context, message);
            } else {
                // Only default handling is serialized, through one static lock shared by all
                // dispatchers; update and online-config handling can run at the same time.
                synchronized (lock) {
                    ActivityStats.handleDefault(mode, context, message);
                }
            }
        } catch (Exception e) {
            Log.e("MobclickAgent", "Exception occurred when sending message.");
            e.printStackTrace();
        }

    }

}
