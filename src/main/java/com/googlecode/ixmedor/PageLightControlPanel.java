/*
 * Brightness panel shown inside the top toolbar's popup: a 0-100 slider plus plus and minus
 * buttons that step it by 10. It reads its starting level from a stored 0-255 setting, falling
 * back to the system screen brightness. Every slider change, from the user or from code, is posted
 * as a message to LightChangeHandler, which converts it to a fraction and passes it back through
 * applyBrightness to the attached PageTopToolControls. Until setToolControls is called, those
 * changes move only the slider.
 */
package com.googlecode.ixmedor;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.syvorio.wowreader.R;
import com.syvorio.wowreader.update.StateDrawableView;

 public  class PageLightControlPanel extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Settings.System key holding the last applied brightness on a 0-255 scale;
     * PageTopToolControls writes it and the constructor reads it.
     */
    public static final String LIGHT_INIT_TAG = "light_init_tag";
    private static final String TAG = "PageLightControlPanel";

    /**
     * Fraction added or removed per button press, which is 10 of the slider's 100 steps.
     */
    private static final float LIGHT_CHANGE_STEP = 0.1f;

    private int brightness = 0;
    private Button plusButton = null;
    private Button minusButton = null;

    private StateDrawableView drawableFactory;
    private int anchorX = 0; //anchor X from outside usually toolControl button

    private final RelativeLayout lightPlate; //light tools plate
    /**
     * Package-visible so LightChangeHandler can read its max.
     */
    SeekBar brightnessSeekBar;
    private PageTopToolControls toolControls;
    private static final int MSG_CHANGE_LIGHT = 1;
    /**
     * Created with the constructing thread's looper, so each change is applied later on that
     * thread rather than inside onProgressChanged.
     */
    private Handler mHandler = new LightChangeHandler(this);

    public int getAnchorX() {
        return anchorX;
    }

    public PageLightControlPanel(Context context) {
        super(context);
        this.setFocusable(false);
        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.page_light_control_panel, this, true);
        lightPlate = (RelativeLayout)findViewById(R.id.page_light_tools_plate);

        // Init Seek Bar
        brightnessSeekBar = (SeekBar)lightPlate
                .findViewById(R.id.light_slide_view);
        brightnessSeekBar.setOnSeekBarChangeListener(this);
        // Progress is a percentage; the handler and both step methods assume this 0-100 range.
        brightnessSeekBar.setMax(100);

        // Init Plus&Minus Button
        drawableFactory = new StateDrawableView(context);
        // Normal, pressed and third-state images for the plus button, combined into one state
        // drawable below.
        Integer[] plusDrawables = {
                R.drawable.light_plus,
                R.drawable.light_plus_pressed,
                R.drawable.light_plus_pressed,

        };
        Integer[] minusDrawables = {
                R.drawable.light_minus,
                R.drawable.light_minus_pressed,
                R.drawable.light_minus_pressed,

        };;
        plusButton = (Button)lightPlate.findViewById(R.id.page_light_plus_btn);
        plusButton.setBackgroundDrawable(drawableFactory
                .createStateDrawable(plusDrawables));
        plusButton.setOnClickListener(this);

        minusButton = (Button)lightPlate
                .findViewById(R.id.page_light_minus_btn);
        minusButton.setBackgroundDrawable(drawableFactory
                .createStateDrawable(minusDrawables));
        minusButton.setOnClickListener(this);

        // system current screen_brightness
        {
            // Prefers the app's stored level, so the panel opens at the last value applied.
            try {
                Log.v(TAG, "brightness from setting!");
                brightness = Settings.System.getInt(
                        context.getContentResolver(), LIGHT_INIT_TAG);

            } catch (Settings.SettingNotFoundException e) {
                Log.v(TAG, "brightness from system!");
                try {
                    // No stored level yet: start from the system brightness, or 0 if that is
                    // missing too.
                    brightness = Settings.System.getInt(context.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS);
                } catch (Settings.SettingNotFoundException e1) {
                    brightness = 0;
                }

            }
            Log.v(TAG, "mOldBrightness[" + brightness + "]");
            // Scales 0-255 to 0-100, e.g. 128 gives 50; a change from the initial progress also
            // fires onProgressChanged and so posts a message.
            brightnessSeekBar.setProgress((int)((1.0f * brightness / 255) * 100));

        }
    }

    /**
     * Reads progress as a fraction, adds one step and caps at 1.0, e.g. 95 becomes 100; setting
     * the progress then drives the normal change path.
     */
    private void increaseBrightness() {
        float percent = brightnessSeekBar.getProgress() * 1.0f / 100;
        float newBrightness = percent + LIGHT_CHANGE_STEP;
        if (newBrightness > 1.0f) {
            newBrightness = 1.0f;
        }
        brightnessSeekBar.setProgress((int)(newBrightness * 100));
    }

    /**
     * Mirror of increaseBrightness, floored at 0.0, e.g. 5 becomes 0.
     */
    private void decreaseBrightness() {
        float percent = brightnessSeekBar.getProgress() * 1.0f / 100;
        float newBrightness = percent - LIGHT_CHANGE_STEP;
        if (newBrightness < 0.0f) {
            newBrightness = 0.0f;
        }
        brightnessSeekBar.setProgress((int)(newBrightness * 100));
    }

    public void setToolControls(PageTopToolControls toolControls) {
        this.toolControls = toolControls;

    }

    /**
     * Called by LightChangeHandler; does nothing until setToolControls has attached the toolbar.
     */
    public void applyBrightness(float percent) {
        if (toolControls != null)
            toolControls.setScreenBrightness(percent);
    }

    /**
     * Receives the left edge of the anchor button's global visible rectangle, set by
     * PageTopToolControls each time the popup is built.
     */
    public void setAnchorX(int i) {
        anchorX = i;

    }

    @Override
    public void onClick(View v) {
        // Compared by identity; only the two panel buttons register this listener.
        if (v == plusButton) {
            increaseBrightness();
        }

        if (v == minusButton) {
            decreaseBrightness();
        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Forwards every change, including programmatic ones, so button steps and drags take the
        // same path.
        Message change = mHandler.obtainMessage();
        change.what = MSG_CHANGE_LIGHT;
        change.arg1 = progress;
        mHandler.sendMessage(change);

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
