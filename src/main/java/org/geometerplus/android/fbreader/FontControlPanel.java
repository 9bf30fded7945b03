/*
 * Provides the reader's font panel: it inflates its layout, gives the small and big size buttons
 * state-dependent backgrounds, and fills a list with the installed font families, checking the one
 * matching the base style's family option. A size-button click reads the base style's current size
 * and, inside the 14 to 28 range, runs the decreaseFont or increaseFont action. Picking a list row
 * registers and runs a family-change action under the family's normalized name. Both paths
 * deactivate the current TextSearchEngine view and call setPendingRepaint(true), which stops the
 * widget's animation and resets it. The panel consumes every touch itself.
 */
package org.geometerplus.android.fbreader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvorio.wowreader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.geometerplus.app.core.BookApp;
import org.geometerplus.app.core.ChangeFontFamilyAction;
import org.geometerplus.app.core.TextSearchEngine;
import org.geometerplus.zlibrary.core.application.AppHolder;
import org.geometerplus.zlibrary.core.options.StringOption;
import org.geometerplus.zlibrary.text.view.style.TextStyleCollection;
import org.geometerplus.zlibrary.ui.android.app.AndroidLibrary;
import org.geometerplus.zlibrary.ui.android.view.FontManager;
import org.geometerplus.zlibrary.ui.android.view.FontPageView;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;

public class FontControlPanel extends LinearLayout  implements View.OnClickListener
{
	private static final String TAG = "wowReader.FontControlPanel";
	
    /**
     * This inflated container holds the font page view and the family list, and both are looked up
     * through it.
     */
    private final LinearLayout toolsPlate;	
    FontPageView  fontPageView;
    private ButtonBackgroundView buttonBackgroundView;
    Button sansFontBtn, serifFontBtn;
    
    Button fontButton;
    ImageView iconView;
    View animatedPanel;
    private ListView fontTypeList;
	private FontTypeAdapter fontTypeAdapter;
	Button smallFontBtn, bigFontBtn;
    
    /**
     * The toast is created once in the constructor, anchored at the bottom, and reused by
     * showMessage for the size-limit messages.
     */
    private Toast toast = null;  

    private interface AnimationMode {
        int SHOW_ANIMATED = 0;
        int SHOW_INSTANTLY = 1;
        int HIDE_ANIMATED = 2;
        int HIDE_INSTANTLY = 3;
    }
    
    private Handler handler = new VisibilityHandler(this);
    AnimationSet panelAnimation = null;
    /**
     * Set through setPendingRepaint and read back by isPendingRepaint; only a call with false
     * clears it.
     */
    private boolean pendingRepaint = false;
    /**
     * Seeded from the base style's size at construction and overwritten only by setFontSize;
     * onClick reads the option afresh instead of this field.
     */
    private int fontSize = 0;
    /**
     * This stays null until setFontFamily is called.
     */
    private String fontFamily = null;    

