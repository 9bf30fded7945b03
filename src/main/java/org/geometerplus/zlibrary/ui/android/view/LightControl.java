/*
 * A brightness panel: a seek bar from 0 to 100, plus minus and plus buttons that move it by 10
 * steps. Every progress change, whether from the user or from code, is posted as a message to a
 * handler. The handler then applies progress divided by the bar's maximum as the brightness
 * through the reader instance. The starting position comes from a saved setting of the app, else
 * the system screen brightness, both read on a 0 to 255 scale.
 */
package org.geometerplus.zlibrary.ui.android.view;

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

import org.geometerplus.android.fbreader.FBReader;

public class LightControl extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	private static final String TAG = "LightControl";

	public static final String LIGHT_INIT_TAG = "light_init_tag";
	private static final int MSG_CHANGE_LIGHT = 1;
	/**
	 * One tenth of the full range, that is 10 seek bar steps.
	 */
	private static final float LIGHT_CHANGE_STEP = 0.1f;
	
	private int mOldBrightness = 0;
	private Button mMinusButton = null;
	private Button mPlusButton = null;
	private int mLightLevel = 0;
	private final RelativeLayout mPlate;
	/**
	 * Receives each progress change as a message and passes it on through applyBrightness.
	 */
	private Handler mHandler = new LightControlHandler(this);
	
	SeekBar seekBar;
	private StateDrawableView mStateDrawableView;

	public LightControl(Context context) {
		super(context);
		setFocusable(false);
		
		// get inflater instance
		LayoutInflater _inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// inflate layout
		final View layout = _inflater.inflate(R.layout.light_control, this, true);
		
		// retrieve tools plate
		mPlate = (RelativeLayout)layout.findViewById(R.id.page_light_tools_plate);
		
		seekBar = (SeekBar)mPlate.findViewById(R.id.light_slide_view);
		seekBar.setOnSeekBarChangeListener(this);
		seekBar.setMax(100); 
		
		mStateDrawableView = new StateDrawableView(context);
		
		Integer[] res = 
			{
				R.drawable.light_plus,
				R.drawable.light_plus_pressed,
				R.drawable.light_plus_pressed
			};

		mPlusButton  = (Button)mPlate.findViewById(R.id.page_light_plus_btn);
		mPlusButton.setBackgroundDrawable(mStateDrawableView.createStateDrawable(res));
		mPlusButton.setOnClickListener(this) ;
		
		res = new Integer[]{
				R.drawable.light_minus,
				R.drawable.light_minus_pressed,
				R.drawable.light_minus_pressed
			};
		mMinusButton = (Button)mPlate.findViewById(R.id.page_light_minus_btn);
		mMinusButton.setBackgroundDrawable(mStateDrawableView.createStateDrawable(res));
		mMinusButton.setOnClickListener(this) ;
		
		try {
			Log.v(TAG,"brightness from setting!");
			// Tries the app's own saved value first, then the system screen brightness, then 0 if
			// neither setting exists.
			mOldBrightness = Settings.System.getInt(context.getContentResolver(), LIGHT_INIT_TAG);
		} catch (Settings.SettingNotFoundException e1) {
			Log.v(TAG,"brightness from system!");
			try {
				mOldBrightness = Settings.System.getInt(context.getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS);
			} catch (Settings.SettingNotFoundException e) {
				mOldBrightness = 0;
			}
		}
		
		Log.v(TAG,"mOldBrightness[" + mOldBrightness + "]");
		// Maps 0 to 255 onto 0 to 100; for example 128 gives 50. When this differs from the
		// current 0, setProgress fires onProgressChanged, so the stored level is applied right
		// away.
		seekBar.setProgress((int)((mOldBrightness *1.0f)/255 * 100));
	}

	private void increaseLight() {
		// Steps from the bar's current position rather than a stored value and caps the result at
		// 1.0; for example 95 gives 1.05, which is capped to 100.
		float brightness =  seekBar.getProgress() *1.0f/100;
		brightness += LIGHT_CHANGE_STEP;

		if (brightness > 1.0f) {
			brightness = 1.0f;
		}

		seekBar.setProgress((int) (brightness * 100));
	}

	private void decreaseLight() {
		float brightness =  seekBar.getProgress() *1.0f/100;
		brightness -= LIGHT_CHANGE_STEP;
		
		// Clamped at zero; for example 5 gives -0.05, which becomes 0.
		if (brightness < 0) {
			brightness = 0;
		}

		seekBar.setProgress((int) (brightness * 100));
	}
	
	/**
	 * mLightLevel is only stored and returned; nothing ties it to the seek bar.
	 */
	public int getLightLevel() {
		return mLightLevel;
	}
	
	public void applyBrightness(float brightness) {
		if (FBReader.instance != null) {
			FBReader.instance.setBrightness(brightness);
		}
	}
	
	public void setLightLevel(int lightLevel) {
		mLightLevel = lightLevel;
	}

	private int leftMargin;

	/** Screen x of the popup's left edge, so the panel lines up with the button that opened it. */
	public void setLeftMargin(int margin) {
		leftMargin = margin;
	}

	/** Screen x of the panel's centre. */
	public int getCenterX() {
		return leftMargin + getWidth() / 2;
	}
	
	@Override
	public void onClick(View v) {
		// The two checks run separately, and only the one matching the clicked button acts.
		if (v == mPlusButton) {
			increaseLight();
		}
		
		if (v == mMinusButton) {
			Log.v(TAG,"decreaseLight");
			decreaseLight();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Fires both for user drags and for setProgress calls from the buttons or the constructor;
		// the brightness is applied later, when the handler processes the message.
		Message msg = mHandler.obtainMessage();
		
			msg.what = MSG_CHANGE_LIGHT;
			msg.arg1 = progress;
			mHandler.sendMessage(msg);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
}
