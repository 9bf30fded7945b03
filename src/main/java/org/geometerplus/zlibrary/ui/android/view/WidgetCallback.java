package org.geometerplus.zlibrary.ui.android.view;

import com.syvorio.wowreader.ui.ImageCache;

/**
 * Callback that refreshes the widget's content.
 *
 */
class WidgetCallback implements ImageCache.ImageCacheCallback
{
    /**
     * the widget this callback belongs to.
     */
    final ZLAndroidWidget widget;
    
    /**
     * Constructor
     * 
     * @param widget This callback belongs to.
     */
    WidgetCallback( final ZLAndroidWidget widget)
    {
        this.widget = widget;
    }
    
    /**
     * The image cache calls this through ImageCacheCallback, and each call makes the widget
     * refresh its content.
     */
    @Override
    public void onUpdate() 
    {
        widget.refreshContent();
    }
    
}