    public FontControlPanel(Context context) {
        super(context);
    	
        setFocusable(false);
        
        LayoutInflater inflater =
            (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the layout to this panel makes its views children of the panel, which the
        // findViewById calls below depend on.
        inflater.inflate(R.layout.font_control_panel, this, true);
        
        toolsPlate = (LinearLayout)findViewById(R.id.font_tools_plate);
        fontPageView = (FontPageView)toolsPlate.findViewById(R.id.font_page_layout);
        buttonBackgroundView = new ButtonBackgroundView(context);
        
        // Indices 0, 1 and 2 feed the normal, pressed and pressed_disable slots of
        // createStateDrawable. The last two name the same drawable, so pressed and focused buttons
        // look alike.
        Integer[] normalAndPressed = {R.drawable.control_button_bg, R.drawable.control_button_bg_pressed, R.drawable.control_button_bg_pressed};
        smallFontBtn = (Button)fontPageView.findViewById(R.id.small_font_btn);

        smallFontBtn.setOnClickListener(this);
        // Each button gets its own StateListDrawable built from the same three ids.
        smallFontBtn.setBackgroundDrawable(buttonBackgroundView.createStateDrawable(normalAndPressed));
        
        bigFontBtn = (Button)fontPageView.findViewById(R.id.big_font_btn);
        bigFontBtn.setOnClickListener(this);
        bigFontBtn.setBackgroundDrawable(buttonBackgroundView.createStateDrawable(normalAndPressed)); 
        
        fontSize = TextStyleCollection.getInstance().getBaseStyle().fontSizeOption.getValue();

        // The static FBReader.instance is used as the context, so it must already be set when this
        // panel is built.
        toast = Toast.makeText(FBReader.instance, "", Toast.LENGTH_SHORT);  
        toast.setGravity(Gravity.BOTTOM, 0, 0);        
        
		fontTypeList =  (ListView)toolsPlate.findViewById(R.id.font_type_list_view);
		
        ArrayList<String> fontFamiles = new ArrayList<String>();
        FontManager.fillFamiliesList(fontFamiles, true);
        StringOption familyOption = TextStyleCollection.getInstance().getBaseStyle().fontFamilyOption;
        Log.v(TAG, "font type["+ familyOption.getValue()+"]");
        List<FontTypeItem> fontItems = new LinkedList<FontTypeItem>();
        // Both the listed name and the option value pass through realFontFamilyName and are
        // compared ignoring case, so every item equal to the option's normalized name is checked.
        // If none matches, the list starts with nothing checked.
        for (int i = 0; i < fontFamiles.size(); i++) {
            FontTypeItem fontItem = new FontTypeItem(FontManager.realFontFamilyName((String)fontFamiles.get(i)));
            Log.v(TAG, "fontItem.getFontTypeName()["+
            		fontItem.getFontTypeName()+"]");
            if(fontItem.getFontTypeName().equalsIgnoreCase(FontManager.realFontFamilyName(familyOption.getValue()))) {
            	fontItem.setChecked(true);
            }
        	fontItems.add(fontItem);
        }
        // showHeader is false, so list positions map one to one onto fontItems; the adapter also
        // registers itself on the list in its constructor.
        fontTypeAdapter = new FontTypeAdapter(fontTypeList, fontItems, false);
        fontTypeList.setAdapter(fontTypeAdapter);

    }

	/**
	 * Looks up the text by resource id through FBReader.instance and shows it on the shared toast
	 * for the short duration.
	 */
	private void showMessage(int resouceId)
    {
    	String msg = FBReader.instance.getText(resouceId).toString();
        toast.setText(msg);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Fades the whole panel between two alpha values over 500 ms and applies the visibility right
     * away. It then raises the panel above its siblings and requests a redraw with postInvalidate,
     * which may be called off the UI thread.
     */
    private void animateVisibility(int visibility, float from, float to) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(500);
        startAnimation(animation);
        setVisibility(visibility);
        bringToFront();
        postInvalidate();
    }

    /**
     * Slides animatedPanel in from one of its own widths to the left while fading it from
     * transparent to opaque over 1500 ms, using a shared accelerate-decelerate curve. Fill-after
     * keeps the panel at its final position. The set is built on the first call and reused, so
     * later calls replay the same animation with the same listener.
     */
    private void showAnimated() {
    	
        animatedPanel.setVisibility(VISIBLE);
        if (panelAnimation == null) {
            panelAnimation = new AnimationSet(true);
            final TranslateAnimation t = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
            );
            panelAnimation.addAnimation(t);
            final AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
            panelAnimation.addAnimation(a);
            panelAnimation.setFillAfter(true);
            panelAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            panelAnimation.setDuration(1500);
            
            panelAnimation.setAnimationListener(
                new PanelAnimationListener(this)
            );
        }
        animatedPanel.startAnimation(panelAnimation);
        
    }

    /**
     * Deactivates the current view as a TextSearchEngine; when there is no current view, nothing
     * happens.
     */
    private void closeOtherMenus() {
        final TextSearchEngine textMenu = (TextSearchEngine)AppHolder.getInstance().getCurrentView();
        if (textMenu != null) {
            textMenu.setActive(false);
        }
    }

