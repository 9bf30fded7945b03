/*
 * Gives an ActionSheetPopup the alert-window look. The drop shadow and content border are
 * drawables looked up by name in ResourceManager, and no arrow drawables are supplied. The
 * border's intrinsic size sets the popup's minimum height and width.
 */
package com.syvorio.paging;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import com.syvorio.resource.ResourceManager;

public class AlertWindowFrame extends ActionSheetPopup {

	public AlertWindowFrame(Context context, View contentView) {
		super(context, contentView);
	}

	@Override
	protected Drawable createDropShadow() {
		return ResourceManager.getDrawable("alertwindow_drop_shadow");
	}

	@Override
	protected Drawable createContentBorder() {
		return ResourceManager.getDrawable("alertwindow_content_border");
	}

	@Override
	protected Drawable createArrowUp() {
		return null;
	}

	@Override
	protected Drawable createArrowDown() {
		return null;
	}
 
    @Override
    protected int getMinimumHeight() {
        // A new border drawable is fetched on each call. Drawable.getIntrinsicHeight returns -1
        // when the resource has no intrinsic height, and that value is then passed on as the
        // minimum.
        Drawable contentBorder = createContentBorder();
       
        return contentBorder.getIntrinsicHeight();
    }

    @Override
    protected int getMinimumWidth() {
    	Drawable contentBorder = createContentBorder();
    	return contentBorder.getIntrinsicWidth();
    }
}
