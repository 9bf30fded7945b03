/*
 * Portrait main page that inflates R.layout.bookonline_main straight into this LinearLayout with
 * attachToRoot true, so the inflated views become its children.
 */
package com.syvorio.wowreader.bookonline;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;

import com.syvorio.wowreader.R;

public class PortraitMainView extends MainViewBase {

    private static final String TAG = "PortraitMainView";

    public PortraitMainView(Context context) {
        super(context);
        
        // Runs after the base constructor, so activity and handler already exist.
        initView(context);
    }

    private void initView (Context context) {
    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bookonline_main, this, true);

		Log.d(TAG,"init port main view finished!");
    }

}
