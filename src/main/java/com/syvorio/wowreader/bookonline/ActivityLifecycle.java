/*
 * Declares the activity lifecycle callbacks, from creation through destruction, that an
 * implementer must handle.
 */
package com.syvorio.wowreader.bookonline;

import android.os.Bundle;

public interface ActivityLifecycle {
    public void onCreate(Bundle savedInstanceState);
    public void onPause();
    public void onResume();
    public void onStart();
    public void onStop();
    public void onDestroy();
}
