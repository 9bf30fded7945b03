/*
 * Top toolbar of the PDF reader with a back-to-library button, a brightness button and the book
 * title. The brightness button opens an ArrowPopup around itself holding a lazily created
 * PageLightControlPanel, and the panel calls back setScreenBrightness, which sets the window
 * brightness and stores the level for the next panel. toggleVisibility slides the bar in or out
 * and refreshes the title on show. Each dispatchDraw runs refreshPopup, which reopens the light
 * popup when state holds activeState.
 */
package com.googlecode.ixmedor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvorio.paging.ActionSheetPopup;
import com.syvorio.resource.ResourceManager;
import com.syvorio.wowreader.R;
import com.syvorio.wowreader.update.StateDrawableView;

public class PageTopToolControls extends LinearLayout implements PageToolBar {

    private final String TAG = "PageTopToolControls";

    /**
     * The hosting activity; init requires the Context to be a PDFViewerActivity and casts it.
     */
    PDFViewerActivity pdfActivity;

    /**
     * Current light popup, replaced each time showLightPopup opens a new one.
     */
    ArrowPopup popup = null;

    /**
     * Set when the popup is shown and cleared by PopupDismissListener.
     */
    boolean popupShowing = false;

    /**
     * Created on demand by getLightPanel and dropped by dismissPopup, so a later panel rereads the
     * stored brightness.
     */
    PageLightControlPanel lightPanel = null;

    /**
     * Either idleState or activeState; refreshPopup reads it to decide whether to reopen the
     * popup.
     */
    private int state = 0;

    public int idleState = 0;

    public int activeState = 1;

    private boolean locked = false;

    Context mContext;

    private Button libraryButton;

    private Button lightButton;

    private StateDrawableView drawableFactory;

    public PageTopToolControls(Context context) {
        super(context);
        init(context);
    }

