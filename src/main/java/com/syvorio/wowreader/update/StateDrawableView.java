/*
 * Builds a StateListDrawable from three drawable resource ids, which icons must supply at indices
 * 0 to 2.
 */
package com.syvorio.wowreader.update;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

public class StateDrawableView extends View {

	public StateDrawableView(Context context) {
		super(context);
		
	}
	
	
	public StateListDrawable createStateDrawable(Integer[] icons){
		StateListDrawable sd = new StateListDrawable();
		Drawable focus = getResources().getDrawable(icons[0]);
		Drawable normal = getResources().getDrawable(icons[1]);
		Drawable press = getResources().getDrawable(icons[2]);
		
		// StateListDrawable uses the first entry that matches, so the pressed entry goes first and
		// EMPTY_STATE_SET last as the catch-all.
		sd.addState(View.PRESSED_ENABLED_STATE_SET, press);
		sd.addState(View.ENABLED_FOCUSED_STATE_SET, normal);
		sd.addState(View.ENABLED_STATE_SET, focus);
		sd.addState(View.FOCUSED_STATE_SET, normal);
		sd.addState(View.EMPTY_STATE_SET, focus);	
		
		
		return sd;
	}

}
