/*
 * Turns horizontal drags of a brightness button into a brightness fraction, and turns a fraction
 * back into a button position. Touches on the button reach handleTouch. It converts the raw screen
 * x into a panel-relative x using the light control panel's geometry, moves the button inside a
 * track with fixed margins on both sides, and stores the button's position as a fraction of that
 * track through setPercentage. setPercentage forwards every value to postPercentage, which clamps
 * it and sends a percent message to the brightness handler. slideToPagePercentage runs the mapping
 * the other way, placing the button from a fraction and then posting that fraction too.
 * setLightControlPanel must be called before any touch on the button arrives.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class LightPageBtnView extends LinearLayout implements View.OnClickListener,View.OnTouchListener {
    private static final String TAG = "wowReader.LightPageBtnView";
    /**
     * Left and right margins of the track, in pixels: the button's left edge stays at or past
     * MINUS_BTN_WIDTH, and its right edge stays before the view width minus PLUS_BTN_WIDTH.
     */
    private static final int MINUS_BTN_WIDTH = 25;
    private static final int PLUS_BTN_WIDTH = 25;
     Context mContext;
    
    //亮度控制pane里的亮度调节button
    ImageView pageBtn;
    LightControl lightControlPanel;
    
    
    int pageBtnMinX;
    int pageBtnMaxX;
    
    int pageBtnLastX;
    int pageBtnCurrentX;
    int pageBtnPrevX;

    
    //TouchView用到的变量
    int touchOffsetX;
    int touchY;
    int pageBtnTop;
    

    
    /**
     * Last fraction passed to setPercentage, stored unclamped; only the posted message is clamped.
     */
    private float percentage;
    
    private boolean touching = false;
    /**
     * True when the default display is wider than tall; it is set in init and again in
     * onSizeChanged, and handleTouch uses it to shift the touch x.
     */
    private boolean landscape = false;
    
    private static final int MSG_SET_LIGHT = 1;
    /**
     * Receives the MSG_SET_LIGHT messages built by postPercentage.
     */
    private Handler handler = new BrightnessHandler(this);
    /**
     * True from a down event until the matching up event, and read through isMoving.
     */
    private boolean moving = false;
    

    public LightPageBtnView(Context context,AttributeSet attrs) {
        super(context, attrs);
        setDrawingCacheEnabled(false);
        this.init(context);
    
      
    }
    
 
        
    public LightPageBtnView(Context context) {
        super(context);
        setDrawingCacheEnabled(false);
        this.init(context);
    }
    
 
    private synchronized void setTouching(boolean touching) {
        this.touching = touching;
    }

    final private boolean isLandscape() {
        return landscape;
    }
    
    private void init(Context context) {
        
        Log.v(TAG,"init");
     
        this.mContext = context;
        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay();
        
        int width = display.getWidth();
        int height = display.getHeight();

        landscape = height < width;
        
        
        
        
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (v == pageBtn)
        {
            handleTouch(v, event);
        }
        
        // Returning true consumes every touch given to this listener, whichever view it came from,
        // though only the button's events are handled.
        return true;
    }
    
    //处理来自PageButton的touch消息
    public boolean handleTouch(View v, MotionEvent event)
    {
           int action = event.getAction();
       
           
         
           
           
           
           Rect r=new Rect();
           
           lightControlPanel.getGlobalVisibleRect(r);
           Rect t=new Rect();
           
       View rootView=lightControlPanel.getRootView();
       rootView.getGlobalVisibleRect(t);
           Log.v(TAG, "mLightControlPanel.getLeft()["+lightControlPanel.getLeft()+"]"
 +"mLightControlPanel.getPaddingLeft()["+lightControlPanel.getPaddingLeft()+
           "]"+"r.x["+r.left+"]view.left["+rootView.getLeft()+"]rect.left["+t.left+"]");
           
           int rawx=(int)event.getRawX();
           int rawy=(int)event.getRawY();
      
          
           // step is the panel's left edge, found from its center and width, so x becomes the
           // touch position relative to the panel; for example, center 240 and width 400 give step
           // 40, and a raw x of 200 then gives x 160.
           int step=(lightControlPanel.getCenterX()-lightControlPanel.getWidth()/2);
           int x=rawx-step;

           Log.v(TAG, "x["+x+"]step["+step+"]");
           
           // In landscape the left margin is subtracted as well.
           if(landscape)
           {
               x=x-MINUS_BTN_WIDTH;
           }
           
           Log.v(TAG, "rawx["+x+"]rawy["+rawy+"]");
           
           switch(action)
           {
           case MotionEvent.ACTION_DOWN:
               moving = true;
               this.setTouching(true);
               
               pageBtnTop = v.getTop();
               // Keeps the finger's offset inside the button, so later moves place the left edge
               // at x minus this offset and the button does not jump under the finger. The
               // fraction is then read back from the current left edge: width 400 and button 50
               // give a track of 400-50-25-25 = 300, and a left edge of 175 gives (175-25)/300 =
               // 0.5.
               touchOffsetX = (int)event.getX();
               touchY = v.getTop();

               /*
                * 根据当前的Left()计算出当前的Percent，参考slideToPagePercentage
                */
               this.setPercentage((float)(v.getLeft()-MINUS_BTN_WIDTH)/(this.getWidth()-v.getWidth()-MINUS_BTN_WIDTH-PLUS_BTN_WIDTH));
                       
               Log.v(TAG, "T["+pageBtnTop+"]X["+touchOffsetX+"]Y["+touchY+"]w["+v.getWidth()+"]h["+v.getHeight()+
                       "]ev.x["+event.getX()+"]v.left["+v.getLeft()+"]");
               v.postInvalidate();
               break;
               
           case MotionEvent.ACTION_UP:
               moving = false;
               this.setTouching(false);
               v.postInvalidate();
               break;
               
           case MotionEvent.ACTION_MOVE:
               moving = true;
               // Three cases keep the button on the track: inside it, the left edge follows the
               // finger; past the left margin, it pins to MINUS_BTN_WIDTH; past the right margin,
               // it pins to the width minus the button width minus PLUS_BTN_WIDTH. With width 400
               // and button 50, the left edge ranges from 25 to 325.
               if ( (x-touchOffsetX >= MINUS_BTN_WIDTH) && (x-touchOffsetX+v.getWidth()+PLUS_BTN_WIDTH < this.getWidth()) )
               {
                   pageBtnCurrentX = x - touchOffsetX; 
                   v.layout(pageBtnCurrentX, pageBtnTop, pageBtnCurrentX + v.getWidth(), v.getHeight() + pageBtnTop);
                   Log.v(TAG, "[1]mPageBtnCurrentX["+pageBtnCurrentX+"]");
               }
               else if (x-touchOffsetX < MINUS_BTN_WIDTH)
               {
                   pageBtnCurrentX = MINUS_BTN_WIDTH;
                   v.layout(pageBtnCurrentX, pageBtnTop, pageBtnCurrentX + v.getWidth(), v.getHeight() + pageBtnTop); 
                   Log.v(TAG, "[2]mPageBtnCurrentX["+pageBtnCurrentX+"]");
                   
               }
               else if (x-touchOffsetX+v.getWidth()+PLUS_BTN_WIDTH >= this.getWidth())
               {
                   pageBtnCurrentX = this.getWidth() - v.getWidth()- PLUS_BTN_WIDTH;
                   v.layout(pageBtnCurrentX, pageBtnTop, this.getWidth()-PLUS_BTN_WIDTH , v.getHeight() + pageBtnTop);
                   Log.v(TAG, "[3]mPageBtnCurrentX["+pageBtnCurrentX+"]");
               }
               
               // Maps the clamped left edge back to a fraction: 0 at the left margin and 1 at the
               // right margin.
               this.setPercentage((float)(pageBtnCurrentX-MINUS_BTN_WIDTH)/(this.getWidth()-v.getWidth()-MINUS_BTN_WIDTH-PLUS_BTN_WIDTH));
               
               v.postInvalidate();
               break;
               default:
                   break;
           }
           
        
           
           // The caller onTouch ignores this value and returns true itself.
           return false;
    }
    
    //设置引用lightcontrolpanel，用来获取global rect
    public void setLightControlPanel(LightControl ddw)
    {
        lightControlPanel = ddw;
        
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);

    }


       

    public synchronized void setPercentage(float per)
    {
        percentage = per;
      
        // Every stored value is posted, so each move and each slide sends a brightness message.
        postPercentage(percentage);
        
    }

    /*
     * touch相关代码
     */
    public boolean isMoving()
    {
        return moving;
    }
    
    /*
     * 根据传来的percentage，更新page button的position
     */
    public synchronized void slideToPagePercentage(float per)
    {
       
        View btn = pageBtn;
        if (btn == null)
        {
            return;
        }
     
        // Inverse of the mapping in handleTouch: with a 300-pixel track, 0.5 gives 150 + 25 = 175.
        int left = (int)((this.getWidth()-btn.getWidth()-MINUS_BTN_WIDTH-PLUS_BTN_WIDTH)*per)+MINUS_BTN_WIDTH;
        
        // A small positive fraction that truncates to the left margin is nudged one pixel right,
        // so the button is not placed as for zero; 0.002 of 300 truncates to 0, giving 25, which
        // becomes 26.
        if(left==MINUS_BTN_WIDTH&&per>0)
        {
            left=MINUS_BTN_WIDTH+1;
        }
        
        Log.v(TAG, "slideToPagePercentage:left["+left+"]per["+per+"]w["+this.getWidth()+
                "]vw["+btn.getWidth()+"]");
     

        {
            btn.layout(left,
                    btn.getTop(),
                    left + btn.getWidth(),
                    btn.getHeight() + btn.getTop());
            btn.postInvalidate();
            
            // The fraction passed in is stored and posted as given; it is not recomputed from the
            // truncated left edge.
            setPercentage(per);
            
        }
    }
    
    public void postPercentage(float per)
    {
        // Clamps to 0.1 through 1.0, so the message carries 10 to 100; 0.05 is sent as 10, and
        // 0.734 is sent as 73 after truncation.
        if(per<0.1f)
        {
            per=0.1f;
        }
        else if(per>1.0f)
        {
            per=1.0f;
        }
        
        Message m=Message.obtain();
        m.what = MSG_SET_LIGHT;
        m.arg1 = (int)(per*100);
        
       
        handler.sendMessage(m);
    }

    @Override
    public void onClick(View v) {
        
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    
        Log.v(TAG, "onFinishInflate");
        
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.v(TAG, "onSizeChanged!!w["+w+"]h["+h+"]");
 
        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay();
        
         // The size arguments are replaced by the display's size, so landscape follows the
         // display's orientation rather than this view's own size.
         w = display.getWidth();
         h = display.getHeight();

        landscape = h < w;
   
        
    }
    
   

    public synchronized float getPercentage() {
        return percentage;
    }   
    
    public synchronized boolean isTouching() {
        return touching;
    }
    
    
  
   
    
}
