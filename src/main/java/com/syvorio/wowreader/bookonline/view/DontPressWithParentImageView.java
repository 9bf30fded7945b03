/*
 * Image view that refuses to become pressed while its parent is already pressed, so pressing a
 * containing row does not also highlight the image; clearing pressed always goes through, and the
 * parent must be a View.
 */
package com.syvorio.wowreader.bookonline.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class DontPressWithParentImageView extends ImageView {
    public DontPressWithParentImageView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
    }

    public void setPressed(boolean pressed) {
        if(pressed) {
            View view = (View)getParent();
            if(view.isPressed()) {
                return;
            }
        }        
        super.setPressed(pressed);
    }
}
