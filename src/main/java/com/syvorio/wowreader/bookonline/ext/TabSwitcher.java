/*
 * Each click walks all children of the container and compares them by identity with the clicked
 * view, so at most one child stays selected.
 */
package com.syvorio.wowreader.bookonline.ext;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Keeps one button of a title-bar container selected: the clicked one is selected and coloured,
 * the others are deselected and white.
 */
public class TabSwitcher implements View.OnClickListener {
    /**
     * Opaque ARGB value for the selected button's text.
     */
    private static final int SELECTED_TEXT_COLOR = 0xFF81C000;

    private final LinearLayout container;

    /**
     * The context argument is not kept.
     */
    public TabSwitcher(Context context, LinearLayout container) {
        this.container = container;
    }

    @Override
    public void onClick(View clicked) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            boolean selected = child == clicked;
            child.setSelected(selected);
            // Other child views get the selected state but keep their text colour.
            if (child instanceof Button) {
                ((Button) child).setTextColor(selected ? SELECTED_TEXT_COLOR : Color.WHITE);
            }
        }
    }
}
