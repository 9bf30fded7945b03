/*
 * Single-method callback that is handed a Context to act on.
 */
package com.syvorio.wowreader.bookonline;

import android.content.Context;

public interface ContextCallback {
    public void handleContext(final Context context);
}
