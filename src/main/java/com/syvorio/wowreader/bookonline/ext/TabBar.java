/*
 * Adds no behaviour to TabWidget; the two-argument constructor is the one the layout inflater
 * calls with the XML attributes.
 */
package com.syvorio.wowreader.bookonline.ext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabWidget;

/**
 * The bookstore's bottom tab bar (R.id.navibar); its tabs are the child views given in the layout.
 * CategoryTabHelper wires their clicks.
 */
public class TabBar extends TabWidget {

    public TabBar(Context context) {
        super(context);
    }

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