    public void show(final boolean showFontPanel) {
    	
    }

    /**
     * Only true touches the widget, turning off its animation and resetting it; false just clears
     * the flag.
     */
    public void setPendingRepaint(boolean b) {
        pendingRepaint = b;
        if (pendingRepaint) {
            final ZLAndroidWidget widget = ((AndroidLibrary)AndroidLibrary.getInstance()).getWidget();
            widget.setAnimated(false);
            widget.reset();
        }
    }

    public void setFontSize(int size) {
        fontSize = size;
    }
    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }
    public void setPanelShown(boolean b)
    {

    }

	@Override
	protected void dispatchDraw(Canvas canvas) {
	    super.dispatchDraw(canvas);
	}
    public void onClick(View v)
	{
    	// The live base size is read here rather than the fontSize field, so the limit checks
    	// always see the current option value.
    	int fontSize = TextStyleCollection.getInstance().getBaseStyle().fontSizeOption.getValue();

    	Log.v(TAG, "onClick");
    	
		if (v == smallFontBtn) {
        	Log.v(TAG, "Small Font Button is clicked!");
        	// The analytics event is sent before the limit check, so it is recorded even when the
        	// size is already at the minimum.
        	com.solvefen.ActivityStats.onEvent(FBReader.instance, "WR_read_size", "SMALL");
        	// Sizes of 14 and below refuse to shrink. At 15 a click runs decreaseFont; at 14 it
        	// only shows the minimum-size message.
        	if(fontSize <= 14) {
			    showMessage(R.string.reach_min_font_size);
        	} else {
            	closeOtherMenus();
            	setPendingRepaint(true);
                AppHolder.getInstance().doAction("decreaseFont");
        	}
		}
		if (v == bigFontBtn) {
        	Log.v(TAG, "Big Font Button is clicked!");
        	com.solvefen.ActivityStats.onEvent(FBReader.instance, "WR_read_size", "BIG");
        	// Sizes of 28 and above only show the maximum-size message, while 27 still runs
        	// increaseFont.
        	if(fontSize >= 28) {
        		showMessage(R.string.reach_max_font_size);
        	} else {
            	closeOtherMenus();
            	setPendingRepaint(true);
                AppHolder.getInstance().doAction("increaseFont");
        	}
		}
    	
		if (v == fontButton) {
        	Log.v(TAG, "Font Button is clicked!");
        	
        	com.solvefen.ActivityStats.onEvent(FBReader.instance, "WR_read_size", "MON");
        	this.showAnimated();
		}
		
		// Unlike the size buttons, the family buttons neither deactivate the search view nor set a
		// pending repaint; they repaint directly after the action.
		if (v == sansFontBtn) {
        	AppHolder.getInstance().doAction("changeFontFamily_SANS");
        	AppHolder.getInstance().repaintView();
        	com.solvefen.ActivityStats.onEvent(FBReader.instance, "WR_read_size", "SANS");
		}

		if (v == serifFontBtn) {
        	AppHolder.getInstance().doAction("changeFontFamily_SERIF");
        	AppHolder.getInstance().repaintView();
        	com.solvefen.ActivityStats.onEvent(FBReader.instance, "WR_read_size", "SERIF");
        }		
	}

	public int getFontSize(){
        return fontSize;		
	}
    public String getFontFamily() {
        return fontFamily;
    }	
    public boolean isPendingRepaint() {
        return pendingRepaint;
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// swallow touches so they don't reach the page underneath
		return true;
	}
	
    /**
     * Holds a family name plus a checked flag; new items start unchecked.
     */
    private final class FontTypeItem {
        private String fontTypeName;
        private boolean checked;

        public FontTypeItem(String fontTypeName) {
            this.fontTypeName = fontTypeName;
            this.checked = false;
        }

        public void setChecked(boolean enabled) {
        	
        	Log.v(TAG, "FontTypeItem["+enabled+"]");
            this.checked = enabled;
        }

        public String getFontTypeName() {
            return fontTypeName;
        }

        public boolean isChecked() {
            return checked;
        }
    }
    
    /**
     * Adapter for the family list that registers itself as the list's adapter and item-click
     * listener. It caches typefaces per normalized family so each row can draw its name in its own
     * face.
     */
    private final class FontTypeAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private final List<FontTypeItem> items;
		private final boolean showHeader;
		private final ListView listView;
        /**
         * Maps a normalized family name to a four-slot Typeface array, where slot 0 holds the face
         * returned for display.
         */
        private java.util.HashMap typefaceCache;

        FontTypeAdapter(ListView listView, List<FontTypeItem> items, boolean showHeader) {
            this.typefaceCache = new HashMap();
            
            this.items = items;
            this.showHeader = showHeader;
            this.listView = listView;
            this.listView.setAdapter(this);
            this.listView.setOnItemClickListener(this);
            
        }

        public final boolean areAllItemsEnabled() {
            return true;
        }	
        
        public final boolean isEnabled(int position) {
            return true;
        }
        
        /**
         * With a header, position 0 is the header and yields null, and position n maps to item
         * n-1, so position 3 gives items.get(2). Without a header, positions map straight onto
         * items.
         */
        public final FontTypeItem getItem(int position)
        {
        	
        	if (showHeader) {
                --position;
            }
            if (position < 0) {

            	return null;
            } else {
            	
            	
            	return (items.get(position));
            }
        	
        }
        
        
        
        public final long getItemId(int position) {
            return position;
        }
         
        /**
         * Reuses convertView when one is offered; a null item leaves the row's views untouched.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View res = convertView;
            if (res == null) {
                res = LayoutInflater.from(parent.getContext()).inflate(R.layout.font_type_list_item, parent, false);
            }
            ImageView imageView = (ImageView)res.findViewById(R.id.font_type_item_image);
            TextView textView = (TextView)res.findViewById(R.id.font_type_item_name);
            
            FontTypeItem fontItem = getItem(position);
            if(fontItem!=null)
            {
	            imageView.setImageResource(R.drawable.font_selector);
	            // Checked rows show the selector icon with blue text. Unchecked rows hide the icon
	            // but keep its space, so the names stay aligned.
	            if (fontItem.isChecked()) 
	            {
	            	Log.v(TAG, "checked!");
	                imageView.setVisibility(View.VISIBLE);
	                textView.setTextColor(Color.rgb(50, 79, 133));
	            } else {
	            	Log.v(TAG, "unchecked!");
	                imageView.setVisibility(View.INVISIBLE); // note: INVISIBLE, not GONE
	                textView.setTextColor(Color.BLACK);
	            }
	            
	            textView.setVisibility(View.VISIBLE);
	            textView.setText(fontItem.getFontTypeName()); 
	            textView.setTypeface(loadTypeface(fontItem.getFontTypeName()));
            }
            return res;
        }

        /**
         * Returns the display face for a family. It is computed at most once per normalized name,
         * because slot 0 is always filled before returning.
         */
        protected Typeface loadTypeface(String name){
        	
        	
            String familyName = FontManager.realFontFamilyName(name);
            Typeface[] typefaces = (Typeface[])this.typefaceCache.get(familyName);
            if (typefaces == null) {
                typefaces = new Typeface[4];
                this.typefaceCache.put(familyName, typefaces);
            }
            Typeface res = typefaces[0];
            if (res != null) {
            	return res;
            }
            
            // The family's files come from FontManager's map as an array whose slots line up with
            // the cache slots.
            java.io.File[] faceFiles = (java.io.File[])FontManager.getFontMap(false).get(familyName);
            if (faceFiles != null) {
                try {
                    // When slot 0 has no file, the first later slot with a file is used, reusing
                    // that slot's cached face or creating and caching one. For files [null, f,
                    // null, null], the face is built from f and stored in slots 1 and 0.
                    if (faceFiles[0] == null) {
                        int i = 0;
                        while (i < 4) {
                            if (faceFiles[i] != null) {
                                if (typefaces[i] != null) {
                                    res = typefaces[i];
                                } else {
                                    res = FontManager.createTypeface(faceFiles[i]);
                                }
                                typefaces[i] = res;
                                break;
                            } else {
                                i++;
                            }
                        }
                    } else {
                        res = FontManager.createTypeface(faceFiles[0]);
                    }
                } catch (Throwable t) {
                    // fall back to the system typeface below
                }
            }
            
            // The face is still null when the family has no files or creation threw, so the
            // platform looks one up by family name.
            if (res == null) {
                res = Typeface.create(familyName, Typeface.NORMAL);
            }
            
            typefaces[0] = res;
            return res;
        }        
        public final int getCount() {
            // Adds one extra row when a header is shown.
            return showHeader ? items.size() + 1 : items.size();
        }

        /**
         * Clicking a row that is already checked does nothing.
         */
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	
        	
        	StringOption familyOption = TextStyleCollection.getInstance().getBaseStyle().fontFamilyOption;
            Log.v(TAG, "font type["+ familyOption.getValue()+"]!!!!");
        	Log.v(TAG, "onItemClick["+position+"]");
        	
        	
        	FontTypeItem fontItem = getItem(position);
        	if(fontItem != null){
            	Log.v(TAG, "onItemClick["+position+"]fontItem != null");
	            if (!fontItem.isChecked()) {
	            	
	            	closeOtherMenus();
	            	fontItem.setChecked(true);
	            	String fontName = fontItem.getFontTypeName();

	            	// With no header, positions equal item indices, so after this loop only the
	            	// clicked item stays checked.
	            	for(int i = 0;i<items.size(); i++ )
	            	{
	            		if(i != position)
	            		{
		            		FontTypeItem tmpfontItem = getItem(i);
		            		if(tmpfontItem != null)
		            		{
		            	    	tmpfontItem.setChecked(false);
		            		}
	            		}
	            	}
	            	notifyDataSetChanged(); 
	            	
	        		
		            BookApp bookapp = (BookApp)BookApp.getInstance();
		            String fontFileName = FontManager.realFontFamilyName(fontName);
		            
		            // The normalized family name serves as the action id: the action is registered
		            // under it and run at once, then the pending repaint resets the widget before
		            // repaintView.
		            AppHolder.getInstance().addAction(fontFileName, new ChangeFontFamilyAction(bookapp, fontName));
		            AppHolder.getInstance().doAction(fontFileName);
		            setPendingRepaint(true);
		            AppHolder.getInstance().repaintView();

	            	
	            }
        	}
        }
    }   
    /**
     * A bare View used only for its getResources, to load the button background drawables.
     */
    private class ButtonBackgroundView extends View {
        public ButtonBackgroundView(Context context) {
            super(context);
        }

        /**
         * StateListDrawable uses the first state set that matches, so the order of addState
         * matters. A pressed enabled button gets resources[2], an enabled focused one
         * resources[1], and a plain enabled one resources[0]. A focused disabled one gets
         * resources[1], and anything else falls through to the empty set's resources[0].
         */
        public StateListDrawable createStateDrawable(Integer[] resources) {
        	
        	StateListDrawable stateListDrawable = new StateListDrawable();
            
            Drawable normal = getResources().getDrawable(resources[0]);
            Drawable pressed = getResources().getDrawable(resources[1]);
            Drawable pressed_disable = getResources().getDrawable(resources[2]);
            
            stateListDrawable.addState(View.PRESSED_ENABLED_STATE_SET, pressed_disable);
            stateListDrawable.addState(View.ENABLED_FOCUSED_STATE_SET, pressed);
            stateListDrawable.addState(View.ENABLED_STATE_SET, normal);
            stateListDrawable.addState(View.FOCUSED_STATE_SET, pressed);
            stateListDrawable.addState(View.EMPTY_STATE_SET, normal);
            return stateListDrawable;
        }
    }      
    
}