    public PageTopToolControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Never consumes touches, so touches on the bar itself are left to be handled elsewhere.
        return false;
    }

    /**
     * Reuses the existing panel if there is one, but updates its anchor from the rectangle passed
     * in on every call.
     */
    private View getLightPanel(Context context, Rect anchor) {
        if (lightPanel == null) {
            lightPanel = new PageLightControlPanel(pdfActivity);
            lightPanel.setToolControls(this);
        }
        lightPanel.setAnchorX(anchor.left);

        return lightPanel;
    }

    /**
     * The animation is started and the visibility switched at once; the translation runs from
     * fromYDelta to toYDelta over 500 ms.
     */
    private void animateVisibility(int to, float fromYDelta, float toYDelta) {
        Animation anim = new TranslateAnimation(0, 0, fromYDelta, toYDelta);
        anim.setDuration(500);
        startAnimation(anim);
        setVisibility(to);
    }

    /**
     * Dismisses without animation and ignores any exception; clearing lightPanel makes the next
     * popup build a fresh panel.
     */
    private void dismissPopup(boolean animation) {
        if (popup != null) {
            try {
                popup.setAnimationEnabled(false);
                popup.dismiss();
            } catch (Exception ex) {
            }
            popup = null;
            lightPanel = null;
        }
    }
    private void hide() {
        // Slides upward by the bar's width while going GONE.
        animateVisibility(View.GONE, 0, -getWidth());
    }

    private void init(Context context) {
        // Throws ClassCastException if the bar is created in any other context.
        pdfActivity = (PDFViewerActivity)context;
        mContext = context;
        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.page_top_tool_controls, this, true);

        drawableFactory = new StateDrawableView(context);
        // Normal, pressed and third-state images combined into one background by
        // StateDrawableView.
        Integer[] libraryDrawables = {
                R.drawable.top_tool_menu_return_to_library,
                R.drawable.top_tool_menu_return_to_library_pressed,
                R.drawable.top_tool_menu_return_to_library_pressed
        };

        libraryButton = (Button)findViewById(R.id.library_btn);
        libraryButton.setBackgroundDrawable(drawableFactory
                .createStateDrawable(libraryDrawables));
        libraryButton.setOnClickListener(new LibraryButtonClickListener(this));

        Integer[] lightDrawables = {
                R.drawable.top_tool_menu_light,
                R.drawable.top_tool_menu_light_pressed,
                R.drawable.top_tool_menu_light_pressed
        };

        lightButton = (Button)findViewById(R.id.light_control_btn);
        lightButton.setBackgroundDrawable(drawableFactory
                .createStateDrawable(lightDrawables));
        lightButton.setOnClickListener(new ShowLightPopupClickListener(this));

    }

    /**
     * Marks state active only while the panel is actually on screen.
     */
    private void updateState() {
        state = idleState;
        if (lightPanel != null && lightPanel.isShown()) {
            state = activeState;
        }
    }

    @Override
    public void setPdfView(PDFView view) {
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean lock) {
        locked = lock;
    }

    public void setScreenBrightness(float brightness) {
        // Floors the level at 0.1 so the window is never set fully dark.
        if (brightness < 0.1f)
            brightness = 0.1f;
        WindowManager.LayoutParams layoutParams = pdfActivity.getWindow()
                .getAttributes();
        // screenBrightness is a 0-1 override that applies to this window only.
        layoutParams.screenBrightness = brightness;
        pdfActivity.getWindow().setAttributes(layoutParams);
        // Stored on a 0-255 scale, e.g. 0.5 gives 127 and the 0.1 floor gives 25; the panel
        // divides by 255 again when it starts.
        int newBrightness = (int)(brightness * 255.0f);
        if (newBrightness <= 0)
            newBrightness = 10;
        else if (newBrightness > 255)
            newBrightness = 255;
        {
            Settings.System.putInt(pdfActivity.getContentResolver(),
                    PageLightControlPanel.LIGHT_INIT_TAG, newBrightness);
        }
    }

    /**
     * Checks after every redraw whether the light popup must be reopened.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        refreshPopup(lightButton);
    }

    @Override
    public void toggleVisibility() {
        if (getVisibility() == View.VISIBLE) {
            hide();
        } else {
            show();
        }
    }

    private void show() {
        animateVisibility(View.VISIBLE, -getWidth(), 0);
        updateBookTitle();
    }

    private void updateBookTitle() {
        TextView book_name_title = (TextView)findViewById(R.id.book_name_title);
        book_name_title.setText(pdfActivity.pdfView.getDocumentName());
    }

    public int getState() {
        return state;
    }

    /**
     * Skips when the panel is already showing. Otherwise any old popup is dismissed silently, the
     * button's global rectangle becomes the panel anchor, and a new ArrowPopup with a dismiss
     * listener is shown around the button.
     */
    public void showLightPopup(View view) {
        if ((lightPanel == null) || !lightPanel.isShown()) {
            if (popup != null) {
                try {
                    popup.setAnimationEnabled(false);
                    popup.dismiss();
                } catch (Exception ex) {
                }
            }

            Rect anchorRect = new Rect();
            view.getGlobalVisibleRect(anchorRect);
            View lightPanelview = getLightPanel(pdfActivity, anchorRect);
            popup = new ArrowPopup(pdfActivity, lightPanelview);
            popup.setDismissListener(new PopupDismissListener(this));
            popup.showAroundView(view);
            popupShowing = true;
        }
    }

    /**
     * Only an activeState value reopens the popup; once the panel is shown, state returns to idle
     * so the next draw does not open it again.
     */
    public void refreshPopup(View view) {
        int newState = getState();
        if (newState != idleState) {
            if (newState == activeState) {
                showLightPopup(view);
            }
            if (lightPanel != null && lightPanel.isShown())
                state = idleState;
        }
    }

    /**
     * Popup subclass that takes its shadow, border and up arrow from ResourceManager by drawable
     * name.
     */
    class ArrowPopup extends ActionSheetPopup {
        public ArrowPopup(Context context, View content) {
            super(context, content);
        }

        @Override
        protected Drawable createDropShadow() {
            return ResourceManager.getDrawable("as_drop_shadow");
        }

        @Override
        protected Drawable createContentBorder() {
            return ResourceManager.getDrawable("top_tool_light_bg");
        }

        @Override
        protected Drawable createArrowUp() {
            return ResourceManager.getDrawable("as_arrow_up");
        }

    }

}
